/*
 * Shows, in a swipe-to-refresh list, the followers or followees of the user named in the
 * navigation arguments, and lets each row open a profile or send a follow change. FollowsViewModel
 * owns the list and a load State. The fragment observes that State from onCreate and redraws
 * everything in update, while the adapter and view holders read viewModel.profiles directly by
 * position. onResume starts the first load only while the State is still INITIAL, and
 * pull-to-refresh calls refresh. Each row's button is worked out in bind from the signed-in
 * session and the row's follow states, and a click hands the chosen followee/follower pair and
 * target state to saveFollow.
 */
package com.galvira.auroraboard.controller

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.galvira.auroraboard.R
import com.galvira.auroraboard.model.Follow
import com.galvira.auroraboard.model.Profile
import com.galvira.auroraboard.service.AllServices
import com.galvira.auroraboard.view.AvatarView

/**
 * The only view type FollowsAdapter returns, for every position.
 */
private const val HOLDER_PROFILE = 0

/**
 * The followers or followees of one user. A row opens that user's profile; its button follows,
 * unfollows, or accepts a pending request to follow the signed-in user.
 */
class FollowsFragment : Fragment() {
    /**
     * Built lazily so requireArguments runs only once the fragment has its arguments. The provider
     * keys the model to this fragment, so a recreated fragment gets the same instance and the
     * Factory's arguments matter only on first creation.
     */
    private val viewModel: FollowsViewModel by lazy {
        val args = FollowsFragmentArgs.fromBundle(requireArguments())
        val factory = FollowsViewModel.Factory(args.type, args.userID, args.username, args.isVerified)
        ViewModelProvider(this, factory).get(FollowsViewModel::class.java)
    }

