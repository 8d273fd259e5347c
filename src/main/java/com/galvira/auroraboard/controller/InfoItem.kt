/*
 * Climb tab keyed "info" that builds a ClimbInfoFragment for the given climb UUID and wall angle
 * through its newInstance factory.
 */
package com.galvira.auroraboard.controller

import androidx.fragment.app.Fragment

import com.galvira.auroraboard.R

internal class InfoItem: ClimbInfoItem {
    override val titleResourceID: Int  get() = R.string.Info
    override fun getFragment(climbUUID: String, wallAngle: Int): Fragment { return ClimbInfoFragment.newInstance(climbUUID, wallAngle) }
    override val key: String get() { return "info" }
}
