/*
 * A serializable profile list item with no data of its own.
 */
package com.galvira.auroraboard.model

import java.io.Serializable

class ProfileNotifications(): ProfileItem, Serializable
