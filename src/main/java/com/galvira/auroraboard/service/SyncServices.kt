/*
 * Holds the LimitedSyncer that the other service objects read; setSyncer must run before syncer is
 * read.
 */
package com.galvira.auroraboard.service

object SyncServices {
    private lateinit var _syncer: LimitedSyncer

    fun setSyncer(syncer: LimitedSyncer) {
        _syncer = syncer
    }

    val syncer: LimitedSyncer get() = _syncer
}
