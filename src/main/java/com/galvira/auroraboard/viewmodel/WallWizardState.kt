/*
 * Stages of the wizard as a whole, delivered to observeState observers.
 */
package com.galvira.auroraboard.viewmodel

    enum class WallWizardState {
        NORMAL,
        SAVING,
        COMPLETE
    }
