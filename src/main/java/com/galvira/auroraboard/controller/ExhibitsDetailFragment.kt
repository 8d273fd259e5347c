/*
 * Reuses Climb2Fragment's screen and supplies its view model through ExhibitsViewModelDelegate.
 */
package com.galvira.auroraboard.controller

import com.galvira.auroraboard.viewmodel.Climb2ViewModel

class ExhibitsDetailFragment : Climb2Fragment() {

    override val viewModel: Climb2ViewModel by ExhibitsViewModelDelegate()

}
