package com.galvira.auroraboard.controller

import com.galvira.auroraboard.viewmodel.Climb2ViewModel

/** Logbook detail screen. */
class LogbookDetailFragment : Climb2Fragment() {


    /** Provides access to data model. */
    override val viewModel: Climb2ViewModel by LogbookViewModelDelegate()
}