    private val adapter = FollowsAdapter()
    private var swipeRefresh: SwipeRefreshLayout? = null
    private var spinner: ProgressBar? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Observed with the fragment, not its view, as owner, so update can run before
        // onCreateView has set the views. The nullable spinner and swipeRefresh fields make those
        // calls skip the views.
        viewModel.state.observe(this, Observer { update() })
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_follows, container, false)
        val toolbar = view.findViewById<Toolbar>(R.id.toolbar)
        toolbar.title = viewModel.username
        toolbar.subtitle = getString(
            if (viewModel.type == FollowsType.FOLLOWERS) R.string.Followers else R.string.Following
        )
        (activity as? AppCompatActivity)?.setSupportActionBar(toolbar)
        (activity as? AppCompatActivity)?.supportActionBar?.setDisplayHomeAsUpEnabled(true)

        val recyclerView = view.findViewById<RecyclerView>(R.id.recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(requireContext())
        recyclerView.adapter = adapter

        spinner = view.findViewById(R.id.spinner)
        swipeRefresh = view.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh).also {
            it.setOnRefreshListener { viewModel.refresh() }
        }
        return view
    }

    override fun onResume() {
        super.onResume()
        // update runs first so the views match the current State. A load is requested only while
        // nothing has been fetched yet, and the ViewModel also ignores it while a load is in
        // progress.
        update()
        if (viewModel.state.value == FollowsViewModel.State.INITIAL) {
            viewModel.load()
        }
    }

    private fun update() {
        val state = viewModel.state.value
        // Only the first load shows the centre spinner. A pull-to-refresh shows the
        // SwipeRefreshLayout indicator instead, and any other State hides both.
        spinner?.visibility = if (state == FollowsViewModel.State.LOADING) View.VISIBLE else View.GONE
        swipeRefresh?.isRefreshing = state == FollowsViewModel.State.REFRESHING
        // Every State change rebinds all rows, since saveFollow results also arrive as a State
        // change to LOADED.
        adapter.notifyDataSetChanged()

        if (state == FollowsViewModel.State.FAILED) {
            val dialog = AlertDialog.Builder(requireContext()).create()
            dialog.setTitle("Alert")
            dialog.setMessage(getString(R.string.Could_not_load_data))
            dialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK") { _, _ -> }
            dialog.show()
            // Switching to LOADED at once fires the observer again, which re-runs update with a
            // non-FAILED State. This way the dialog is shown once, not again on every later update
            // or onResume.
            viewModel.clearError()
        }
    }

    private fun onProfileClicked(profile: Profile) {
        // Passes the whole Profile as a navigation argument; FollowsFragmentDirections decides
        // whether it travels as Parcelable or Serializable.
        findNavController().navigate(FollowsFragmentDirections.followsUserAction(profile))
    }

    private inner class ProfileViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val avatar: AvatarView = itemView.findViewById(R.id.avatar)
        private val name: TextView = itemView.findViewById(R.id.name)
        private val verified: ImageView = itemView.findViewById(R.id.verified)
        private val description: TextView = itemView.findViewById(R.id.description)
        private val follow: Button = itemView.findViewById(R.id.follow)
        private var profile: Profile? = null
        /**
         * followeeID, followerID and followState hold the request a click on the follow button
         * will send. bind recomputes them for each row because holders are reused across
         * positions.
         */
        private var followeeID = 0
        private var followerID = 0
        private var followState: Follow.State? = null

        init {
            // A click before the first bind has no profile and does nothing.
            itemView.setOnClickListener { profile?.let { onProfileClicked(it) } }
            follow.setOnClickListener {
                // followState is null when bind chose no button, so a click then sends nothing,
                // even if followeeID and followerID keep values from an earlier row.
                followState?.let { viewModel.saveFollow(followeeID, followerID, it) }
            }
        }

        fun bind(profile: Profile) {
            this.profile = profile
            // Holders are reused, so clear is called before loading this row's avatar.
            avatar.clear()
            avatar.load(profile.avatar)
            name.text = profile.username
            // isVerified is nullable; null counts as not verified.
            verified.visibility = if (profile.isVerified == true) View.VISIBLE else View.GONE
            description.text = profile.name ?: ""
            description.visibility = if (profile.name.isNullOrBlank()) View.GONE else View.VISIBLE

            // With no session, or on the signed-in user's own row, textId stays null and the
            // button is hidden.
            val userId = AllServices.readSession()?.userId
            var textId: Int? = null
            followState = null
            if (userId != null && userId != profile.id) {
                // Example: signed in as 7 on user 7's list, row 12 with followerState PENDING gets
                // Accept, and a click sends saveFollow(7, 12, ACCEPTED).
                if (profile.followerState == Follow.State.PENDING && viewModel.userID == userId) {
                    // A pending request to follow the signed-in user, shown on their own followers.
                    textId = R.string.Accept
                    followeeID = userId
                    followerID = profile.id
                    followState = Follow.State.ACCEPTED
                } else when (profile.followeeState) {
                    // Not following yet: the click asks to follow with PENDING, e.g. row 12 for
                    // signed-in 7 sends saveFollow(12, 7, PENDING). The label reads Follow Back
                    // when row 12 already follows 7 with ACCEPTED.
                    Follow.State.NONE, Follow.State.UNFOLLOWED -> {
                        textId = if (profile.followerState == Follow.State.ACCEPTED) R.string.Follow_Back else R.string.Follow
                        followeeID = profile.id
                        followerID = userId
                        followState = Follow.State.PENDING
                    }
                    // Already requested or following: the click unfollows, sending UNFOLLOWED with
                    // the same pair.
                    Follow.State.PENDING, Follow.State.ACCEPTED -> {
                        textId = if (profile.followeeState == Follow.State.PENDING) R.string.Requested else R.string.Following
                        followeeID = profile.id
                        followerID = userId
                        followState = Follow.State.UNFOLLOWED
                    }
                    else -> {}
                }
            }
            // The empty label and GONE together keep a recycled holder from showing the previous
            // row's button.
            follow.text = if (textId != null) getString(textId) else ""
            follow.visibility = if (textId != null) View.VISIBLE else View.GONE
        }
    }

    private inner class FollowsAdapter : RecyclerView.Adapter<ProfileViewHolder>() {
        /**
         * Rows are read straight from viewModel.profiles. The count and contents change only when
         * the ViewModel replaces or edits that list and update calls notifyDataSetChanged.
         */
        override fun getItemCount(): Int = viewModel.profiles.size

        override fun getItemViewType(position: Int): Int = HOLDER_PROFILE

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ProfileViewHolder =
            ProfileViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.follows_profile, parent, false))

        override fun onBindViewHolder(holder: ProfileViewHolder, position: Int) {
            holder.bind(viewModel.profiles[position])
        }
    }
}
