/*
 * Declares an entry that supplies a titled, keyed fragment for a climb.
 */
package com.galvira.auroraboard.controller

import androidx.fragment.app.Fragment

interface ClimbInfoItem {
    val titleResourceID: Int
    val key: String
    fun getFragment(climbUUID: String, wallAngle: Int): Fragment
}
