/*
 * Supplies the climb-info logbook entry: a fixed key, the Logbook title, and a logbook fragment
 * for the climb's UUID, with the wall angle ignored.
 */
package com.galvira.auroraboard.controller

import androidx.fragment.app.Fragment

import com.galvira.auroraboard.R

class LogbookItem : ClimbInfoItem {

  override val key: String get() = "logbook"

  override fun getFragment(climbUUID: String, wallAngle: Int): Fragment =
      ClimbLogbookFragment.newInstance(climbUUID)

  override val titleResourceID: Int get() = R.string.Logbook
}
