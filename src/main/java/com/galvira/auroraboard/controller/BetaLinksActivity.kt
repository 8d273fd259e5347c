/*
 * Shows the beta links for one climb at one angle as a three-column grid. A full-width header
 * comes first, with a suggested caption and a button that copies the caption and opens Instagram;
 * each link after it is a tile with a source logo and a thumbnail. Tapping a tile opens its link.
 * startIntent puts the climb UUID and angle into the intent extras, and the view model is built
 * lazily from those extras. The adapter reads the view model's list, shifted by one position to
 * make room for the header.
 */
package com.galvira.auroraboard.controller

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galvira.auroraboard.R
import com.galvira.auroraboard.model.BetaLink
import com.galvira.auroraboard.service.AllServices
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target

/**
 * View types for the adapter. HOLDER_HEADER is 0, so the span lookup also uses it as the header's
 * adapter position.
 */
private const val HOLDER_HEADER = 0
private const val HOLDER_LINK = 1

/**
 * Extra keys that must match between startIntent and the climbUUID/angle readers below.
 */
private const val EXTRA_CLIMB_UUID = "com.galvira.kilterboard.climbUUID"
private const val EXTRA_ANGLE = "com.galvira.kilterboard.angle"

class BetaLinksActivity : AppCompatActivity() {

    companion object {
        /**
         * Targets the activity by package and class name instead of a Context, so callers need no
         * Context to build the intent.
         */
        fun startIntent(climbUUID: String, angle: Int): Intent {
            val intent = Intent()
            intent.setClassName("com.galvira.kilterboard", BetaLinksActivity::class.java.canonicalName.toString())
            intent.putExtra(EXTRA_CLIMB_UUID, climbUUID)
            intent.putExtra(EXTRA_ANGLE, angle)
            return intent
        }

        /**
         * A missing extra, or one of the wrong type, gives null from the safe cast, and that turns
         * into a NullPointerException, so the activity cannot run without both extras.
         */
        private fun climbUUID(intent: Intent): String {
            return (intent.getSerializableExtra(EXTRA_CLIMB_UUID) as? String) ?: throw NullPointerException("<BetaLinksActivity> No climb UUID in intent extras.")
        }

        private fun angle(intent: Intent): Int {
            // The Int stored by putExtra is read back boxed, and the Integer box is Serializable,
            // so the cast succeeds.
            return (intent.getSerializableExtra(EXTRA_ANGLE) as? Int) ?: throw NullPointerException("<BetaLinksActivity> No angle in intent extras.")
        }
    }

    /**
     * Lazy because the intent extras can only be read once the activity exists; ViewModelProvider
     * hands back the same instance across configuration changes.
     */
    private val viewModel: BetaLinksViewModel by lazy {
        ViewModelProvider(this, BetaLinksViewModel.Factory(climbUUID(intent), angle(intent))).get(BetaLinksViewModel::class.java)
    }

