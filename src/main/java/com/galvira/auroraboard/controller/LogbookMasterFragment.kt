/*
 * Shows a user's climbing logbook as one scrolling list: a header with range tabs, counts and a
 * difficulty chart, then the view model's entries (session summaries and ascents), then a footer
 * for the loading and error states. The adapter pulls everything from the view model at bind time,
 * and each change to the view model's state triggers update(), which rebinds the whole list and,
 * once per detail visit, scrolls back to the selected ascent. Tapping an ascent selects it and
 * navigates to the detail screen. The overflow menu on the user's own ascents starts edit or
 * delist activities, and their results come back through onActivityResult.
 */
package com.galvira.auroraboard.controller

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.PopupMenu
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galvira.auroraboard.R
import com.galvira.auroraboard.model.Ascent
import com.galvira.auroraboard.model.AscentSeeds
import com.galvira.auroraboard.model.Climb
import com.galvira.auroraboard.model.WorkoutSummary
import com.galvira.auroraboard.service.AllServices
import com.galvira.auroraboard.model.LogbookRange
import com.galvira.auroraboard.viewmodel.LogbookViewModel
import com.github.mikephil.charting.charts.BarChart
import com.google.android.material.tabs.TabLayout
import java.text.ParsePosition
import java.text.SimpleDateFormat
import android.view.Menu

class LogbookMasterFragment : Fragment() {
    /**
     * Holds no data of its own: item count, types and contents are all read from viewModel each
     * time the list asks, so notifyDataSetChanged() is enough to show new data.
     */
    private val adaptor = LogbookAdaptor()
    private lateinit var recyclerView: RecyclerView
    private lateinit var layoutManager: LinearLayoutManager
    /**
     * Lazy so that requireContext() is not called before the fragment is attached; it resolves on
     * the first ascent bind.
     */
    private val starColor by lazy {
        ContextCompat.getColor(requireContext(), R.color.yellowStar)
    }

    /**
     * Every part of this class reads and writes this one view model, so range, selection and the
     * scroll flag survive navigation to the detail screen and back.
     */
    private val viewModel: LogbookViewModel by LogbookViewModelDelegate()

    /**
     * The order matters: header tabs are added in this order and a selected tab's position is used
     * as an index back into this list.
     */
    internal val segments =
        listOf(LogbookSegment("Day", LogbookRange.DAY),
            LogbookSegment("Week", LogbookRange.WEEK),
            LogbookSegment("Month", LogbookRange.MONTH),
            LogbookSegment("Year", LogbookRange.YEAR),
            LogbookSegment("All", LogbookRange.ALL))

    override fun onCreate(savedInstanceState: Bundle?) {
        Log.d("<AuroraBoard>", "<LogbookMasterFragment><onCreate> BEGIN")
        super.onCreate(savedInstanceState)

        // Observed with the fragment itself as owner, so updates keep coming while the fragment is
        // started even if its view is recreated; every state change rebinds the entire list.
        viewModel.state.observe(this, Observer {
            update()
        })


        Log.d("<AuroraBoard>", "<LogbookMasterFragment><onCreate> END")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        Log.d("<AuroraBoard>", "<LogbookMasterFragment><onCreateView> BEGIN")
        val view = inflater.inflate(R.layout.fragment_logbook_master, container, false)
        (activity as? AppCompatActivity)?.setSupportActionBar(view.findViewById(R.id.toolbar))

        (activity as? AppCompatActivity)?.supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // A null or blank username hides the whole wrapper; otherwise the trimmed name is shown,
        // with the verified badge only when the view model says so.
        val username = viewModel.username
        if (username == null || username.isNullOrBlank()) {
            view.findViewById<View>(R.id.username_wrapper).visibility = View.GONE
        } else {
            val trimmedUsername: String = username.trim()
            view.findViewById<TextView>(R.id.username).text = trimmedUsername
            view.findViewById<View>(R.id.verified).visibility = if (viewModel.isVerified) View.VISIBLE else View.GONE
            view.findViewById<View>(R.id.username_wrapper).visibility = View.VISIBLE
        }

        recyclerView = view.findViewById<RecyclerView>(R.id.recycler_view)

        recyclerView.setHasFixedSize(false)

        // Kept in a field because update() uses it to scroll to the last viewed ascent.
        layoutManager = LinearLayoutManager(requireContext())
        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = adaptor

        Log.d("<AuroraBoard>", "<LogbookMasterFragment><onCreateView> END")
        return view
    }

