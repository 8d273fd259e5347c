/*
 * Wizard step that lets the user pick several hold sets. It loads the sets listed for the product
 * size and layout already chosen in the shared view model, and it enables Next only while at least
 * one set is selected.
 */
package com.galvira.auroraboard.controller

import android.os.Bundle
import androidx.fragment.app.Fragment

import com.galvira.auroraboard.R
import com.galvira.auroraboard.model.HoldSet
import com.galvira.auroraboard.service.AllServices

class WallWizardHoldSetFragment : WallWizardPickMultipleFragment() {

    companion object {
        fun newInstance(): Fragment {
            val fragment = WallWizardHoldSetFragment()

            fragment.arguments = Bundle()

            return fragment
        }
    }

    private lateinit var holdSets: List<HoldSet>

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Restores the Next state for a selection made before this screen was shown.
        viewModel.setNextEnabled(viewModel.getHoldSetIds().size > 0)
    }

    /**
     * Needs the product size and layout from earlier steps; a missing one throws.
     */
    override fun populateData() {
        val productSizeId = viewModel.getProductSizeId()
            ?: throw NullPointerException("WallWizardHoldSetFragment: populateData: NullPointerException: productSizeId is null.")
        val layoutId = viewModel.getLayoutId()
            ?: throw NullPointerException("WallWizardHoldSetFragment: populateData: NullPointerException: layoutId is null.")
        holdSets = AllServices.readListedHoldSets(productSizeId, layoutId)

        // Drops selected ids that are not offered for this product size and layout. For example, a
        // selection of {1, 4} with listed sets {1, 2, 3} becomes {1}.
        val allowedHoldSetIds = holdSets.map{ it.id }.toSet()
        viewModel.getHoldSetIds()?.let {
            viewModel.setHoldSetIds(allowedHoldSetIds.intersect(it))
        }
    }

    override fun getIntroductionText(): String =
        getString(R.string.wall_wizard_hold_sets_introduction)

    override fun getItemCount(): Int = holdSets.size

    override fun getLabelFor(index: Int): String = holdSets.get(index).name

    override fun isSelected(index: Int): Boolean =
        viewModel.getHoldSetIds().contains(holdSets.get(index).id)

    override fun onSelect(index: Int) {
        // The selection is rebuilt with the id added and stored back, and the Next state is
        // updated after every change.
        viewModel.setHoldSetIds(viewModel.getHoldSetIds() + holdSets.get(index).id)
        viewModel.setNextEnabled(viewModel.getHoldSetIds().size > 0)
    }

    override fun onUnselect(index: Int) {
        // With the id removed, an empty selection disables Next.
        viewModel.setHoldSetIds(viewModel.getHoldSetIds() - holdSets.get(index).id)
        viewModel.setNextEnabled(viewModel.getHoldSetIds().size > 0)
    }

    override fun getDescriptionFor(index: Int): String = ""
}
