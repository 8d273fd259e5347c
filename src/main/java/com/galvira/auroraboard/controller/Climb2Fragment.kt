package com.galvira.auroraboard.controller

import com.galvira.auroraboard.model.Climb

/**
 * Each request code must stay distinct so results can be matched to their request.
 */
internal const val REQUEST_ANGLE = 1
internal const val REQUEST_CREATE_ASCENT = 2
internal const val REQUEST_ENABLE_BLUETOOTH = 3
internal const val REQUEST_LED_CONNECT = 4
internal const val REQUEST_SET_CLIMB = 5
internal const val REQUEST_PUBLISH_CLIMB = 6
internal const val REQUEST_DELIST_CLIMB = 7
internal const val REQUEST_CIRCUIT_CLIMB = 8
internal const val REQUEST_RECONFIGURE_WALL = 9

/**
 * A draft is visible only to its setter, and any other climb is visible to everyone.
 */
internal fun climbCanBeSeen(climb: Climb, userId: Int): Boolean {
	if (climb.isDraft) {
		if (climb.setterId != userId) {
			return false
		}
	}
	return true
}
