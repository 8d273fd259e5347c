/*
 * Shows one user's beta video links in a three-column grid, with the user's name and verified
 * badge in the toolbar. The UserBetaViewModel is built lazily from the fragment arguments.
 * onViewCreated observes its state and then calls load, and onStateChanged toggles the spinner,
 * refreshes the adapter on LOADED, or shows an alert on UNAUTHORIZED or FAILED. Tapping a
 * thumbnail opens the link in another app, while tapping a climb name navigates to that climb.
 */
package com.galvira.auroraboard.controller

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galvira.auroraboard.R
import com.galvira.auroraboard.model.BetaLink
import com.galvira.auroraboard.service.AllServices
import com.galvira.auroraboard.view.applyStatusBarInset

/**
 * The adapter's only view type; any other value makes onCreateViewHolder throw.
 */
private const val HOLDER_BETA_LINK = 1

class UserBetaLinksFragment : Fragment(), OnClimbBetaLinkListener {
    /**
     * Created on first access, which happens in onCreateView. The arguments must hold userID,
     * username and isVerified, or the !! or one of the casts throws. The provider hands back the
     * same model for this fragment while it is retained, so the arguments are read into it only
     * once.
     */
    private val viewModel: UserBetaViewModel by lazy {
        val userID = arguments!!.getSerializable("userID") as Int
        val username = arguments!!.getSerializable("username") as String
        val isVerified = arguments!!.getSerializable("isVerified") as Boolean
        val factory = UserBetaViewModel.Factory(userID, username, isVerified)
        ViewModelProvider(this, factory).get(UserBetaViewModel::class.java)
    }
    private val adapter = Adapter()
    /**
     * Nullable because the spinner exists only after onCreateView has inflated the layout.
     */
    private var spinner: ProgressBar? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_user_beta_links, container, false)
        val toolbar = view.findViewById<Toolbar>(R.id.toolbar)
        toolbar.applyStatusBarInset()
        (activity as? AppCompatActivity)?.setSupportActionBar(toolbar)
        (activity as? AppCompatActivity)?.supportActionBar?.setDisplayHomeAsUpEnabled(true)
        val title = toolbar.findViewById<TextView>(R.id.title)
        title.text = getString(R.string.Beta_Videos)
        val username = viewModel.username
        // A null or blank name hides the whole username row, badge included; otherwise the name is
        // shown trimmed, so "  climber " is shown as "climber".
        if (username != null && !username.isBlank()) {
            val usernameView = toolbar.findViewById<TextView>(R.id.username)
            usernameView.text = username.trim()
            val verified = toolbar.findViewById<View>(R.id.verified)
            verified.visibility = if (viewModel.isVerified) View.VISIBLE else View.GONE
            toolbar.findViewById<View>(R.id.username_wrapper).visibility = View.VISIBLE
        } else {
            toolbar.findViewById<View>(R.id.username_wrapper).visibility = View.GONE
        }
        spinner = view.findViewById(R.id.spinner)
        val numberOfItems = 3
        val recyclerView = view.findViewById<RecyclerView>(R.id.recycler_view)
        recyclerView.layoutManager = GridLayoutManager(requireContext(), numberOfItems)
        recyclerView.adapter = adapter
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Observation is tied to the view's lifecycle and starts before load, so every state that
        // load produces reaches onStateChanged while this view exists.
        viewModel.state.observe(viewLifecycleOwner) { this.onStateChanged(it) }
        viewModel.load()
    }

    private fun onStateChanged(state: UserBetaViewModel.State) {
        // The spinner shows only while the model's current state is LOADING and is hidden for
        // every other state.
        val loading = viewModel.state.value == UserBetaViewModel.State.LOADING
        spinner?.visibility = if (loading) View.VISIBLE else View.GONE
        when (state) {
            UserBetaViewModel.State.INITIAL, UserBetaViewModel.State.LOADING -> {}
            UserBetaViewModel.State.LOADED -> {
                // The whole grid is rebound, since the adapter reads viewModel.beta on each call
                // and has no per-item change information.
                adapter.notifyDataSetChanged()
            }

            UserBetaViewModel.State.UNAUTHORIZED, UserBetaViewModel.State.FAILED -> alert(R.string.could_not_load_data)
        }
    }

    private fun alert(message: Int) {
        AlertDialog.Builder(requireContext())
            .setTitle(getString(R.string.Alert))
            .setMessage(getString(message))
            .setPositiveButton(R.string.Close, null)
            .show()
    }

    override fun onThumbnailClicked(betaLink: BetaLink) {
        // The link is handed to whichever app handles ACTION_VIEW for its URI.
        val uri = Uri.parse(betaLink.link)
        val intent = Intent(Intent.ACTION_VIEW, uri)
        startActivity(intent)
    }

    fun onClimbClicked(betaLink: BetaLink) {
        // The climb is identified only by its UUID, which is passed through the generated args
        // bundle.
        val args = SimpleClimbFragmentArgs(betaLink.climbUUID)
        findNavController().navigate(R.id.user_beta_links_climb_action, args.toBundle())
    }

    internal inner class BetaLinkViewHolder(itemView: View) :
        ClimbBetaLinkViewHolder(itemView) {
        private val label: TextView = itemView.findViewById(R.id.climb_name)
        private var betaLink: BetaLink? = null

        init {
            // Tapping the climb name opens the climb.
            label.setOnClickListener { betaLink?.let { onClimbClicked(it) } }
        }

        /**
         * Stores the link for the name-click listener, lets the base holder bind the link with
         * this fragment as its listener, and shows the climb's name, or an empty label when
         * readClimbName returns null.
         */
        fun bind(betaLink: BetaLink) {
            this.betaLink = betaLink
            setBetaLink(betaLink, this@UserBetaLinksFragment)
            val climbName = AllServices.readClimbName(betaLink.climbUUID)
            label.text = climbName ?: ""
        }
    }

    private inner class Adapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount(): Int {
            val beta = viewModel.beta
            // When no beta has loaded there are zero rows, so the grid stays empty until LOADED.
            return beta?.links?.size ?: 0
        }

        override fun getItemViewType(position: Int): Int {
            return HOLDER_BETA_LINK // Only one type of view holder.
        }

        override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            // getItemViewType returns only HOLDER_BETA_LINK, so the else branch throws only if the
            // two stop matching.
            return when (viewType) {
                HOLDER_BETA_LINK -> {
                    val inflater = LayoutInflater.from(viewGroup.context)
                    val view = inflater.inflate(R.layout.user_beta_link, viewGroup, false)
                    BetaLinkViewHolder(view)
                }

                else -> throw RuntimeException(
                    "<AuroraBoard><UserBetaLinksFragment><UserBetaLinksAdapter><onCreateViewHolder> There is no type that matches the type " +
                            viewType + "."
                )
            }
        }

        override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
            when (viewHolder) {
                is BetaLinkViewHolder -> {
                    val beta = viewModel.beta
                    // An out-of-range position or a missing beta skips binding and leaves the
                    // holder showing what it held before.
                    if (beta != null && position >= 0 && position < beta.links.size) {
                        viewHolder.bind(beta.links[position])
                    }
                }

                else -> throw RuntimeException(
                    "<AuroraBoard><UserBetaLinksFragment><UserBetaLinksAdapter><onBindViewHolder> Holder of unknown type or holder event type mismatch for position " +
                            position + "."
                )
            }
        }
    }
}
