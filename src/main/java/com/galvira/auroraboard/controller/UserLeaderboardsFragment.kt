/*
 * Shows one user's standing on each leaderboard: a header with the trimmed username, a verified
 * mark and bold column titles, then one row per score. Everything shown comes from the fragment's
 * arguments: a JSON array string under "scores" plus "userID", "username" and "isVerified". The
 * lazy view model parses these on first access, which happens in onCreateView when the username is
 * read. The adaptor reads viewModel.scores for its count and rows. The options menu adds an
 * always-visible info action that calls segueToLeaderboardsInfo.
 */
package com.galvira.auroraboard.controller

import android.graphics.Typeface
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galvira.auroraboard.R
import com.galvira.auroraboard.model.LeaderboardScore
import com.galvira.auroraboard.model.leaderboardScoreFromJSONData
import com.galvira.auroraboard.view.applyStatusBarInset
import org.json.JSONArray

/**
 * getItemViewType returns this for every position, so onCreateViewHolder only ever takes its first
 * branch.
 */
private const val HOLDER_LEADERBOARD_SCORE = 0

/**
 * Item ID given to the info action in onCreateOptionsMenu; onOptionsItemSelected matches on it.
 */
private const val MENU_INFO = 1

class UserLeaderboardsFragment: Fragment() {

    /**
     * ViewModelProvider hands back the instance already stored for this fragment if there is one,
     * so the factory's values are only used when none exists yet.
     */
    private val viewModel: UserLeaderboardsViewModel by lazy {
        val arguments = this.arguments as Bundle
        // A missing "scores" key throws at the !!, and text that is not a JSON array makes
        // JSONArray throw.
        val scoreDatas = JSONArray(arguments.getString("scores")!!)
        val scores = buildList<LeaderboardScore> {
            for (index in 0 until scoreDatas.length()) {
                val scoreData = scoreDatas.getJSONObject(index)
                // Entries the parser returns null for are dropped, so five entries with one
                // unparsable give four rows, and row positions no longer match JSON indices.
                val score = leaderboardScoreFromJSONData(scoreData) ?: continue
                add(score)
            }
        }

        // Each cast throws if its key is missing or holds another type.
        val userID = arguments.getSerializable("userID") as Int
        val username = arguments.getSerializable("username") as String
        val isVerified = arguments.getSerializable("isVerified") as Boolean
        val factory = UserLeaderboardsViewModel.Factory(userID, username, isVerified, scores)
        ViewModelProvider(this, factory)[UserLeaderboardsViewModel::class.java]
    }

    /**
     * Built with the fragment, but it reads viewModel only when the RecyclerView asks for a count
     * or a row, which is after onCreateView.
     */
    private val adaptor: UserLeaderboardsAdaptor = UserLeaderboardsAdaptor()
    private lateinit var recyclerView: RecyclerView
    private lateinit var layoutManager: LinearLayoutManager

