/*
 * Reports feed events or failure, passing back the NotificationsFilter either way so results can
 * be matched to their request.
 */
package com.galvira.auroraboard.remote

import com.galvira.auroraboard.model.FeedEvent
import com.galvira.auroraboard.model.NotificationsFilter

interface ReadNotificationsCallbacks {
    fun onReadNotificationsSuccess(feedEvents: List<FeedEvent>, parameters: NotificationsFilter)
    fun onReadNotificationsFailure(parameters: NotificationsFilter)
}
