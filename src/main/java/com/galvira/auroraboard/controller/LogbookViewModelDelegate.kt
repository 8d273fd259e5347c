package com.galvira.auroraboard.controller

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import com.galvira.auroraboard.R
import com.galvira.auroraboard.viewmodel.LogbookViewModel
import kotlin.reflect.KProperty

/**
 * A reusable delegate which provides a view model. This is tied to a navigation graph,
 * so that other fragments within the navigation graph can use the same view model instance.
 */
internal class LogbookViewModelDelegate {

    /**
     * Gets (or creates) the shared view model.
     */
    operator fun getValue(fragment: Fragment, property: KProperty<*>): LogbookViewModel {
        val args = fragment.arguments
        // getInt yields 0 for a missing key, so presence is checked first instead of accepting 0
        // as a userID.
        if (args == null || !args.containsKey("userID")) {
            throw Exception("<LogbookViewModelDelegate><getValue> Could not determine a userID value.")
        }

        val userID = args.getInt("userID")

        val factory = LogbookViewModel.Factory(userID)
        // Scoping to the logbook_navigation graph shares one instance across its fragments. The
        // factory runs only on first creation, so a userID passed to later fragments is not
        // applied.
        val owner = fragment.findNavController().getViewModelStoreOwner(R.id.logbook_navigation)
        val viewModel = ViewModelProvider(owner, factory)[LogbookViewModel::class.java]
        
        // Passed-in strings might not be provided. If that's the case, don't overwrite any values
        // already provided by another fragment.
        if (args.containsKey("username")) {
            viewModel.username = args.getString("username")
        }

        // Likewise, only set the verified flag when it was passed in.
        if (args.containsKey("isVerified")) {
            viewModel.isVerified = args.getBoolean("isVerified")
        }

        return viewModel
    }
}