    override fun onCreate(savedInstanceState: Bundle?) {
        Log.d("<AuroraBoard>", "<UserLeaderboardsFragment><onCreate> BEGIN")
        super.onCreate(savedInstanceState)
        // Without this, onCreateOptionsMenu is not called and the info action never appears.
        setHasOptionsMenu(true)
        Log.d("<AuroraBoard>", "<UserLeaderboardsFragment><onCreate> END")
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        val menuItem = menu.add(Menu.NONE, MENU_INFO, Menu.NONE, R.string.Info)
        menuItem.setIcon(R.drawable.ic_info_outline_white)
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == MENU_INFO) {
            onInfoClicked()
            // Returning true consumes the event; every other item, such as the up button, goes to
            // the default handling.
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    fun onInfoClicked() {
        segueToLeaderboardsInfo(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        Log.d("<AuroraBoard>", "<UserLeaderboardsFragment><onCreateView> BEGIN")
        val view = inflater.inflate(R.layout.fragment_user_leaderboards, container, false)

        val toolbar = view.findViewById<Toolbar>(R.id.toolbar)
        toolbar.applyStatusBarInset()
        val activity = activity
        // Only an AppCompatActivity host gets this toolbar as its action bar; with any other host
        // actionBar below is null and no up arrow is shown.
        if (activity is AppCompatActivity) {
            activity.setSupportActionBar(toolbar)
        }
        val actionBar = (activity as? AppCompatActivity)?.supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)

        view.findViewById<TextView>(R.id.title).text = requireContext().getString(R.string.Leaderboards)

        view.findViewById<TextView>(R.id.username).text = viewModel.username.trim()
        view.findViewById<View>(R.id.verified).visibility =
            if (viewModel.isVerified) { View.VISIBLE } else { View.GONE }

        // These IDs match the row layout's columns, so filling them with bold titles lines the
        // header up with the rows below.
        view.findViewById<TextView>(R.id.leaderboard_name).apply {
            text = requireContext().getString(R.string.Leaderboard)
            setTypeface(null, Typeface.BOLD)
        }
        view.findViewById<TextView>(R.id.rank).apply {
            text = requireContext().getString(R.string.Rank)
            setTypeface(null, Typeface.BOLD)
        }
        view.findViewById<TextView>(R.id.total_score).apply {
            text = requireContext().getString(R.string.Total_Score)
            setTypeface(null, Typeface.BOLD)
        }
        view.findViewById<TextView>(R.id.ascent_count).apply {
            text = requireContext().getString(R.string.Ascent_Count)
            setTypeface(null, Typeface.BOLD)
        }

        recyclerView = view.findViewById(R.id.recycler_view)
        recyclerView.setHasFixedSize(false)
        layoutManager = LinearLayoutManager(requireContext())
        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = adaptor

        Log.d("<AuroraBoard>", "<UserLeaderboardsFragment><onCreateView> END")
        return view
    }

    override fun onResume() {
        Log.d("<AuroraBoard>", "<UserLeaderboardsFragment><onResume> BEGIN")
        super.onResume()

        // The view model's list is fixed when it is built, so this redraws the same rows on every
        // resume.
        update()

        Log.d("<AuroraBoard>", "<UserLeaderboardsFragment><onResume> END")
    }

    private fun update() {
        Log.d("<AuroraBoard>", "<UserLeaderboardsFragment><update> BEGIN")
        adaptor.notifyDataSetChanged()
        Log.d("<AuroraBoard>", "<UserLeaderboardsFragment><update> END")
    }


    //
    // HOLDER
    //
    // The view holder which displays a leaderboard score.
    //
    private inner class UserLeaderboardScoreHolder(itemView: View): RecyclerView.ViewHolder(itemView) {

        private var leaderboardScore: LeaderboardScore? = null

        private val leaderboardName: TextView = itemView.findViewById(R.id.leaderboard_name)
        private val rank: TextView = itemView.findViewById(R.id.rank)
        private val totalScore: TextView = itemView.findViewById(R.id.total_score)
        private val ascentCount: TextView = itemView.findViewById(R.id.ascent_count)

        fun bindLeaderboardScore(leaderboardScore: LeaderboardScore) {
            this.leaderboardScore = leaderboardScore
            // A name such as "A, B" is shown on two lines, "A" then "B".
            leaderboardName.text = leaderboardScore.leaderboardName.replace(", ", "\n")
            rank.text = leaderboardScore.rank.toString()
            totalScore.text = leaderboardScore.totalScore.toString()
            ascentCount.text = leaderboardScore.ascentCount.toString()
        }

    }

    //
    // ADAPTOR
    //
    // Holders are managed by the adaptor.
    //
    private inner class UserLeaderboardsAdaptor: RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        /**
         * Counts only the scores that parsed, not the entries in the original JSON array.
         */
        override fun getItemCount(): Int {
            return viewModel.scores.count()
        }

        override fun getItemViewType(position: Int): Int {
            return HOLDER_LEADERBOARD_SCORE
        }

        override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return when (viewType) {
                HOLDER_LEADERBOARD_SCORE -> {
                    val inflater = LayoutInflater.from(viewGroup.context)
                    val itemView = inflater.inflate(R.layout.user_leaderboard_score, viewGroup, false)
                    UserLeaderboardScoreHolder(itemView)
                }
                else -> throw RuntimeException("UserLeaderboardsAdaptor: onCreateViewHolder: There is no type that matches the type $viewType.")
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            when (holder) {
                is UserLeaderboardScoreHolder -> holder.bindLeaderboardScore(viewModel.scores[position])
                else -> throw RuntimeException("UserLeaderboardsAdaptor: onBindViewHolder: Holder of unknown type or holder logbook entry type mismatch.")
            }
        }

    }

}
