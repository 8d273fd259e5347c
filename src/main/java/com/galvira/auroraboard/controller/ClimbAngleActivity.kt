/*
 * Shows the wall angles listed for one climb and, when launched as adjustable, returns the tapped
 * angle to the caller. Callers build the launch intent with startIntent, which stores the climb
 * UUID and the adjustable flag. Both are read back on demand and throw if missing. The adapter
 * asks viewModel.items for the count, view type and bind data, so the lazy list is computed on
 * first use and reused after that. Each row's view type decides whether it is drawn as
 * established, project or draft. Each view holder keeps the angle it was last bound to and passes
 * taps to onAngleClicked.
 */
package com.galvira.auroraboard.controller

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galvira.auroraboard.R
import com.galvira.auroraboard.model.ClimbStat
import com.galvira.auroraboard.model.ClimbSummary
import com.galvira.auroraboard.service.AllServices

/**
 * These keys are written in startIntent and read back by climbUUID and isAdjustable, so both sides
 * must use the same constants.
 */
private const val EXTRA_CLIMB_UUID = "com.galvira.kilterboard.climbUUID"
private const val EXTRA_IS_ADJUSTABLE = "com.galvira.kilterboard.isAdjustable"
/**
 * View type codes returned by getItemViewType and matched again in onCreateViewHolder; each value
 * must stay distinct.
 */
private const val HOLDER_ANGLE_ESTABLISHED = 1
private const val HOLDER_ANGLE_PROJECT = 2
private const val HOLDER_ANGLE_DRAFT = 3

class ClimbAngleActivity : AppCompatActivity() {
    /**
     * Lazy because the intent is only usable once the activity is running. The factory passes the
     * UUID into the view model constructor, and ViewModelProvider hands back the same instance
     * across configuration changes.
     */
    private val viewModel: ClimbAngleViewModel by lazy {
        val climbUUID = climbUUID(intent)
        val factory = ClimbAngleViewModel.Factory(climbUUID)
        ViewModelProvider(this, factory).get(ClimbAngleViewModel::class.java)
    }

    /**
     * Lazy because a color lookup needs attached resources, which are not ready when fields
     * initialise; the result tints the stars passed to displayQuality.
     */
    private val yellow: Int by lazy { ContextCompat.getColor(this, R.color.yellowStar) }
    /**
     * Created eagerly, but it only touches viewModel when the RecyclerView asks for counts or
     * rows, which happens after onCreate.
     */
    private val adapter = ClimbAngleAdapter()

    /* -- Lifecycle */

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Uses the pick-an-angle title when adjustable and the read-only title otherwise;
        // isAdjustable throws if the activity was started without startIntent's extras.
        setTitle(if (isAdjustable(intent)) {
            R.string.activity_climb_angle
        } else {
            R.string.activity_angle_info
        })
        // The up arrow's taps arrive in onOptionsItemSelected as android.R.id.home.
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        setContentView(R.layout.recycler_view)

