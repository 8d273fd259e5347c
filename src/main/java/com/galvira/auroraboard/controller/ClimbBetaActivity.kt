/*
 * Shows the beta links for one climb at one angle in a three-column grid, with a full-width header
 * row at the top that holds a suggested caption. The climb UUID and angle arrive as intent extras
 * built by startIntent, and they are read lazily the first time onCreate touches the view model.
 * onCreate sets up the toolbar and grid, observes the view model's state and then calls load. Each
 * state change toggles the spinner, and on LOADED the adapter rebinds the whole list from
 * viewModel.beta. Taps come back through listener callbacks: the header copies the caption and
 * opens Instagram, and a thumbnail opens its link with ACTION_VIEW.
 */
package com.galvira.auroraboard.controller

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.galvira.auroraboard.R
import com.galvira.auroraboard.model.BetaLink
import com.galvira.auroraboard.view.applyNavigationBarInset
import com.galvira.auroraboard.view.applyStatusBarInset

/**
 * Written by startIntent and read by climbUUID, so both sides always go through this one key.
 */
private const val EXTRA_CLIMB_UUID = "com.galvira.kilterboard.climbUUID"

private const val EXTRA_ANGLE = "com.galvira.kilterboard.angle"

/**
 * View types for the adapter: position 0 is always the header and every later position is a link.
 */
private const val HOLDER_HEADER = 0

private const val HOLDER_LINK = 1

