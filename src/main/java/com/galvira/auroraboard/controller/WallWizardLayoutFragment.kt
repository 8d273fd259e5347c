/*
 * First wizard step, which picks one layout from the listed layouts. A layout with a password is
 * shown locked, and choosing it goes through a password prompt before the selection is finished. A
 * confirmed pick stores the layout and its product in the shared view model and moves the wizard
 * forward.
 */
package com.galvira.auroraboard.controller

import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView

import androidx.fragment.app.Fragment

import com.galvira.auroraboard.R
import com.galvira.auroraboard.model.Layout
import com.galvira.auroraboard.service.AllServices

class WallWizardLayoutFragment : WallWizardPickOneFragment() {

    companion object {
        fun newInstance(): Fragment {
            val fragment = WallWizardLayoutFragment()

            fragment.arguments = Bundle()

            return fragment
        }
    }

    private lateinit var layouts: List<Layout>

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Next is allowed only once a layout id is stored.
        viewModel.setNextEnabled(viewModel.getLayoutId() != null)
    }

    override fun populateData() {
        this.layouts = AllServices.readListedLayouts()

        // A stored layout that is no longer listed is cleared, so no stale choice survives.
        val layoutId = viewModel.getLayoutId()
        if (layoutId != null) {
            val match = this.layouts.firstOrNull { it.id == layoutId }
            if (match == null) {
                viewModel.clearLayoutId()
            }
        }
    }

    override fun getIntroductionText(): String =
        getString(R.string.wall_wizard_layouts_introduction)

    override fun getItemCount(): Int = layouts.size

    override fun getLabelFor(index: Int): String = layouts[index].name

    override fun getDescriptionFor(index: Int): String = ""

    override fun getLockedFor(index: Int): Boolean = layouts[index].hasPassword

    /**
     * Linear search for the stored layout. Returns null when nothing is stored, when the id is not
     * listed, or when the list is empty, because 0..-1 is an empty range.
     */
    override fun getSelectedIndex(): Int? {
        val selectedId = viewModel.getLayoutId()
        if (selectedId == null) {
            return null
        } else {
            for (index in 0..layouts.size - 1) {
                if (selectedId == layouts[index].id) {
                    return index
                }
            }
            return null
        }
    }

    override fun onOptionSelected(option: View, index: Int, checkmark: ImageView) {
        // The prompt needs both a session user and a context; without either, the tap is ignored.
        val userId = AllServices.readSession()?.userId
        if (userId == null) {
            Log.d("<AuroraBoard>", "<WallWizardLayoutFragment><onOptionSelected> END The userId is null. Bailing out.")
            return
        }

        val layout = layouts[index]

        val context = this.context
        if (context == null) {
            Log.d("<AuroraBoard>", "<WallWizardLayoutFragment><onOptionSelected> END Context is null. Bailing out.")
            return
        }

        // Keys the remembered password per user and layout. For example, user 7 and layout 3 give
        // "user7layout3".
        val keychainIdentifier = "user${userId}layout${layout.id}"

        showPasswordAlertIfPasswordUnknown(context,
            keychainIdentifier,
            layout.name,
            layout.password,
            { finishSelection(option, index, checkmark) })
    }

    /**
     * Stores the product together with the layout, then advances the wizard.
     */
    override fun onPick(index: Int) {
        val layout = layouts[index]
        viewModel.setLayoutId(layout.id, layout.productId)

        viewModel.next()
    }
}
