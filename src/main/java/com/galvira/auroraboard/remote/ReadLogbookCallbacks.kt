/*
 * Receives the result of a logbook read: feed events, or a failure without details.
 */
package com.galvira.auroraboard.remote

import com.galvira.auroraboard.model.FeedEvent

interface ReadLogbookCallbacks {
    fun onReadLogbookSuccess(logbook: List<FeedEvent>)
    fun onReadLogbookFailure()
}
