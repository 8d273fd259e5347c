/*
 * A serializable profile list item that carries a list of badges.
 */
package com.galvira.auroraboard.model

import java.io.Serializable

class ProfileBadges(val badges: List<Badge>): ProfileItem, Serializable