    override fun onResume() {
        Log.d("<AuroraBoard>", "<LogbookMasterFragment><onResume> BEGIN")
        super.onResume()

        // Draws whatever the view model already holds before load() starts, so returning from
        // another screen shows the old list at once; state changes from load() then arrive through
        // the observer.
        update()

        viewModel.load()

        Log.d("<AuroraBoard>", "<LogbookMasterFragment><onResume> END")
    }

    /**
     * Called from the state observer, from onResume and after edit or delist results; it rebinds
     * header, entries and footer together because the adapter cannot tell which rows changed.
     */
    private fun update() {
        Log.d("<AuroraBoard>", "<LogbookMasterFragment><update> BEGIN State is ${viewModel.state.value}")
        adaptor.notifyDataSetChanged()

        // Scrolling is delayed until LOADED so the target row exists; while LOADING or FAILED the
        // flag stays set and a later update retries.
        if (viewModel.state.value == LogbookViewModel.State.LOADED && viewModel.requiresScrollToLastViewedAscent) {
            // The flag is cleared before scrolling so later state changes or rebinds do not keep
            // jumping back to the same row.
            viewModel.requiresScrollToLastViewedAscent = false; // Only scroll once.

            val position = viewModel.selectedPosition
            if (position != null) {
                layoutManager.scrollToPosition(position)
            }
        }

        Log.d("<AuroraBoard>", "<LogbookMasterFragment><update> END")
    }

    /**
     * Receives the entry index, not the adapter position. Setting the scroll flag first makes the
     * list return to this ascent when the user comes back from the detail screen.
     */
    private fun onAscentClicked(position: Int) {
        viewModel.requiresScrollToLastViewedAscent = true
        viewModel.select(position)
        val args = LogbookDetailFragmentArgs(userID = viewModel.userID).toBundle()
        findNavController().navigate(R.id.logbook_detail_action, args)
    }

    private fun onEditClicked(ascent: Ascent) {
        val climb = AllServices.readClimb(uuid = ascent.climbUUID);
        // climbedAt is read as, for example, "2019-03-01 18:30:00" in the device's default time
        // zone. Parsing gives null when the start of the string does not match.
        val isoFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        val date = isoFormat.parse(ascent.climbedAt, ParsePosition(0))
        // When the climb cannot be read or the timestamp does not parse, the menu item does
        // nothing and no message is shown.
        if (climb != null && date != null) {
            val seeds = AscentSeeds(
                uuid = ascent.uuid,
                climb = climb,
                angle = ascent.angle,
                isMirror = ascent.isMirror,
                userID = ascent.userId,
                attemptId = ascent.attemptId,
                quality = ascent.quality,
                difficulty = ascent.difficulty,
                isBenchmark = ascent.isBenchmark,
                comment = ascent.comment,
                climbedAt = date
            );
            val intent = CreateAscentActivity.newStartIntent(requireContext(), seeds);
            startActivityForResult(intent, REQUEST_EDIT_ASCENT);
        }
    }

    private fun onDeleteClicked(ascent: Ascent) {
        // Only the ascent's uuid is passed; the delist screen reports back through
        // onActivityResult with REQUEST_DELIST_ASCENT.
        val intent = DelistAscentActivity.startIntent(ascent.uuid);
        startActivityForResult(intent, REQUEST_DELIST_ASCENT);
    }


