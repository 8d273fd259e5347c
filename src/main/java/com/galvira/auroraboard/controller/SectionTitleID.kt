/*
 * Supplies a section title by looking up a string resource id in the given Context.
 */
package com.galvira.auroraboard.controller

import android.content.Context
import com.galvira.auroraboard.model.ProfileItem

class SectionTitleID(private val id: Int) : SectionTitle, ProfileItem {
    override fun getText(context: Context): String = context.getString(id)
}
