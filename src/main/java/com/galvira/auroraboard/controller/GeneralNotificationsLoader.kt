/*
 * Sets up the general notifications screen: no up button, its title and empty-message resources,
 * the "general" filter realm and five accepted notification types. Fetching hands the filter and
 * callbacks straight to AllServices.readNotifications.
 */
package com.galvira.auroraboard.controller

import com.galvira.auroraboard.R
import com.galvira.auroraboard.model.NotificationsFilter
import com.galvira.auroraboard.remote.ReadNotificationsCallbacks
import com.galvira.auroraboard.service.AllServices

class GeneralNotificationsLoader : NotificationsLoader {
    override val showsUpButton: Boolean = false
    override val title: Int = R.string.Notifications
    override val emptyMessage: Int = R.string.empty_feed
    override val filterRealm: String = "general"
    override val notificationTypes: Set<String> = setOf("user", "climb", "ascent", "like", "follow")

    override fun readNotifications(parameters: NotificationsFilter, callbacks: ReadNotificationsCallbacks) {
        AllServices.readNotifications(parameters, callbacks)
    }
}