        findViewById<RecyclerView>(R.id.recycler_view).let { recyclerView ->
            recyclerView.layoutManager = LinearLayoutManager(this)
            recyclerView.adapter = adapter
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId) {
            // Returning true marks the event handled so the superclass does not also act on it.
            android.R.id.home -> { onHomeClicked(); return true }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    /* -- Private */

    private fun onHomeClicked() {
        // Finishes without calling setResult, so the caller receives RESULT_CANCELED and no angle.
        finish()
    }

    /** If adjustable, set the angle as return intent and finish the activity; otherwise no-op. */
    private fun onAngleClicked(angle: Int) {
        if (!isAdjustable(intent)) return

        val result = Intent()
        // The angle travels as a string, for example 40 becomes "40", so the receiver must parse
        // it back to a number.
        result.putExtra("value", "$angle")
        setResult(Activity.RESULT_OK, result)
        finish()
    }

    /**
     * Row for an angle that has recorded stats: the first ascent, number of senders, difficulty,
     * benchmark icon and quality stars.
     */
    private inner class CAAngleEstablishedViewHolder(view: View) :
        RecyclerView.ViewHolder(view), View.OnClickListener
    {
        /* -- Stored properties */
        private var angle: Int? = null

        /* -- Views */
        private val name: TextView = view.findViewById<TextView>(R.id.name)
        private val firstAscent: TextView = view.findViewById<TextView>(R.id.first_ascent)
        private val ascentCount: TextView = view.findViewById<TextView>(R.id.ascent_count)
        private val difficulty: TextView = view.findViewById<TextView>(R.id.difficulty)
        private val benchmark: ImageView = view.findViewById<ImageView>(R.id.benchmark)
        private val firstStar: ImageView = view.findViewById<ImageView>(R.id.first_star)
        private val secondStar: ImageView = view.findViewById<ImageView>(R.id.second_star)
        private val thirdStar: ImageView = view.findViewById<ImageView>(R.id.third_star)

        /* -- Initializer */
        init {
            // The whole row is the tap target, not just one child view.
            itemView.setOnClickListener(this)
        }

        /* -- bind */
        fun bind(climbSummary: ClimbSummary, climbStat: ClimbStat, angle: Int) {
            // Stored because holders are recycled; onClick must report the angle of the current
            // binding, not an earlier one.
            this.angle = angle

            name.text = "${angle}°"
            firstAscent.text = "FA: ${climbStat.faUsername}, ${climbStat.faOn}"
            val ascensionistCount = climbStat.ascensionistCount
            // A count of 1 gives "1 person has sent at this angle."; 0 or 3 give "people have".
            ascentCount.text = "$ascensionistCount ${if (ascensionistCount != 1) "people have" else "person has"} sent at this angle."
            // displayAngle is false because the row's name already shows the angle.
            displayDifficulty(
                climbType = climbSummary.type,
                climbStat = climbStat,
                displayAngle = false,
                difficulty = difficulty
            )

            // The benchmark icon shows only when the user's benchmark setting is on and this
            // angle's stat carries a benchmark difficulty.
            val isBenchmark = AllServices.displayBenchmarks(this@ClimbAngleActivity) && climbStat.benchmarkDifficulty != null
            benchmark.visibility = if (isBenchmark) View.VISIBLE else View.GONE

            displayQuality(climbStat, firstStar, secondStar, thirdStar, yellow)
        }

        /* -- View.OnClickLister */
        override fun onClick(v: View) {
            // angle is null until the first bind, so a tap on an unbound row does nothing.
            angle?.let { onAngleClicked(it) }
        }
    }

    /**
     * Row for a listed angle with no stats yet; it shows only the angle label.
     */
    private inner class CAAngleProjectViewHolder(view: View) :
        RecyclerView.ViewHolder(view), View.OnClickListener
    {
        /* -- Stored properties */
        private var angle: Int? = null

        /* -- Views */
        private val label: TextView = itemView.findViewById<TextView>(R.id.name)

        /* -- Initializer */
        init {
            itemView.setOnClickListener(this)
        }

        /* -- bind */
        fun bind(angle: Int) {
            this.angle = angle
            label.text = "${angle}°"
        }

        /* -- View.OnClickLister */
        override fun onClick(v: View) {
            angle?.let { onAngleClicked(it) }
        }
    }

    /**
     * Row used for every angle of a draft climb; it shows only the angle label.
     */
    private inner class CAAngleDraftViewHolder(view: View) :
        RecyclerView.ViewHolder(view), View.OnClickListener
    {
        /* -- Stored properties */
        private var angle: Int? = null

        /* -- Views */
        private val label: TextView = itemView.findViewById<TextView>(R.id.name)

        /* -- Initializer */
        init {
            itemView.setOnClickListener(this)
        }

        /* -- bind */
        fun bind(angle: Int) {
            this.angle = angle
            label.text = "${angle}°"
        }

        /* -- View.OnClickLister */
        override fun onClick(v: View) {
            angle?.let { onAngleClicked(it) }
        }
    }

    private inner class ClimbAngleAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        /* -- Adapter */
        override fun getItemCount(): Int {
            return viewModel.items.size
        }

        override fun getItemViewType(position: Int): Int {
            // Maps the item's class to a view type; any other CAItem subtype throws instead of
            // falling back to a default row.
            val item = viewModel.items[position]
            return when(item) {
                is CAAngleEstablished -> HOLDER_ANGLE_ESTABLISHED
                is CAAngleProject -> HOLDER_ANGLE_PROJECT
                is CAAngleDraft -> HOLDER_ANGLE_DRAFT
                else -> throw RuntimeException("ClimbAngleAdaptor: getItemViewType: Unknown item type for position $position.")
            }
        }

        override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val inflater = LayoutInflater.from(viewGroup.context)
            if (viewType == HOLDER_ANGLE_ESTABLISHED) {
                // attachToRoot is false because RecyclerView attaches the row itself; the parent
                // is passed so the layout params resolve.
                val view = inflater.inflate(R.layout.list_climb_stats_angle_established, viewGroup, false)
                return CAAngleEstablishedViewHolder(view)
            } else if (viewType == HOLDER_ANGLE_PROJECT) {
                val view = inflater.inflate(R.layout.list_climb_stats_angle_project, viewGroup, false)
                return CAAngleProjectViewHolder(view)
            } else if (viewType == HOLDER_ANGLE_DRAFT) {
                val view = inflater.inflate(R.layout.list_climb_stats_angle_draft, viewGroup, false)
                return CAAngleDraftViewHolder(view)
            }

            throw RuntimeException("ClimbAngleAdaptor: onCreateViewHolder: Unknown view type $viewType.")
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // If the holder and item types ever disagree, the safe casts leave the row unbound
            // rather than crashing.
            val item = viewModel.items[position]
            if (holder is CAAngleEstablishedViewHolder) {
                val established = item as? CAAngleEstablished
                if (established != null) holder.bind(established.climbSummary, established.climbStat, established.angle)
            } else if (holder is CAAngleProjectViewHolder) {
                val project = item as? CAAngleProject
                if (project != null) holder.bind(project.angle)
            } else if (holder is CAAngleDraftViewHolder) {
                val draft = item as? CAAngleDraft
                if (draft != null) holder.bind(draft.angle)
            } else {
                throw RuntimeException("ClimbAngleAdaptor: onBindViewHolder: Unknown type of holder.")
            }
        }
    }

    companion object {
        fun startIntent(climbUUID: String, isAdjustable: Boolean): Intent {
            val intent = Intent()
            // Sets the target component by package and class name, so the intent is explicit
            // rather than resolved through intent filters.
            intent.setClassName(
                "com.galvira.kilterboard",
                ClimbAngleActivity::class.java.canonicalName.toString()
            )

            intent.putExtra(EXTRA_CLIMB_UUID, climbUUID)
            intent.putExtra(EXTRA_IS_ADJUSTABLE, isAdjustable)

            return intent
        }

        private fun climbUUID(intent: Intent): String {
            // A missing extra, or one that is not a String, throws with a message naming the
            // absent UUID.
            return intent.getSerializableExtra(EXTRA_CLIMB_UUID) as? String ?:
            throw NullPointerException("<ClimbAngleActivity> No climb UUID in intent extras.")
        }

        private fun isAdjustable(intent: Intent): Boolean {
            // The flag must be present as a Boolean; a missing extra throws rather than defaulting
            // to false.
            return intent.getSerializableExtra(EXTRA_IS_ADJUSTABLE) as? Boolean ?:
            throw NullPointerException("<ClimbAngleActivity> No is adjustable in intent extras.")
        }
    }
}