class ClimbBetaActivity : BaseActivity(),
    OnClimbBetaHeaderListener,
    OnClimbBetaLinkListener
{

    companion object {

        /**
         * Builds the only intent shape this activity accepts; if either extra is missing, the lazy
         * viewModel throws the first time onCreate uses it.
         */
        fun startIntent(context: Context, climbUUID: String, angle: Int): Intent =
            Intent(context, ClimbBetaActivity::class.java).apply {
                putExtra(EXTRA_CLIMB_UUID, climbUUID)
                putExtra(EXTRA_ANGLE, angle)
            }

        private fun climbUUID(intent: Intent): String = intent.getStringExtra(EXTRA_CLIMB_UUID)
            ?: throw NullPointerException("<BetaActivity> No climb UUID in intent extras.")

        /**
         * getIntExtra needs a default, so Int.MIN_VALUE marks "absent", and an angle equal to
         * Int.MIN_VALUE is rejected the same way.
         */
        private fun angle(intent: Intent): Int =
            intent.getIntExtra(EXTRA_ANGLE, Int.MIN_VALUE).takeIf { it != Int.MIN_VALUE }
                ?: throw NullPointerException("<BetaActivity> No angle in intent extras.")

    }

    // Lazy, so the intent extras are read only when the view model is first used.
    // ViewModelProvider hands back the same instance after re-creation, so the factory arguments
    // only matter the first time.
    private val viewModel: ClimbBetaViewModel by lazy {
        ViewModelProvider(
            this,
            ClimbBetaViewModel.Factory(
                climbUUID = climbUUID(intent),
                angle = angle(intent),
            )
        ).get(ClimbBetaViewModel::class.java)
    }
    // Keeps no list of its own; every count and bind reads viewModel.beta directly.
    private val adapter = Adapter()

    private var spinner: ProgressBar? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_climb_beta)

        (findViewById<View>(R.id.toolbar) as Toolbar)
            .also { it.applyStatusBarInset() }
            .also { setSupportActionBar(it) }
            .also { supportActionBar?.setDisplayHomeAsUpEnabled(true) }

        spinner = findViewById(R.id.spinner)

        (findViewById<View>(R.id.recycler_view) as RecyclerView)
            .also { it.applyNavigationBarInset() }
            .also { it.layoutManager = GridLayoutManager(this, 3)
                .also { lm ->
                    lm.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                        // Position 0 is the header and takes all 3 spans, while each link takes 1;
                        // for example, 7 links give the header row and then rows of 3, 3 and 1.
                        override fun getSpanSize(position: Int): Int =
                            when (position) {
                                0 -> 3
                                else -> 1
                            }
                    }
                }
            }
            .also { it.adapter = adapter }

        // The observer receives the current state as soon as the activity starts, so a re-created
        // activity redraws from the existing state.
        viewModel.state.observe(this, Observer { this.onStateChanged(it) })
        // Does nothing unless the state is INITIAL, so calling it on every onCreate does not fetch
        // again after rotation.
        viewModel.load()
    }

    private fun onStateChanged(state: ClimbBetaViewModel.State) {
        // Reads the view model's current value rather than the parameter; when called from the
        // observer the two are the same.
        spinner?.visibility = if (viewModel.state.value == ClimbBetaViewModel.State.LOADING)
            View.VISIBLE
        else
            View.GONE

        when (state) {
            ClimbBetaViewModel.State.INITIAL -> {}
            ClimbBetaViewModel.State.LOADING -> {}
            ClimbBetaViewModel.State.LOADED -> {
                // Refreshes everything because the item count jumps from 0 to links + 1 at once.
                adapter.notifyDataSetChanged()
            }
            // beta is null here, so the list stays at 0 items and only the alert is shown.
            ClimbBetaViewModel.State.UNAUTHORIZED -> {
                alert(R.string.could_not_load_data)
                return
            }
            ClimbBetaViewModel.State.FAILED -> {
                alert(R.string.could_not_load_data)
                return
            }
        }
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

    // Gives the link's URI to whichever app handles ACTION_VIEW for it.
    override fun onThumbnailClicked(betaLink: BetaLink) {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(betaLink.link)))
    }

    // Shows the dialog and returns it; Close only dismisses it.
    private fun alert(message: Int) = AlertDialog.Builder(this)
        .setTitle(getString(R.string.Alert))
        .setMessage(getString(message))
        .setPositiveButton(R.string.Close, null)
        .show()

    // The caption is copied to the clipboard before the Instagram checks, so it stays there even
    // when an alert is shown instead of a launch.
    override fun onLaunchInstagramButtonClicked(suggestedCaption: String) {
        val clipboardManager: ClipboardManager? =
            getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager

        if (clipboardManager == null) {
            alert(R.string.clipboard_not_available)
            return
        }

        clipboardManager.setPrimaryClip(
            ClipData.newPlainText(
                "Instagram Caption",
                suggestedCaption
            )
        )

        // NameNotFoundException means the package is absent; if it is installed,
        // getLaunchIntentForPackage can still return null when it has no launch entry.
        try {
            packageManager.getPackageInfo("com.instagram.android", 0)
        } catch (_: PackageManager.NameNotFoundException) {
            alert(R.string.instagram_not_installed)
            return
        }

        val intent = packageManager.getLaunchIntentForPackage("com.instagram.android") ?: run {
            alert(R.string.instagram_not_launchable)
            return
        }

        startActivity(intent)
    }

    private inner class Adapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        override fun getItemViewType(position: Int): Int =
            if (position == 0)
                HOLDER_HEADER
            else
                HOLDER_LINK

        /**
         * Stays 0 until beta with links is loaded, then links + 1 for the header: 4 links give 5
         * items, and an empty list gives just the header.
         */
        override fun getItemCount(): Int =
            viewModel.beta?.links?.let { it.size + 1 } ?: 0

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            return when (viewType) {
                HOLDER_HEADER -> {
                    ClimbBetaHeaderViewHolder(
                        inflater.inflate(R.layout.climb_beta_header, parent, false)
                    )
                }
                HOLDER_LINK -> {
                    ClimbBetaLinkViewHolder(
                        inflater.inflate(R.layout.climb_beta_link, parent, false)
                    )
                }
                else -> {
                    // Reached only if getItemViewType ever returns a value other than the two
                    // constants.
                    throw RuntimeException("BetaActivity: Adapter: onCreateViewHolder: Unknown viewType $viewType.")
                }
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            when (holder) {
                is ClimbBetaHeaderViewHolder -> {
                    // A missing climb gives an empty name rather than an error.
                    val climbName = viewModel.beta?.climb?.name ?: ""
                    val angle = "${viewModel.angle}°"
                    // The template's literal CLIMB_NAME and ANGLE markers are replaced in turn;
                    // for a climb named "Moonrise" at angle 40, those markers become "Moonrise"
                    // and "40°".
                    val template = getString(R.string.beta_links_caption_template)
                    val caption = template
                        .replace("CLIMB_NAME", climbName)
                        .replace("ANGLE", angle)

                    holder.setSuggestedCaption(
                        suggestedCaption = caption,
                        listener = this@ClimbBetaActivity,
                    )
                }
                is ClimbBetaLinkViewHolder -> {
                    // Shifts past the header; the bounds check skips binding if the list no longer
                    // has that index.
                    val linkPosition = position - 1
                    viewModel.beta?.links?.let {
                        if (linkPosition >= 0 && linkPosition < it.size) {
                            holder.setBetaLink(it[linkPosition], this@ClimbBetaActivity)
                        }
                    }
                }
            }
        }

    }

}
