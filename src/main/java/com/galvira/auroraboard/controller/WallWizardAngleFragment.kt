/*
 * A wizard step that lists the angles offered by the product chosen earlier and stores the one
 * picked. populateData has to run before the count, label and selection methods, since they read
 * the lateinit angles list. A pick saves the angle and moves the wizard on.
 */
package com.galvira.auroraboard.controller

import android.os.Bundle
import androidx.fragment.app.Fragment

import com.galvira.auroraboard.R
import com.galvira.auroraboard.service.AllServices

/**
 * Single-select step for the board's angle, among the angles of the chosen product.
 */
class WallWizardAngleFragment : WallWizardPickOneFragment() {

    companion object {
        fun newInstance(): Fragment {
            val fragment = WallWizardAngleFragment()

            fragment.arguments = Bundle()

            return fragment
        }
    }

    private lateinit var angles: List<Int>

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        viewModel.setNextEnabled(getSelectedIndex() != null)
    }

    override fun populateData() {
        // The product step has to come first, because without a product id there are no angles to
        // list and this throws.
        val productId = viewModel.getProductId()
            ?: throw NullPointerException("WallWizardAngleFragment: populateData: NullPointerException: productId is null.")
        angles = AllServices.readAngles(productId)

        // An angle the product does not offer is cleared.
        val angle = viewModel.getAngle()
        // For example, a kept angle of 45 with angles [20, 30, 40] is reset to null, so nothing
        // shows as selected.
        if (angle != null && !angles.contains(angle)) {
            viewModel.setAngle(null)
        }
    }

    override fun getIntroductionText(): String =
        getString(
            if (viewModel.getIsAdjustable() == true) R.string.wall_wizard_angle_adjustable_introduction
            else R.string.wall_wizard_angle_introduction
        )

    override fun getItemCount(): Int = angles.size

    /**
     * An angle of 40 is labelled 40°.
     */
    override fun getLabelFor(index: Int): String = "${angles[index]}°"

    override fun getDescriptionFor(index: Int): String = ""

    /**
     * indexOf gives -1 for an angle not in the list, and takeIf turns that into null, meaning no
     * selection.
     */
    override fun getSelectedIndex(): Int? = viewModel.getAngle()?.let { angles.indexOf(it) }?.takeIf { it >= 0 }

    override fun onPick(index: Int) {
        viewModel.setAngle(angles[index])
        viewModel.next()
    }
}
