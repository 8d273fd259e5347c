/*
 * A wizard step that asks whether the board's angle can be adjusted, shown as a two-item choice.
 * The answer is read from and written to the shared wizard view model. A pick stores the answer
 * and moves the wizard on at once.
 */
package com.galvira.auroraboard.controller

import android.os.Bundle
import androidx.fragment.app.Fragment

import com.galvira.auroraboard.R

/**
 * Single-select step: is the board's angle adjustable (index 0) or fixed (index 1)?
 */
class WallWizardAdjustableFragment : WallWizardPickOneFragment() {

    companion object {
        fun newInstance(): Fragment {
            val fragment = WallWizardAdjustableFragment()

            fragment.arguments = Bundle()

            return fragment
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Next is offered only once an answer exists, for example on returning to this step.
        viewModel.setNextEnabled(viewModel.getIsAdjustable() != null)
    }

    /**
     * Both items are fixed, so there is nothing to load.
     */
    override fun populateData() {}

    override fun getIntroductionText(): String =
        getString(R.string.wall_wizard_adjustable_introduction)

    override fun getItemCount(): Int = 2

    override fun getLabelFor(index: Int): String =
        getString(if (index == 0) R.string.wall_wizard_adjustable else R.string.wall_wizard_fixed)

    override fun getDescriptionFor(index: Int): String = ""

    /**
     * Null means not yet answered; true maps to index 0 and false to index 1.
     */
    override fun getSelectedIndex(): Int? = viewModel.getIsAdjustable()?.let { if (it) 0 else 1 }

    override fun onPick(index: Int) {
        viewModel.setIsAdjustable(index == 0)
        viewModel.next()
    }
}
