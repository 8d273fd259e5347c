package com.galvira.auroraboard.controller

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.galvira.auroraboard.viewmodel.StdWallWizardViewModel
import com.galvira.auroraboard.viewmodel.WallWizardViewModel

// WallWizardStepFragment is the base class of the wall wizard steps.
// It provides the wall wizard view model shared through the parent activity.
open class WallWizardStepFragment : Fragment() {

    // The wall wizard view model of the parent activity.
    protected lateinit var viewModel: WallWizardViewModel

    // onActivityCreated obtains the wall wizard view model of the parent activity.
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Without an activity, viewModel stays unset and any later read of it throws.
        val activity = this.activity ?: return
        // Scoping to the activity gives every step the same instance, so choices persist across
        // steps.
        this.viewModel = ViewModelProvider(activity).get(StdWallWizardViewModel::class.java)
    }
}
