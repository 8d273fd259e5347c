/*
 * Shows the paged scores of one leaderboard. The view model is built from the leaderboardID and
 * leaderboardName arguments; onCreate observes its state and asks it to load, and the list asks
 * for more each time it comes to rest at its bottom. Every state change and every resume runs
 * update, which rebinds all rows and raises a failure dialog while the state is FAILED. The
 * adapter reads viewModel.scores directly and adds one trailing footer row whose spinner shows
 * only while loading.
 */
package com.galvira.auroraboard.controller

import android.content.DialogInterface
import android.graphics.Typeface
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.galvira.auroraboard.R
import com.galvira.auroraboard.model.LeaderboardScore
import com.galvira.auroraboard.view.AvatarView
import com.galvira.auroraboard.view.applyStatusBarInset

/**
 * View type of the trailing footer row, which sits at position scores.size.
 */
private const val HOLDER_FOOTER = 0

private const val HOLDER_LEADERBOARD_SCORE = 1

/**
 * Item ID of the info action, matched in onOptionsItemSelected.
 */
private const val MENU_INFO = 1

class LeaderboardScoresFragment : Fragment() {
    private lateinit var recyclerView: RecyclerView
    /**
     * Built on first access, which happens in onCreate. The !! throws if the fragment has no
     * arguments bundle; a missing leaderboardID reads as 0 and a missing name as an empty string.
     * Because the provider is keyed to this fragment, the same view model is returned across
     * configuration changes.
     */
    private val viewModel: LeaderboardScoresViewModel by lazy {
        val arguments: Bundle? = arguments
        val leaderboardID: Int = arguments!!.getInt("leaderboardID")
        val leaderboardName: String = arguments.getString("leaderboardName") ?: ""
        val factory: LeaderboardScoresViewModel.Factory = LeaderboardScoresViewModel.Factory(leaderboardID, leaderboardName)
        ViewModelProvider(this, factory).get(LeaderboardScoresViewModel::class.java)
    }
    private val adaptor: LeaderboardScoresAdaptor = LeaderboardScoresAdaptor()
    /**
     * The last failure dialog; update checks it so a second dialog is not stacked on a visible
     * one.
     */
    private var failureAlert: AlertDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        Log.d("<AuroraBoard>", "<LeaderboardScoresFragment><onCreate> BEGIN")
        super.onCreate(savedInstanceState)
        // Needed for onCreateOptionsMenu to be called, so the info action appears.
        setHasOptionsMenu(true)
        // This can run update before onCreateView has set recyclerView; update only touches the
        // adapter and the context.
        viewModel.state.observe(this, object : Observer<LeaderboardScoresViewModel.State> {
            override fun onChanged(state: LeaderboardScoresViewModel.State) {
                update()
            }
        })
        // Requests the first page; later pages are requested by the scroll listener.
        viewModel.load()
        Log.d("<AuroraBoard>", "<LeaderboardScoresFragment><onCreate> END")
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        val item: MenuItem = menu.add(Menu.NONE, MENU_INFO, Menu.NONE, R.string.Info)
        item.setIcon(R.drawable.ic_info_outline_white)
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val itemID: Int = item.itemId
        // Only the info action is handled here; every other item goes to the superclass.
        if (MENU_INFO == itemID) {
            onInfoClicked()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    fun onInfoClicked() { segueToLeaderboardsInfo(this) }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        Log.d("<AuroraBoard>", "<LeaderboardScoresFragment><onCreateView> BEGIN")
        val view: View = inflater.inflate(R.layout.fragment_leaderboard_scores, container, false)

        val toolbar: Toolbar = view.findViewById(R.id.toolbar)
        applyStatusBarInset(toolbar)
        (getActivity() as? AppCompatActivity)?.setSupportActionBar(toolbar)
        (getActivity() as? AppCompatActivity)?.getSupportActionBar()?.setDisplayHomeAsUpEnabled(true)

        // The top row acts as a column header. It uses the same view IDs as each score row, with a
        // blank avatar and bold labels for climber, rank, total score and ascent count.
        val avatar: AvatarView = view.findViewById(R.id.avatar)
        avatar.clear()

        val username: TextView = view.findViewById(R.id.username)
        username.setText(requireContext().getString(R.string.Climber))
        username.setTypeface(null, Typeface.BOLD)

        val rank: TextView = view.findViewById(R.id.rank)
        rank.setText(requireContext().getString(R.string.Rank))
        rank.setTypeface(null, Typeface.BOLD)

        val totalScore: TextView = view.findViewById(R.id.total_score)
        totalScore.setText(requireContext().getString(R.string.Total_Score))
        totalScore.setTypeface(null, Typeface.BOLD)

        val ascentCount: TextView = view.findViewById(R.id.ascent_count)
        ascentCount.setText(requireContext().getString(R.string.Ascent_Count))
        ascentCount.setTypeface(null, Typeface.BOLD)

        recyclerView = view.findViewById(R.id.recycler_view)
        recyclerView.setHasFixedSize(false)
        recyclerView.setLayoutManager(LinearLayoutManager(requireContext()))
        recyclerView.setAdapter(adaptor)
        recyclerView.addOnScrollListener(object: RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // Load the next page once the list has come to rest at its end.
                if (false == recyclerView.canScrollVertically(1) && RecyclerView.SCROLL_STATE_IDLE == newState) {
                    viewModel.load()
                }
            }
        })

        Log.d("<AuroraBoard>", "<LeaderboardScoresFragment><onCreateView> END")
        return view
    }

    override fun onResume() {
        Log.d("<AuroraBoard>", "<LeaderboardScoresFragment><onResume> BEGIN")
        super.onResume()
        // Rebinds the list each time the fragment returns to the foreground.
        update()
        Log.d("<AuroraBoard>", "<LeaderboardScoresFragment><onResume> END")
    }

    private fun update() {
        Log.d("<AuroraBoard>", "<LeaderboardScoresFragment><update> BEGIN")
        val state: LeaderboardScoresViewModel.State? = viewModel.state.value
        // This rebinds every row, the footer included, so the spinner matches the current state.
        adaptor.notifyDataSetChanged()
        // The isShowing check holds when no dialog exists yet or the last one was dismissed, so
        // repeated FAILED updates while a dialog is up add no more dialogs.
        if (LeaderboardScoresViewModel.State.FAILED == state && failureAlert?.isShowing != true) {
            val builder: AlertDialog.Builder = AlertDialog.Builder(requireContext())
            val alert: AlertDialog = builder.create()
            failureAlert = alert
            alert.setTitle("Alert")
            alert.setMessage("Could not load data.")
            alert.setButton(AlertDialog.BUTTON_POSITIVE, "OK") { _: DialogInterface, _: Int -> viewModel.clearFailure() }
            alert.show()
        }
        Log.d("<AuroraBoard>", "<LeaderboardScoresFragment><update> END")
    }

    /**
     * Footer row. Its spinner reflects the state at bind time, so it only changes when the adapter
     * rebinds it, as update does.
     */
    private inner class FooterViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        val spinner: ProgressBar = itemView.findViewById(R.id.loading)
        fun bind() {
            if (LeaderboardScoresViewModel.State.LOADING == viewModel.state.value) { spinner.setVisibility(View.VISIBLE) }
            else { spinner.setVisibility(View.GONE) }
        }
    }

    /**
     * One row per score. Its views are looked up once when the holder is created and reused for
     * each score bound to it.
     */
    private inner class LeaderboardScoreHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        private var leaderboardScore: LeaderboardScore? = null
        private val avatar: AvatarView = itemView.findViewById(R.id.avatar)
        private val username: TextView = itemView.findViewById(R.id.username)
        private val rank: TextView = itemView.findViewById(R.id.rank)
        private val totalScore: TextView = itemView.findViewById(R.id.total_score)
        private val ascentCount: TextView = itemView.findViewById(R.id.ascent_count)

        fun bindLeaderboardScore(leaderboardScore: LeaderboardScore) {
            this.leaderboardScore = leaderboardScore

            // Clearing first resets whatever avatar a recycled row showed before this score's
            // image is loaded.
            avatar.clear()
            avatar.load(leaderboardScore.avatarImage)

            username.setText(leaderboardScore.username)

            val rank = leaderboardScore.rank
            // Concatenating with "" turns the value into its text form before setText.
            this.rank.setText("" + rank)

            val totalScore = leaderboardScore.totalScore
            this.totalScore.setText("" + totalScore)

            val ascentCount = leaderboardScore.ascentCount
            this.ascentCount.setText("" + ascentCount)
        }
    }

    private inner class LeaderboardScoresAdaptor: RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        /**
         * One extra row for the footer. With 20 scores the count is 21, and an empty list still
         * shows the footer alone.
         */
        override fun getItemCount(): Int { return viewModel.scores.size + 1 }

        override fun getItemViewType(position: Int): Int {
            // With 20 scores, position 20 is the footer and positions 0 to 19 are scores.
            return if (position == viewModel.scores.size) { HOLDER_FOOTER }
            else { HOLDER_LEADERBOARD_SCORE }
        }

        override fun onCreateViewHolder(viewGroup: android.view.ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            if (HOLDER_FOOTER == viewType) {
                val view: View = LayoutInflater.from(viewGroup.context).inflate(R.layout.list_climbs_footer, viewGroup, false)
                return FooterViewHolder(view)
            } else if (HOLDER_LEADERBOARD_SCORE == viewType) {
                val view: View = LayoutInflater.from(viewGroup.context).inflate(R.layout.leaderboard_score, viewGroup, false)
                return LeaderboardScoreHolder(view)
            } else {
                // Only the two types returned by getItemViewType are expected; any other type
                // throws.
                throw RuntimeException("<AuroraBoard><LeaderboardScoresAdaptor><onCreateViewHolder> There is no type that matches the type " + viewType + ".")
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (holder is FooterViewHolder) {
                holder.bind()
            } else if (holder is LeaderboardScoreHolder) {
                // Score holders are only created for positions below scores.size, so position
                // indexes scores directly.
                val score = viewModel.scores.get(position)
                holder.bindLeaderboardScore(score)
            } else {
                throw RuntimeException("<AuroraBoard><LeaderboardScoresAdaptor><onBindViewHolder> Holder of unknown type or holder logbook entry type mismatch.")
            }
        }
    }
}
