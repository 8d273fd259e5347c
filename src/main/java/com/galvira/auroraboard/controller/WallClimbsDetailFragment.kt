/*
 * Climb2Fragment variant whose view model is supplied by WallClimbsViewModelDelegate.
 */
package com.galvira.auroraboard.controller

import com.galvira.auroraboard.viewmodel.Climb2ViewModel

class WallClimbsDetailFragment : Climb2Fragment() {
    override val viewModel: Climb2ViewModel by WallClimbsViewModelDelegate()
}
