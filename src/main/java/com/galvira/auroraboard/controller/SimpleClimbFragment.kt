/*
 * Climb2Fragment variant whose view model comes from SimpleClimbViewModelDelegate, keyed by the
 * uuid argument.
 */
package com.galvira.auroraboard.controller

import com.galvira.auroraboard.viewmodel.Climb2ViewModel

class SimpleClimbFragment : Climb2Fragment() {
    override val viewModel: Climb2ViewModel by SimpleClimbViewModelDelegate()
}
