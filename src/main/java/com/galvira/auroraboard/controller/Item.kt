package com.galvira.auroraboard.controller

import androidx.fragment.app.Fragment

/**
 * One tab of the boards screen: a stable key (the remembered tab), its title and the page it shows.
 */
internal interface Item {
    val key: String
    val titleResourceID: Int
    fun getFragment(): Fragment
}
