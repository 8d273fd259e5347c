/*
 * Menu item keyed "gyms" whose getFragment builds a new GymsFragment on every call.
 */
package com.galvira.auroraboard.controller

import androidx.fragment.app.Fragment

import com.galvira.auroraboard.R

internal class GymsItem: Item {
    override val titleResourceID: Int get() = R.string.Gyms
    override fun getFragment(): Fragment { return GymsFragment() }
    override val key: String get() { return "gyms" }
}
