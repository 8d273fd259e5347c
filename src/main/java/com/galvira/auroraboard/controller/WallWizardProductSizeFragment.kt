package com.galvira.auroraboard.controller

import android.os.Bundle
import androidx.fragment.app.Fragment
import com.galvira.auroraboard.R
import com.galvira.auroraboard.model.ProductSize
import com.galvira.auroraboard.service.AllServices

// WallWizardProductSizeFragment is the wall wizard step in which the user
// picks one of the listed sizes of the selected product.
class WallWizardProductSizeFragment : WallWizardPickOneFragment() {

    // productSizes holds the listed product sizes of the selected product.
    private lateinit var productSizes: List<ProductSize>

    companion object {
        // newInstance creates a WallWizardProductSizeFragment with empty
        // arguments.
        fun newInstance(): Fragment {
            // No arguments are passed; this step reads its state from the shared view model.
            val fragment: Fragment = WallWizardProductSizeFragment()
            fragment.arguments = Bundle()
            return fragment
        }
    }

    // onActivityCreated enables the forward button if and only if a product size is selected.
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        // The base call assigns viewModel, so it must run before the next line reads it.
        super.onActivityCreated(savedInstanceState)
        this.viewModel.setNextEnabled(this.viewModel.getProductSizeId() != null)
    }

    // populateData initialises the list of product sizes and the current selected product size.
    override fun populateData() {
        // A product must already be chosen; without one this step cannot list sizes and fails with
        // NullPointerException.
        val productId: Int = this.viewModel.getProductId() ?:
        throw NullPointerException("WallWizardProductSizeFragment: populateData: " +
                "NullPointerException: productId is null.")
        // Every index-based method below reads this list, so it must be filled before any of them
        // is called.
        this.productSizes = AllServices.readListedProductSizes(productId)
        val productSizeId: Int? = this.viewModel.getProductSizeId()
        // Without a selection there is nothing to check against the new list.
        if (productSizeId != null) {
            var found = false
            for (productSize in this.productSizes) {
                if (productSize.id == productSizeId) {
                    found = true
                    break
                }
            }
            // The selected product size may not be listed for the current product;
            // in that case the selection is cleared.
            if (!found) this.viewModel.setProductSizeId(null)
        }
    }

    // getIntroductionText returns the text introducing this step.
    override fun getIntroductionText(): String {
        return getString(R.string.wall_wizard_product_sizes_introduction)
    }

    // getItemCount returns the number of listed product sizes.
    override fun getItemCount(): Int {
        return this.productSizes.size
    }

    // getLabelFor returns the product size name of the product size at a specified index.
    override fun getLabelFor(index: Int): String {
        return this.productSizes[index].name
    }

    // getDescriptionFor returns the product size description of the product size at a specified
    // index.
    override fun getDescriptionFor(index: Int): String {
        return this.productSizes[index].description
    }

    // getSelectedIndex returns the index of the selected product size, or null if no product
    // size is selected or the selected one is not listed.
    override fun getSelectedIndex(): Int? {
        val productSizeId = this.viewModel.getProductSizeId() ?: return null
        for (index in this.productSizes.indices) {
            if (productSizeId == this.productSizes[index].id) {
                return index
            }
        }
        return null
    }

    // onPick sets the product size id of the selected product size, and calls [[viewModel#next]].
    override fun onPick(index: Int) {
        // The id is stored before next() so the following step sees the chosen size.
        this.viewModel.setProductSizeId(this.productSizes[index].id)
        this.viewModel.next()
    }
}
