/*
 * Receives the result of a feed events read, either a list of events or a failure.
 */
package com.galvira.auroraboard.remote

import com.galvira.auroraboard.model.FeedEvent

interface ReadFeedEventsCallbacks {
  fun onReadFeedEventsFailure()
  fun onReadFeedEventsSuccess(feedEvents: List<FeedEvent>)
}
