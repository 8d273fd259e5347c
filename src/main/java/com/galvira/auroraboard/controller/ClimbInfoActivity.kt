/*
 * Shows one climb's details at a given board angle: a header row with name, setter, first ascent,
 * ascent count, description, a difficulty chart and a loading spinner, followed by one row per
 * recorded ascent. The activity reads the climb UUID and angle from its intent, builds a view
 * model from them, observes the view model's state and asks it to load. Each state change
 * refreshes the whole list, and the holders then read their data straight from the view model. A
 * failed load also shows an alert. Other screens build the launching intent with the companion's
 * startIntent.
 */
package com.galvira.auroraboard.controller

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galvira.auroraboard.R
import com.galvira.auroraboard.model.ClimbInfoAscent
import com.galvira.auroraboard.service.AllServices
import com.github.mikephil.charting.charts.BarChart
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.StyleSpan

class ClimbInfoActivity : AppCompatActivity() {
    /**
     * Created on first access, which is the title line in onCreate. The factory arguments only
     * matter the first time, because ViewModelProvider hands back the retained instance after a
     * configuration change. A missing extra throws during onCreate.
     */
    private val viewModel by lazy {
        val intent = this.intent
        val climbUUID = climbUUID(intent)
        val angle = angle(intent)
        ViewModelProvider(this, ClimbInfoViewModel.Factory(climbUUID, angle)).get(ClimbInfoViewModel::class.java)
    }
    /**
     * Lazy because resolving a colour needs the activity context, which is not ready while fields
     * are initialised. It is first read when an ascent holder is created.
     */
    private val yellow by lazy { ContextCompat.getColor(this, R.color.yellowStar) }
    /**
     * Built at construction, which is safe because the adapter only touches viewModel from
     * RecyclerView callbacks, and those run after onCreate.
     */
    private val adapter = ClimbInfoAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        title = "${getString(R.string.Info)} @ ${viewModel.angle}°"

        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)

        setContentView(R.layout.recycler_view)
        val recyclerView = findViewById<RecyclerView>(R.id.recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter

        // Observing before load() ensures the LOADING and later states reach onStateChanged.
        // LiveData also replays the current state after recreation.
        viewModel.state.observe(this, { state -> onStateChanged(state) })
        viewModel.load()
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

    private fun onStateChanged(state: ClimbInfoViewModel.State) {
        // Every state change rebinds all rows, not just the data-bearing ones. Without this, the
        // header spinner, which reads state.value in bind(), would not update.
        adapter.notifyDataSetChanged()

        when (state) {
            ClimbInfoViewModel.State.FAILED -> {
                val dialog = AlertDialog.Builder(this).create()
                dialog.setTitle("Alert")
                dialog.setMessage("Could not load climb info.")
                // The button has no action, so choosing it only closes the dialog. The list stays
                // as it was.
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK") { _, _ ->
                    // empty
                }
                dialog.show()
            }
            else -> {
                // empty
            }
        }
    }

    private inner class ClimbInfoAdapter: RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount(): Int {
            // One header row plus one row per ascent. Before climbInfo arrives this is 1, so only
            // the header shows. With 3 ascents it is 4.
            return 1 + ( viewModel.climbInfo?.ascents?.size ?: 0 )
        }

        override fun getItemViewType(position: Int): Int {
            return when (position) {
                // Position 0 is always the header; every other position is an ascent row.
                0 -> HOLDER_HEADER
                else -> HOLDER_ASCENT
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            return when (viewType) {
                HOLDER_HEADER -> {
                    val view = inflater.inflate(R.layout.climb_info_header, parent, false)
                    ClimbInfoHeaderHolder(view)
                }
                HOLDER_ASCENT -> {
                    val view = inflater.inflate(R.layout.list_item_climb_info_ascent, parent, false)
                    ClimbInfoAscentHolder(view)
                }
                else -> throw RuntimeException("ClimbInfoAdaptor: onCreateViewHolder: Unknown view type $viewType.")
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            when (holder) {
                is ClimbInfoHeaderHolder -> holder.bind()
                is ClimbInfoAscentHolder -> {
                    // Shifts by one for the header. Positions 1..3 map to ascent indices 0..2.
                    val ascentIndex = position - 1
                    viewModel.climbInfo?.ascents?.let { ascents ->
                        if (ascentIndex in 0 until ascents.size)
                            holder.bindAscent(ascents[ascentIndex])
                        else
                            holder.clearAscent()
                    } ?: holder.clearAscent()
                }
                else -> throw RuntimeException("ClimbInfoAdaptor: onBindViewHolder: Unknown type of holder.")
            }
        }
    }

    private inner class ClimbInfoHeaderHolder(view: View): RecyclerView.ViewHolder(view) {
        private val nameTextView: TextView = view.findViewById(R.id.name)
        private val setterTextView: TextView = view.findViewById(R.id.setter)
        private val firstAscentTextView: TextView = view.findViewById(R.id.first_ascent)
        private val ascentsTextView: TextView = view.findViewById(R.id.ascents)
        private val descriptionTextView: TextView = view.findViewById(R.id.description)
        private val difficultyChart: BarChart = view.findViewById(R.id.difficulty_chart)
        private val spinner: ProgressBar = view.findViewById(R.id.spinner)

        init {
            // Chart styling is applied once per holder. Each bind then only supplies data.
            configDifficultyChart(difficultyChart, this@ClimbInfoActivity)
        }

        fun bind() {
            val climb = viewModel.climb
            // Without a climb, every text field is hidden and emptied so a recycled header shows
            // nothing stale.
            if (climb != null) {
                nameTextView.visibility = View.VISIBLE
                headerFormatHelper(getString(R.string.Name), climb.name, nameTextView)
                setterTextView.visibility = View.VISIBLE
                headerFormatHelper(getString(R.string.Setter), climb.setterUsername, setterTextView)
                // First-ascent and ascent-count lines need climbStat. When it is null, they are
                // hidden even though the climb is known.
                viewModel.climbStat?.let { stat ->
                    firstAscentTextView.visibility = View.VISIBLE
                    headerFormatHelper(getString(R.string.First_Ascent),
                        "${stat.faUsername}, ${stat.faOn}", firstAscentTextView)
                    ascentsTextView.visibility = View.VISIBLE
                    headerFormatHelper(getString(R.string.Ascents),
                        "${stat.ascensionistCount}", ascentsTextView)
                } ?: run {
                    firstAscentTextView.visibility = View.GONE
                    firstAscentTextView.text = ""
                    ascentsTextView.visibility = View.GONE
                    ascentsTextView.text = ""
                }
                // A blank description, including whitespace only, hides the line rather than
                // showing an empty label.
                if (climb.description.isNotBlank()) {
                    descriptionTextView.visibility = View.VISIBLE
                    headerFormatHelper(getString(R.string.Description), climb.description, descriptionTextView)
                } else {
                    descriptionTextView.visibility = View.GONE
                    descriptionTextView.text = ""
                }
            } else {
                nameTextView.visibility = View.GONE
                nameTextView.text = ""
                setterTextView.visibility = View.GONE
                setterTextView.text = ""
                firstAscentTextView.visibility = View.GONE
                firstAscentTextView.text = ""
                ascentsTextView.visibility = View.GONE
                ascentsTextView.text = ""
                descriptionTextView.visibility = View.GONE
                descriptionTextView.text = ""
            }

            val climbInfo = viewModel.climbInfo
            // The chart needs both the climb, for isRoute, and climbInfo, for the bars. If either
            // is missing, the chart is hidden.
            if (climb != null && climbInfo != null) {
                setDifficultyChartData(
                        difficultyChart, climbInfo.difficultyBars, climb.isRoute(), this@ClimbInfoActivity)
                difficultyChart.visibility = View.VISIBLE
            } else {
                difficultyChart.visibility = View.GONE
            }

            // Only LOADING shows the spinner. This covers a null value before the first state too.
            spinner.visibility = when (viewModel.state.value) {
                ClimbInfoViewModel.State.LOADING -> View.VISIBLE
                else -> View.GONE
            }
        }
    }

    private inner class ClimbInfoAscentHolder(view: View): RecyclerView.ViewHolder(view) {
        /**
         * Views are looked up once per holder and reused as RecyclerView recycles rows.
         */
        private val checkmarkImageView: ImageView = itemView.findViewById(R.id.checkmark)
        private val usernameTextView: TextView = itemView.findViewById(R.id.username)
        private val dateTextView: TextView = itemView.findViewById(R.id.date)
        private val difficultyTextView: TextView = itemView.findViewById(R.id.difficulty)
        private val benchmarkImageView: ImageView = itemView.findViewById(R.id.benchmark)
        private val firstStarImageView: ImageView = itemView.findViewById(R.id.first_star)
        private val secondStarImageView: ImageView = itemView.findViewById(R.id.second_star)
        private val thirdStarImageView: ImageView = itemView.findViewById(R.id.third_star)
        private val attemptTextView: TextView = itemView.findViewById(R.id.attempt)
        private val commentTextView: TextView = itemView.findViewById(R.id.comment)

        init {
            // The tint is set once here. Bind only swaps the empty or filled star drawables.
            firstStarImageView.setColorFilter(yellow)
            secondStarImageView.setColorFilter(yellow)
            thirdStarImageView.setColorFilter(yellow)
        }

        fun bindAscent(ascent: ClimbInfoAscent) {
            checkmarkImageView.setImageResource( when (ascent.isMirror) {
                false -> R.drawable.ic_checkmark
                true -> R.drawable.ic_checkmark_mirror
            } )
            usernameTextView.text = ascent.username
            // The climb is looked up through AllServices by UUID on each bind. If it is not found,
            // isRoute falls back to false and the boulder grade name is shown.
            dateTextView.text = ascent.getClimbedOn()

            val diff = AllServices.readDifficultyGrade(ascent.difficulty)
            difficultyTextView.text = if (diff != null) {
                val climb = AllServices.readClimb(viewModel.climbUUID)
                val isRoute = climb?.isRoute() ?: false
                when (isRoute) {
                    true -> diff.routeName
                    false -> diff.boulderName
                }
            } else {
                ""
            }

            benchmarkImageView.visibility = if (ascent.isBenchmark) View.VISIBLE else View.GONE
            // Visibility is reset on every bind because clearAscent may have hidden these views in
            // a recycled holder. Each star fills when quality reaches its rank. For example,
            // quality 2 fills the first and second stars and leaves the third empty.
            firstStarImageView.visibility = View.VISIBLE
            firstStarImageView.setImageResource( when (ascent.quality >= 1) {
                false -> R.drawable.ic_star_empty
                true -> R.drawable.ic_star_filled
            } )
            secondStarImageView.visibility = View.VISIBLE
            secondStarImageView.setImageResource( when (ascent.quality >= 2) {
                false -> R.drawable.ic_star_empty
                true -> R.drawable.ic_star_filled
            } )
            thirdStarImageView.visibility = View.VISIBLE
            thirdStarImageView.setImageResource( when (ascent.quality >= 3) {
                false -> R.drawable.ic_star_empty
                true -> R.drawable.ic_star_filled
            } )
            val attempt = AllServices.readAttempt(ascent.attemptId)
            // An attempt with id 1 is shown as "Flash" with a lightning sign instead of its stored
            // name. An unknown attempt id shows empty text.
            attemptTextView.text = attempt?.let { if (it.id == 1) "Flash\u26A1" else it.name } ?: ""

            // Only an exact empty string counts as no comment here, unlike the header's isNotBlank
            // check. A comment of spaces is therefore shown.
            if (ascent.comment != "") {
                commentTextView.text = ascent.comment
                commentTextView.visibility = View.VISIBLE
            } else {
                clearComment()
            }
        }

        fun clearAscent() {
            // A transparent colour resource blanks the checkmark without changing the view's size.
            checkmarkImageView.setImageResource(android.R.color.transparent)
            usernameTextView.text = ""
            dateTextView.text = ""
            difficultyTextView.text = ""
            benchmarkImageView.visibility = View.GONE
            firstStarImageView.visibility = View.GONE
            secondStarImageView.visibility = View.GONE
            thirdStarImageView.visibility = View.GONE
            attemptTextView.text = ""
            clearComment()
        }

        private fun clearComment() {
            commentTextView.text = ""
            commentTextView.visibility = View.GONE
        }
    }

    companion object {
        /**
         * The target is set by package and class name, so no Context is needed to build the
         * intent. The extras are read back by climbUUID and angle below.
         */
        fun startIntent(climbUUID: String, angle: Int): Intent {
            return Intent().apply {
                setClassName("com.galvira.kilterboard", ClimbInfoActivity::class.java.canonicalName.toString())
                putExtra(EXTRA_CLIMB_UUID, climbUUID)
                putExtra(EXTRA_ANGLE, angle)
            }
        }

        private fun climbUUID(intent: Intent): String {
            // A String extra is Serializable, so getSerializableExtra returns it. A missing or
            // non-String value becomes null and throws here.
            return intent.getSerializableExtra(EXTRA_CLIMB_UUID) as? String ?: throw NullPointerException(
                    "<ClimbInfoActivity> No climb UUID in intent extras.")
        }

        private fun angle(intent: Intent): Int {
            // The Int put by startIntent comes back boxed. Any other type or absence throws.
            return intent.getSerializableExtra(EXTRA_ANGLE) as? Int ?: throw NullPointerException(
                    "<ClimbInfoActivity> No angle in intent extras.")
        }
    }
}

/**
 * View-type ids shared by getItemViewType and onCreateViewHolder. Any distinct values work.
 */
private const val HOLDER_HEADER = 1
private const val HOLDER_ASCENT = 2
/**
 * Intent extra keys. startIntent and the readers must use the same strings.
 */
private const val EXTRA_CLIMB_UUID = "com.galvira.kilterboard.climbUUID"
private const val EXTRA_ANGLE = "com.galvira.kilterboard.angle"

/**
 * Builds "label: value" with only the label and colon in bold. For "Name" and "Arete", the text is
 * "Name: Arete" and the bold span covers characters 0 to 6. SPAN_EXCLUSIVE_EXCLUSIVE keeps later
 * insertions at the span's edges unbolded.
 */
private fun headerFormatHelper(first: String, second: String, field: TextView) {
    val firstTextWithColon = "$first: "
    val spannableStringBuilder = SpannableStringBuilder(firstTextWithColon + second)
    spannableStringBuilder.setSpan(StyleSpan(Typeface.BOLD), 0, firstTextWithColon.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    field.setText(spannableStringBuilder)
}
