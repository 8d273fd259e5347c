/*
 * Base row for the notifications feed. It binds an avatar, an icon chosen by the subclass through
 * what, and a relative time label, and leaves the description text to subclasses through the
 * protected view. A click on the avatar reports the profile from the latest bind to the listener.
 * Timestamps are read as UTC text in the form "yyyy-MM-dd HH:mm:ss".
 */
package com.galvira.auroraboard.controller

import android.annotation.SuppressLint
import android.text.format.DateUtils
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.recyclerview.widget.RecyclerView
import com.galvira.auroraboard.R
import com.galvira.auroraboard.model.ExploreClimbResult
import com.galvira.auroraboard.model.Profile
import com.galvira.auroraboard.service.AllServices
import com.galvira.auroraboard.view.AvatarView
import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.TimeZone

/**
 * "route" or "boulder" as the locally stored climb's frames tell, "climb" when it is not stored
 * here. The feed rows name the climb's kind with it.
 */
internal val ExploreClimbResult.type: String
    get() = AllServices.readClimb(uuid)?.getType()?.rawValue?.lowercase() ?: "climb"

abstract class NotificationViewHolder (
    val itemView: View,
    val onProfileClickedListener: FeedOnProfileClickedListener?
) : RecyclerView.ViewHolder(itemView) {

    private val avatar = itemView.findViewById<AvatarView>(R.id.avatar)
    private val whatView = itemView.findViewById<ImageView>(R.id.what)
    protected val description = itemView.findViewById<TextView>(R.id.description)
    private val time = itemView.findViewById<TextView>(R.id.time)

    /**
     * Written by each bind and read by the avatar click listener, which is set once in init; while
     * it is null, clicks do nothing.
     */
    private var profile: Profile? = null
    /**
     * Built lazily once per holder and reused by every bind of that holder.
     */
    private val parser: SimpleDateFormat by lazy {
        @SuppressLint("SimpleDateFormat")
        val parser = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        parser.timeZone = TimeZone.getTimeZone("UTC")
        parser
    }

    init {
        avatar.setOnClickListener {
            profile?.let { onProfileClickedListener?.onProfileClicked(it) }
        }
    }

    fun bind(profile: Profile?, createdAt: String?) {
        this.profile = profile
        // Clears the recycled view's previous avatar before loading this profile's, which may be
        // null.
        avatar.clear()
        avatar.load(profile?.avatar)
        val imageResourceId = what
        if (imageResourceId != null) {
            whatView.setImageResource(imageResourceId)
        } else {
            // With no icon, a transparent color replaces the icon left from the row's earlier use.
            whatView.setImageResource(android.R.color.transparent)
        }

        var createdAtString = createdAt ?: ""
        if (createdAtString.isNotBlank()) {
            // This ParsePosition overload returns null instead of throwing on bad text and ignores
            // characters after the seconds; when it fails, the raw string is shown as is.
            val createdAtDate = parser.parse(createdAtString, ParsePosition(0))
            if (createdAtDate != null) {
                // Measured against now at second resolution; the label is fixed at bind time and
                // does not refresh by itself.
                createdAtString = DateUtils.getRelativeTimeSpanString(
                    createdAtDate.time, System.currentTimeMillis(), DateUtils.SECOND_IN_MILLIS
                ).toString()
            }
        }
        time.text = createdAtString
    }

    @get:DrawableRes
    abstract val what: Int?
}
