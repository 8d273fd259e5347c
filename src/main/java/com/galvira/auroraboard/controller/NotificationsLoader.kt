/*
 * Describes one kind of notifications list: its title, realm filter, notification types, empty
 * message and up button. It also fetches that list's notifications through callbacks.
 */
package com.galvira.auroraboard.controller

import com.galvira.auroraboard.model.NotificationsFilter
import com.galvira.auroraboard.remote.ReadNotificationsCallbacks
import java.io.Serializable

interface NotificationsLoader : Serializable {
    val title: Int

    val filterRealm: String?

    val notificationTypes: Set<String>

    val emptyMessage: Int

    val showsUpButton: Boolean

    fun readNotifications(
        parameters: NotificationsFilter,
        callbacks: ReadNotificationsCallbacks
    )
}
