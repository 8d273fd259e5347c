/*
 * A Climb2Fragment whose view model comes from CircuitViewModelDelegate.
 */
package com.galvira.auroraboard.controller

import com.galvira.auroraboard.viewmodel.Climb2ViewModel

class CircuitDetailFragment : Climb2Fragment() {
    override val viewModel: Climb2ViewModel by CircuitViewModelDelegate()
}
