/*
 * Configures a notifications list for one user: an up button, the Activity title and its empty
 * message. It sets the filter realm to "user" and limits the list to four notification types.
 * Fetching is delegated to AllServices.readUserNotifications with the stored userID.
 */
package com.galvira.auroraboard.controller

import com.galvira.auroraboard.R
import com.galvira.auroraboard.model.NotificationsFilter
import com.galvira.auroraboard.remote.ReadNotificationsCallbacks
import com.galvira.auroraboard.service.AllServices

internal class UserNotificationsLoader(
    private val userID: Int
): NotificationsLoader {

    override val showsUpButton = true

    override val title = R.string.Activity

    override val emptyMessage = R.string.no_activity

    override val filterRealm: String? = "user"

    override val notificationTypes = setOf("user", "climb", "ascent", "like")

    override fun readNotifications(parameters: NotificationsFilter, callbacks: ReadNotificationsCallbacks) {
        AllServices.readUserNotifications(userID, parameters, callbacks)
    }

}
