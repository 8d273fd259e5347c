/*
 * Binds one beta link into a recycled list tile. setBetaLink stores the link and listener, picks a
 * source logo from the URL text, and loads the thumbnail with Glide while a spinner shows. The
 * click handler is set once in init and reads whichever link was bound last, so a reused holder
 * reports its current link. Each bind cancels the previous Glide request first, so a late load for
 * an old link cannot land in the reused image view.
 */
package com.galvira.auroraboard.controller

import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.galvira.auroraboard.R
import com.galvira.auroraboard.model.BetaLink

/**
 * One beta video tile: thumbnail, loading spinner and the logo of the site the link points to.
 * A tap hands the bound link to the listener.
 */
open class ClimbBetaLinkViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    /**
     * This stays null until the first bind, and a tap before then does nothing.
     */
    private var betaLink: BetaLink? = null
    private var listener: OnClimbBetaLinkListener? = null

    init {
        itemView.setOnClickListener {
            val betaLink = this.betaLink ?: return@setOnClickListener
            listener?.onThumbnailClicked(betaLink)
        }
    }

    fun setBetaLink(betaLink: BetaLink, listener: OnClimbBetaLinkListener) {
        this.betaLink = betaLink
        this.listener = listener

        val progressBar = itemView.findViewById<ProgressBar>(R.id.progress_bar)
        val thumbnailView = itemView.findViewById<ImageView>(R.id.beta_link_thumbnail)
        val sourceLogo = itemView.findViewById<ImageView>(R.id.beta_link_source_logo)

        // This is a substring match on the whole link, checked in this order; a link with none of
        // these hosts hides the logo.
        val logo = when {
            betaLink.link.contains("instagram.com") -> R.drawable.ic_instagram_white
            betaLink.link.contains("tiktok.com") -> R.drawable.ic_tiktok_white
            betaLink.link.contains("kayaclimb.com") -> R.drawable.ic_kaya_white
            else -> null
        }
        if (logo != null) {
            sourceLogo.setImageResource(logo)
            sourceLogo.visibility = View.VISIBLE
        } else {
            sourceLogo.visibility = View.GONE
        }

        // Cancelling the old request and blanking the image keeps a recycled tile from showing the
        // previous link's thumbnail.
        Glide.with(itemView).clear(thumbnailView)
        thumbnailView.setImageResource(android.R.color.transparent)
        val thumbnail = betaLink.thumbnail
        // Without a thumbnail there is nothing to wait for, so the spinner is hidden and the tile
        // stays blank.
        if (thumbnail == null) {
            progressBar.visibility = View.GONE
            return
        }
        progressBar.visibility = View.VISIBLE
        Glide.with(itemView)
            .load(thumbnail)
            .listener(object : RequestListener<Drawable> {
                override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean {
                    progressBar.visibility = View.GONE
                    // Returning false leaves the failure to Glide's usual handling; the listener
                    // only hides the spinner.
                    return false
                }

                override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                    progressBar.visibility = View.GONE
                    // Returning false lets Glide put the drawable into thumbnailView; true would
                    // mean the listener had set it itself.
                    return false
                }
            })
            .into(thumbnailView)
    }
}
