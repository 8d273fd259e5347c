package com.galvira.auroraboard.service

// Narrow view of the Syncer that only exposes syncNow.
interface LimitedSyncer {
    /**
     * The callback reports whether the sync finished without an exception.
     */
    fun syncNow(callback: (success: Boolean) -> Unit?)
}
