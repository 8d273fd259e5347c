/*
 * These are the values delivered through SignInViewModel.observeState: NORMAL, SUBMITTING or
 * COMPLETE.
 */
package com.galvira.auroraboard.viewmodel

enum class SignInState {
    NORMAL, SUBMITTING, COMPLETE
}