    /**
     * Cancelled results and results without data are ignored, so the list is redrawn only after a
     * confirmed edit or delist.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Log.d("<AuroraBoard>", "<LogbookActivity><onActivityResult> BEGIN")
        if (resultCode != Activity.RESULT_OK) {
            Log.d("<AuroraBoard>", "<LogbookActivity><onActivityResult> END The resultCode was not Activity.RESULT_OK.")
            return;
        }
        if (data == null) {
            Log.d("<AuroraBoard>", "<LogbookActivity><onActivityResult> END The data was null.")
            return;
        }
        // Both known request codes do the same thing: update() rebinds from the view model's
        // current data without calling load() here.
        when (requestCode) {
            REQUEST_EDIT_ASCENT -> {
                Log.d(
                    "<AuroraBoard>",
                    "<Climb2Fragment><LogbookActivity> The requestCode was REQUEST_CREATE_ASCENT."
                )
                update()
            }
            REQUEST_DELIST_ASCENT -> {
                Log.d(
                    "<AuroraBoard>",
                    "<Climb2Fragment><LogbookActivity> The requestCode was REQUEST_DELIST_ASCENT."
                )
                update()
            }
            else -> {
                Log.d(
                    "<AuroraBoard>",
                    "<LogbookActivity><onActivityResult> No matching handler for requestCode ${requestCode}."
                )
            }
        }
        Log.d("<AuroraBoard>", "<LogbookActivity><onActivityResult> END")
    }


    /**
     * Created once for position zero; it builds the range tabs in its constructor, so recreating
     * the holder rebuilds the tabs from the current viewModel.range.
     */
    inner class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val sessions: TextView
        private val ascents: TextView
        private val climbs: TextView
        private val difficultyChart: BarChart

