/*
 * Climb info entry keyed "comments" with the Comments title; its page is the notifications list
 * for the given climb, and the wall angle is ignored.
 */
package com.galvira.auroraboard.controller

import androidx.fragment.app.Fragment
import com.galvira.auroraboard.R

internal class CommentsItem : ClimbInfoItem {
    override val key: String get() {
        return "comments"
    }

    override fun getFragment(climbUUID: String, wallAngle: Int): Fragment {
        return ClimbNotificationsFragment.newInstance(climbUUID)
    }

    override val titleResourceID: Int get() {
        return R.string.Comments
    }
}
