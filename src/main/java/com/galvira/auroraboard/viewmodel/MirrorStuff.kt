/*
 * Holds a single mirrored flag, starting false, that others can read but change only by flipping
 * it through toggleMirrored.
 */
package com.galvira.auroraboard.viewmodel

class MirrorStuff {
    private var _mirrored: Boolean = false
    var mirrored: Boolean
        get() = _mirrored
        private set(value) { _mirrored = value }

    fun toggleMirrored() {
        mirrored = !mirrored
    }
}
