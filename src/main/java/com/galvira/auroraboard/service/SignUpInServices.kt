/*
 * Exposes the shared syncer, narrowed to LimitedSyncer, and a map of string resources. Both
 * getters read lateinit fields, so setSyncServices and setStringResources must run before them.
 */
package com.galvira.auroraboard.service

import java.util.HashMap

object SignUpInServices {
    private lateinit var _syncServices: SyncServices
    /**
     * Each read goes through SyncServices, so it reflects whatever syncer that object currently
     * holds.
     */
    val syncer: LimitedSyncer get() = _syncServices.syncer
    private lateinit var _stringResources: HashMap<String, String>
    val stringResources: HashMap<String, String> get() = _stringResources

    fun setStringResources(stringResources: HashMap<String, String>) {
        _stringResources = stringResources
    }

    fun setSyncServices(syncServices: SyncServices) {
        _syncServices = syncServices
    }
}
