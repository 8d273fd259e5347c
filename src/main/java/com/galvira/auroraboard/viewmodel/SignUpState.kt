/*
 * These are the values delivered through SignUpViewModel.observeState: NORMAL, SUBMITTING or
 * COMPLETE.
 */
package com.galvira.auroraboard.viewmodel

enum class SignUpState {
    NORMAL, SUBMITTING, COMPLETE
}
