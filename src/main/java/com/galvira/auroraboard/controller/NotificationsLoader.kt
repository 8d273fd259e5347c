package com.galvira.auroraboard.controller

import com.galvira.auroraboard.model.NotificationsFilter
import com.galvira.auroraboard.remote.ReadNotificationsCallbacks
import java.io.Serializable

/**
 * Serializable so an implementation can be stored in a Bundle or passed as an argument.
 */
interface NotificationsLoader : Serializable {
    fun getTitle(): Int

    fun getFilterRealm(): String

    fun getNotificationTypes(): Set<String>

    fun getEmptyMessage(): Int

    fun getShowsUpButton(): Boolean

    fun readNotifications(
        parameters: NotificationsFilter,
        callbacks: ReadNotificationsCallbacks
    )
}