        init {
            val tabs = view.findViewById<TabLayout>(R.id.tabs)

            for (segment in segments) {
                val tab = tabs.newTab()
                tab.text = segment.name
                // The second argument selects the tab whose range equals the view model's current
                // range, so the header opens on the stored range.
                tabs.addTab(tab, segment.range == viewModel.range)
            }


            // Added after the tabs so that the initial selection above does not write the range
            // back into the view model; only user taps do.
            tabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
                override fun onTabSelected(tab: TabLayout.Tab?) {
                    if (tab != null) {
                        // Works because tabs were added in the same order as segments; for example
                        // the third tab maps to segments[2], the MONTH range.
                        val segment = segments[tab.position]
                        viewModel.range = segment.range
                    }
                }

                override fun onTabReselected(tab: TabLayout.Tab?) {
                }

                override fun onTabUnselected(tab: TabLayout.Tab?) {
                }

            })

            sessions = view.findViewById<TextView>(R.id.sessions)
            ascents = view.findViewById<TextView>(R.id.ascents)
            climbs = view.findViewById<TextView>(R.id.climbs)

            difficultyChart = view.findViewById(R.id.difficulty_chart)

            configDifficultyChart(difficultyChart, requireContext())
        }

        /**
         * Called on every rebind, so counts and chart always reflect the view model's current
         * range and data.
         */
        fun bind() {
            val viewModel = viewModel

            // A null count shows as an empty label rather than "null" or zero.
            sessions.text = viewModel.sessionCount?.toString() ?: ""
            ascents.text = viewModel.ascentCount?.toString() ?: ""
            climbs.text = viewModel.climbCount?.toString() ?: ""

            val data = viewModel.difficultyBars

            setDifficultyChartData(difficultyChart, data, false, requireContext())
        }
    }

    private inner class SessionSummaryViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val label = view.findViewById<TextView>(R.id.label)
        /**
         * Shows only the summary's date string as a section label between ascents.
         */
        fun bindSummary(sessionSummary: WorkoutSummary) {
            label.text = sessionSummary.date
        }
    }


    /**
     * Binds one ascent row; it keeps the bound ascent and its entry index so the row click and
     * overflow menu act on the item shown now.
     */
    internal inner class AscentViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Both stay null until the first bindAscent, and the click handlers ignore taps until
         * then.
         */
        private var position: Int? = null
        private var ascent: Ascent? = null
        private val gutter = itemView.findViewById<ViewGroup>(R.id.gutter)
        private val checkmark: ImageView = itemView.findViewById<ImageView>(R.id.checkmark)
        private val liked = itemView.findViewById<ImageView>(R.id.liked)
        private val blocked = itemView.findViewById<ImageView>(R.id.blocked)
        private val instagram = itemView.findViewById<ImageView>(R.id.instagram)
        private val name = itemView.findViewById<TextView>(R.id.name)
        private val difficulty = itemView.findViewById<TextView>(R.id.difficulty)
        private val benchmark = itemView.findViewById<ImageView>(R.id.benchmark)
        private val firstStar = itemView.findViewById<ImageView>(R.id.first_star)
        private val secondStar = itemView.findViewById<ImageView>(R.id.second_star)
        private val thirdStar = itemView.findViewById<ImageView>(R.id.third_star)
        private val extraInfo = itemView.findViewById<TextView>(R.id.extra_info)
        private val comment = itemView.findViewById<TextView>(R.id.comment)
        private val labelList = itemView.findViewById<ViewGroup>(R.id.circuit_list)
        private val menu = itemView.findViewById<View>(R.id.menu)

        init {
            itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    onClicked()
                }
            })

            menu.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    onMoreClicked()
                }
            })
        }

        fun bindAscent(ascent: Ascent, position: Int) {
            this.position = position
            this.ascent = ascent

            // Holders are recycled, so the icons added for a previous ascent are removed first;
            // the checkmark is always re-added, then the tag icons and then the beta icon, in that
            // order.
            gutter.removeAllViews()

            gutter.addView(checkmark)
            checkmark.setImageResource(if (ascent.isMirror) R.drawable.ic_checkmark_mirror else R.drawable.ic_checkmark)

            val session = AllServices.readSession()
            // True only when a session exists and its user wrote this ascent; it gates the tag
            // icons, the circuit chips and the overflow menu together.
            val showUserDetails = (session != null && session.userId == ascent.userId)
            if (showUserDetails) {
                // Each tag lookup is by name on the climb's uuid, so the icon follows the climb,
                // not this particular ascent.
                val liked_tag = AllServices.readEntityHasTagWithName(ascent.climbUUID, "~flag")

                if (liked_tag) {
                    gutter.addView(liked)
                }

                val blocked_tag = AllServices.readEntityHasTagWithName(ascent.climbUUID, "~block")

                if (blocked_tag) {
                    gutter.addView(blocked)
                }
            }


            val betaLinks = AllServices.readBetaLinks(ascent.climbUUID)

            // Any beta link at all, even one, adds the icon; the links themselves are not shown
            // here.
            if (betaLinks.size > 0) {
                gutter.addView(instagram)
            }

            val climb: Climb? = AllServices.readClimb(ascent.climbUUID)

            if (climb == null) {
                name.text = "?"
            } else {
                name.text = climb.name
            }

            // An unknown difficulty shows "?". Otherwise routes show the grade's route name and
            // everything else, including a missing climb, shows its boulder name.
            val difficultyGrade = AllServices.readDifficultyGrade(ascent.difficulty)
            var gradeText: String

            if (difficultyGrade == null) {
                gradeText = "?"
            } else {
                val isRoute = if (climb == null) false else climb.isRoute()

                if (isRoute) {
                    gradeText = difficultyGrade.routeName
                } else {
                    gradeText = difficultyGrade.boulderName
                }
            }

            difficulty.text = "${gradeText} "

            val displayBenchmarks = AllServices.displayBenchmarks(requireContext());

            // The benchmark icon needs both the display setting read from the context and the
            // ascent's own benchmark flag.
            benchmark.visibility = if (displayBenchmarks && ascent.isBenchmark) View.VISIBLE else View.GONE

            val quality = ascent.quality

            // Quality fills stars from the left: quality 2 fills the first two and leaves the
            // third empty; 0 or less leaves all three empty and 3 or more fills all.
            firstStar.setImageResource(if (quality < 1) R.drawable.ic_star_empty else R.drawable.ic_star_filled)
            secondStar.setImageResource(if (quality < 2) R.drawable.ic_star_empty else R.drawable.ic_star_filled)
            thirdStar.setImageResource(if (quality < 3) R.drawable.ic_star_empty else R.drawable.ic_star_filled)

            firstStar.setColorFilter(starColor)
            secondStar.setColorFilter(starColor)
            thirdStar.setColorFilter(starColor)

            // Built up in steps: angle 40 gives " @ 40°", then the attempt text is appended, for
            // example " @ 40° Flash⚡" or " @ 40° " followed by the attempt name.
            var extraInfoText = " @ ${ascent.angle}\u00b0"

            val attempt = AllServices.readAttempt(ascent.attemptId)

            if (attempt != null) {
                // An attempt with id 1 shows the fixed Flash text instead of its stored name; a
                // missing attempt adds nothing.
                if (attempt.id == 1) {
                    extraInfoText += " Flash\u26a1"
                } else {
                    extraInfoText += " ${attempt.name}"
                }
            }

            extraInfo.text = extraInfoText

            val commentText = ascent.comment

            // An empty comment hides the view so the row collapses instead of leaving a blank
            // line.
            if (commentText.length < 1) {
                comment.visibility = View.GONE
            } else {
                comment.text = commentText
                comment.visibility = View.VISIBLE
            }

            // Called with an empty list for other users' ascents so that chips left from a
            // recycled row are still replaced.
            if (showUserDetails) {
                populateCircuitChips(labelList, AllServices.readCircuitDetails(ascent.climbUUID))
            } else {
                populateCircuitChips(labelList, emptyList())
            }

            // Hiding the menu for other users' ascents means edit and delete can only be reached
            // for the signed-in user's own entries.
            menu.visibility = if (showUserDetails) View.VISIBLE else View.GONE
        }

        fun onClicked() {
            val position = position

            if (position != null) {
                onAscentClicked(position)
            }
        }

        /**
         * A new popup is built on each tap, anchored to the menu view, with fixed Edit and Delete
         * items.
         */
        fun onMoreClicked() {
            val popupMenu = PopupMenu(menu.context, menu)

            val popupMenuItems = popupMenu.menu
            popupMenuItems.add(0, MENU_EDIT, 0, R.string.Edit)
            popupMenuItems.add(0, MENU_DELETE, 0, R.string.Delete)

            popupMenu.setOnMenuItemClickListener(object : PopupMenu.OnMenuItemClickListener {
                override fun onMenuItemClick(item: MenuItem): Boolean {
                    return onMenuItemClicked(item)
                }
            })

            popupMenu.show()
        }

        /**
         * Returns true when the item was handled here, false for any other id so the popup can
         * treat it as unhandled.
         */
        fun onMenuItemClicked(item: MenuItem): Boolean {
            if (MENU_EDIT == item.itemId) {
                onEditClicked()
                return true
            }

            if (MENU_DELETE == item.itemId) {
                onDeleteClicked()
                return true
            }

            return false
        }

        /**
         * Forwards the stored ascent to the fragment's onEditClicked; a row that was never bound
         * does nothing.
         */
        private fun onEditClicked() {
            val ascent = ascent

            if (ascent != null) {
                onEditClicked(ascent)
            }
        }

        private fun onDeleteClicked() {
            val ascent = ascent

            if (ascent != null) {
                onDeleteClicked(ascent)
            }
        }
    }

    /**
     * Bound at the last position; it shows the spinner only while LOADING and the error text only
     * when FAILED, so both are hidden once LOADED.
     */
    private inner class FooterViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val spinner: ProgressBar = view.findViewById(R.id.spinner);
        private val error: TextView = view.findViewById(R.id.error);

        fun bind() {
            spinner.visibility = if (viewModel.state.value == LogbookViewModel.State.LOADING) View.VISIBLE else View.GONE
            error.visibility = if (viewModel.state.value == LogbookViewModel.State.FAILED) View.VISIBLE else View.GONE
        }
    }

    /**
     * Positions are laid out as header at 0, entries at 1 through entriesCount, footer last; entry
     * indexes are always the adapter position minus one.
     */
    private inner class LogbookAdaptor : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount(): Int {
            // With 3 entries this gives 5 rows: header at 0, entries at 1 to 3 and footer at 4.
            // With no entries there are still two rows, header and footer.
            return 1 + viewModel.entriesCount() + 1
        }

        override fun getItemViewType(position: Int): Int {
            // The first element (position zero) is the header.
            if (position < 1) {
                return HOLDER_HEADER
            }

            // The last element (position itemCount - 1) is the footer.
            if ((position) >= (itemCount - 1)) {
                return HOLDER_FOOTER
            }

            // A null entry inside the entry range is treated as an error and throws rather than
            // showing a blank row.
            val entry = viewModel.entry(position - 1)
                ?: throw RuntimeException("LogbookAdaptor: getItemViewType: Could not load logbook entry for index ${position - 1}.")

            // Only these two entry types are supported; any other type throws below.
            if (entry is WorkoutSummary) {
                return HOLDER_SESSION_SUMMARY
            }

            if (entry is Ascent) {
                return HOLDER_ASCENT
            }

            throw RuntimeException("LogbookAdaptor: getItemViewType: Could not determine view type for position ${position}.")
        }

        override fun onCreateViewHolder(
            viewGroup: ViewGroup,
            viewType: Int
        ): RecyclerView.ViewHolder {
            if (viewType == HOLDER_HEADER) {
                val view = LayoutInflater.from(viewGroup.context)
                    .inflate(R.layout.logbook_header, viewGroup, false)
                return HeaderViewHolder(view)
            }

            if (viewType == HOLDER_SESSION_SUMMARY) {
                val view = LayoutInflater.from(viewGroup.context)
                    .inflate(R.layout.list_item_header, viewGroup, false)
                return SessionSummaryViewHolder(view)
            }

            if (viewType == HOLDER_ASCENT) {
                val view = LayoutInflater.from(viewGroup.context)
                    .inflate(R.layout.list_item_ascent, viewGroup, false)
                return AscentViewHolder(view)
            }

            if (viewType == HOLDER_FOOTER) {
                val view = LayoutInflater.from(viewGroup.context)
                    .inflate(R.layout.logbook_footer, viewGroup, false)
                return FooterViewHolder(view)
            }

            throw RuntimeException("LayoutAdaptor: onCreateViewHolder: There is no type that matches the type ${viewType}.")
        }

        /**
         * The header and footer read the view model directly, so they return before any entry
         * lookup.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (holder is HeaderViewHolder) {
                holder.bind()
                return
            }
            if (holder is FooterViewHolder) {
                holder.bind()
                return
            }

            // For example position 2 reads entry(1).
            val entry = viewModel.entry(position - 1)
                ?: throw RuntimeException("LogbookAdaptor: onBindViewHolder: Could not load logbook entry for index ${position - 1}.")

            // If the entry type no longer matches the holder type, the row is left as it was and
            // no exception is thrown.
            if (holder is SessionSummaryViewHolder) {
                if (entry is WorkoutSummary) {
                    holder.bindSummary(entry)
                }
                return;
            }

            if (holder is AscentViewHolder) {
                if (entry is Ascent) {
                    // Passes the entry index, which the row later hands to onAscentClicked and
                    // viewModel.select.
                    holder.bindAscent(entry, position - 1);
                }
                return;
            }

            // Reached only for a holder type this adapter does not create.
            throw RuntimeException("LogbookAdaptor: onBindViewHolder: Holder of unknown type or holder logbook entry type mismatch.")
        }
    }
}

/** Menu item used to edit an ascent. */
private const val MENU_EDIT = Menu.FIRST
/** Menu item used to delete an ascent. */
private const val MENU_DELETE = Menu.FIRST + 1

/** View holder displays the header. */
private const val HOLDER_HEADER = 0
/** View holder displays a summary of a session. */
private const val HOLDER_SESSION_SUMMARY = 1
/** View holder displays an ascent. */
private const val HOLDER_ASCENT = 2
/** View holder displays the footer. */
private const val HOLDER_FOOTER = 3

/** Request code for editing an ascent. */
private const val REQUEST_EDIT_ASCENT = 1
/** Request code for delisting an ascent. */
private const val REQUEST_DELIST_ASCENT = 2
