/*
 * Reuses Climb2Fragment, taking its view model from WorkoutViewModelDelegate.
 */
package com.galvira.auroraboard.controller

import com.galvira.auroraboard.viewmodel.Climb2ViewModel

class WorkoutDetailFragment : Climb2Fragment() {

    override val viewModel: Climb2ViewModel by WorkoutViewModelDelegate()

}