    /**
     * Computed once and shared by the header text and the clipboard copy. It is empty when no
     * climb summary is found; otherwise the placeholders are replaced, e.g. name "Crimpy" at 40
     * gives "Crimpy" and "40°".
     */
    private val suggestedCaption: String by lazy {
        val climbSummary = AllServices.readClimbSummary(viewModel.climbUUID) ?: return@lazy ""
        getString(R.string.beta_links_caption_template).replace("CLIMB_NAME", climbSummary.name).replace("ANGLE", "${viewModel.angle}°")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        setContentView(R.layout.activity_beta_links)

        val recyclerView = findViewById<RecyclerView>(R.id.recycler_view)
        // Three columns; the header at position 0 spans all 3, and each link tile takes 1.
        recyclerView.layoutManager = GridLayoutManager(this, 3).apply {
            spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int): Int {
                    return when (position) {
                        HOLDER_HEADER -> 3
                        else -> 1
                    }
                }
            }
        }
        // adapter is a property initialised at construction, so it already exists here even though
        // it is declared further down.
        recyclerView.adapter = adapter
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                onHomeClicked()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    private fun onHomeClicked() {
        finish()
    }

    /**
     * Hands the link to whatever app handles ACTION_VIEW for that URI; startActivity throws
     * ActivityNotFoundException if none does.
     */
    private fun onBetaLinkClicked(betaLink: BetaLink) {
        val link = Uri.parse(betaLink.link)
        val intent = Intent(Intent.ACTION_VIEW, link)
        startActivity(intent)
    }

    /**
     * The caption is copied before the Instagram check, so it lands on the clipboard even when
     * Instagram turns out to be missing.
     */
    fun onLaunchInstagramButtonClicked() {
        // Copy caption, so it is easy to paste it.
        val clipboardManager = getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
        clipboardManager?.let {
            val clipData = ClipData.newPlainText("Instagram Caption", suggestedCaption)
            clipboardManager.setPrimaryClip(clipData)
        }

        // With no launch intent for the Instagram package, an alert is shown and the return leaves
        // the whole method, so startActivity is skipped.
        val intent = packageManager?.getLaunchIntentForPackage("com.instagram.android") ?: run {
            val dialog = AlertDialog.Builder(this).create()
            dialog.setTitle(getString(R.string.Alert))
            dialog.setMessage(getString(R.string.instagram_not_installed))
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.Close)) { _, _ -> } // nothing  - just close the dialog
            dialog.show()
            return
        }
        startActivity(intent)
    }

    private val adapter = Adapter()

    inner class Adapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        // One extra row for the header, so an empty link list still shows the header.
        override fun getItemCount(): Int {
            return viewModel.betaLinks.size + 1
        }

        override fun getItemViewType(position: Int): Int {
            return when (position) {
                0 -> HOLDER_HEADER
                else -> HOLDER_LINK
            }
        }

        // The header's caption and button are set only here, at creation, because onBindViewHolder
        // does nothing for a HeaderViewHolder.
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return when (viewType) {
                HOLDER_HEADER -> {
                    val view = LayoutInflater.from(parent.context).inflate(R.layout.beta_links_header, parent, false)
                    val suggestedCaptionTextView = view.findViewById<TextView>(R.id.suggested_caption)
                    suggestedCaptionTextView.setText(suggestedCaption)

                    val launchInstagramButton = view.findViewById<Button>(R.id.launch_instagram_button)
                    launchInstagramButton.setOnClickListener {
                        onLaunchInstagramButtonClicked()
                    }
                    return HeaderViewHolder(view)
                }
                HOLDER_LINK -> {
                    val view = LayoutInflater.from(parent.context).inflate(R.layout.beta_link, parent, false)
                    return LinkViewHolder(view)
                }
                else -> {
                    // Only reachable if getItemViewType returns a value other than the two
                    // constants.
                    throw RuntimeException("BetaLinksActivity: Adaptor: onCreateViewHolder: There is no type that matches the type $viewType.")
                }
            }
        }

        override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
            // Adapter positions are one ahead of list indices because of the header, e.g. position
            // 1 binds betaLinks[0]. The guard skips the header (index -1) and any position past
            // the list.
            val index = position - 1
            if (viewHolder is LinkViewHolder && index >= 0 && index < viewModel.betaLinks.size) {
                val betaLink = viewModel.betaLinks[index]
                viewHolder.setBetaLink(betaLink)
            }
        }
    }

    private inner class HeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    }

    /**
     * Keeps the link it was last bound to, so a tap on the whole tile opens the right link after
     * recycling.
     */
    internal inner class LinkViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {

        private var betaLink: BetaLink? = null

        init {
            itemView.setOnClickListener(this)
        }

        fun setBetaLink(betaLink: BetaLink) {
            this.betaLink = betaLink

            val progressBar = itemView.findViewById<ProgressBar>(R.id.progress_bar)
            val betaLinkThumbnail = itemView.findViewById<ImageView>(R.id.beta_link_thumbnail)
            val betaLinkSourceLogo = itemView.findViewById<ImageView>(R.id.beta_link_source_logo)

            // Substring checks run in order, and the first match picks the logo; a link matching
            // none of them hides the logo.
            if (betaLink.link.contains("instagram.com")) {
                betaLinkSourceLogo.setImageResource(R.drawable.ic_instagram_white)
                betaLinkSourceLogo.visibility = View.VISIBLE
            } else if (betaLink.link.contains("tiktok.com")) {
                betaLinkSourceLogo.setImageResource(R.drawable.ic_tiktok_white)
                betaLinkSourceLogo.visibility = View.VISIBLE
            } else if (betaLink.link.contains("kayaclimb.com")) {
                betaLinkSourceLogo.setImageResource(R.drawable.ic_kaya_white)
                betaLinkSourceLogo.visibility = View.VISIBLE
            } else {
                betaLinkSourceLogo.visibility = View.GONE
            }

            val thumbnail = betaLink.thumbnail
            // Clearing the Glide request stops an earlier load for this recycled view from filling
            // it with another link's image.
            if (thumbnail == null) {
                progressBar.visibility = View.GONE
                Glide.with(this@BetaLinksActivity).clear(betaLinkThumbnail)
                betaLinkThumbnail.setImageResource(android.R.color.transparent)
                return
            }

            // The spinner shows and the old image is blanked while loading. Both listener
            // callbacks hide the spinner and return false, so Glide still handles the target
            // itself.
            progressBar.visibility = View.VISIBLE
            betaLinkThumbnail.setImageResource(android.R.color.transparent)
            Glide.with(this@BetaLinksActivity)
                .load(thumbnail)
                .listener(object : RequestListener<Drawable> {
                    override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean {
                        progressBar.visibility = View.GONE
                        return false
                    }

                    override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                        progressBar.visibility = View.GONE
                        return false
                    }

                })
                .into(betaLinkThumbnail)
        }

        override fun onClick(view: View) {
            // Taps before the first bind are ignored.
            val betaLink = this.betaLink ?: return
            this@BetaLinksActivity.onBetaLinkClicked(betaLink)
        }
    }
}
