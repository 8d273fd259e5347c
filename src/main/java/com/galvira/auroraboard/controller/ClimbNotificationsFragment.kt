/*
 * Shows a paged list of a climb's feed events, climbs and ascents, with a footer row that reflects
 * loading progress. The fragment reads the climb UUID from its arguments and builds the view model
 * from it lazily. It calls load once when the view is created, and again each time the list comes
 * to rest at its bottom. Every change of the view model's state goes through update, which redraws
 * either the whole list or just the footer, and shows an alert on failure. The inner adapter reads
 * the view model's events directly, so its positions are that list plus one trailing footer row.
 */
package com.galvira.auroraboard.controller

import android.app.AlertDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galvira.auroraboard.R
import com.galvira.auroraboard.model.ExploreClimbResult
import com.galvira.auroraboard.model.FeedAscent

/**
 * Argument key that newInstance writes and the view model builder reads back; both sides must use
 * this same key.
 */
private const val EXTRA_CLIMB_UUID = "com.galvira.kilterboard.climbUUID"

/**
 * Adapter view types: the trailing footer row, and one row type for each of the two event kinds.
 */
private const val HOLDER_FOOTER = 0
private const val HOLDER_CLIMB = 1
private const val HOLDER_ASCENT = 2

class ClimbNotificationsFragment : Fragment() {
    /**
     * First touched once the view exists, so requireArguments succeeds only when the fragment was
     * given arguments, as newInstance does. A missing UUID throws instead of loading for no climb.
     * ViewModelProvider returns the existing instance for this fragment if there is one, so the
     * factory runs only when none exists.
     */
    private val viewModel: ClimbNotificationsViewModel by lazy {
        val climbUUID = requireArguments().getString(EXTRA_CLIMB_UUID)
            ?: throw IllegalArgumentException("<ClimbNotificationsFragment> Missing climbUUID")
        val factory = ClimbNotificationsViewModel.Factory(climbUUID)
        ViewModelProvider(this, factory).get(ClimbNotificationsViewModel::class.java)
    }

    /**
     * Holds no data of its own; it reads the view model's events and state on every call.
     */
    private val adapter = ClimbNotificationsAdapter()

    companion object {
        fun newInstance(climbUUID: String): Fragment {
            val fragment = ClimbNotificationsFragment()
            val args = Bundle()
            args.putString(EXTRA_CLIMB_UUID, climbUUID)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val v = inflater.inflate(R.layout.fragment_climb_notifications, container, false)
        val recyclerView = v.findViewById<RecyclerView>(R.id.scroller)
        recyclerView.layoutManager = LinearLayoutManager(requireContext())
        recyclerView.adapter = adapter
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(rv: RecyclerView, newState: Int) {
                super.onScrollStateChanged(rv, newState)
                // Load the next page once the list has come to rest at the bottom
                if (!rv.canScrollVertically(1) && newState == RecyclerView.SCROLL_STATE_IDLE)
                    viewModel.load()
            }
        })
        return v
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // LiveData delivers the current value on observe, so update runs once for the INITIAL
        // state and then on every change.
        viewModel.state.observe(viewLifecycleOwner) {
            update()
        }
        // Requests the first page; load ignores the call while a request is running or after an
        // empty page has ended paging.
        viewModel.load()
    }

    /**
     * Only LOADED means the event list may have changed, so only then is the whole list redrawn.
     * For LOADING and FAILED, only the last position, the footer, is rebound. For example, with 20
     * events itemCount is 21 and the footer sits at position 20.
     */
    private fun update() {
        val state = viewModel.state.value
        if (state == ClimbNotificationsViewModel.State.LOADED) {
            adapter.notifyDataSetChanged()
        } else {
            adapter.notifyItemChanged(adapter.itemCount - 1)
        }
        // clearError sets the state back to LOADED, which triggers update again and redraws the
        // list. This way the alert appears once per failure.
        if (state == ClimbNotificationsViewModel.State.FAILED) {
            alert(R.string.could_not_load_data)
            viewModel.clearError()
        }
    }

    private fun alert(message: Int) {
        AlertDialog.Builder(this.requireContext())
            .setTitle(getString(R.string.Alert))
            .setMessage(getString(message))
            .setPositiveButton(R.string.Close, null)
            .show()
    }

    /**
     * Positions 0 to events.size - 1 map to events, and position events.size maps to the footer.
     */
    private inner class ClimbNotificationsAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount(): Int {
            return viewModel.events.size + 1
        }

        /**
         * Any event that is neither an ExploreClimbResult nor a FeedAscent throws, so a new event
         * kind needs a view type here and in onCreateViewHolder.
         */
        override fun getItemViewType(position: Int): Int {
            return when {
                position == viewModel.events.size -> HOLDER_FOOTER
                viewModel.events[position] is ExploreClimbResult -> HOLDER_CLIMB
                viewModel.events[position] is FeedAscent -> HOLDER_ASCENT
                else -> throw RuntimeException("<ClimbNotificationsFragment> Unknown event type")
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            return when (viewType) {
                HOLDER_FOOTER -> {
                    val v = inflater.inflate(R.layout.list_climbs_footer, parent, false)
                    FeedFooterViewHolder(v)
                }
                HOLDER_CLIMB -> {
                    val v = inflater.inflate(R.layout.list_item_notification, parent, false)
                    FeedClimbViewHolder(v, null, null)
                }
                HOLDER_ASCENT -> {
                    val v = inflater.inflate(R.layout.list_item_notification_ascent, parent, false)
                    FeedAscentViewHolder(v, null, null)
                }
                else -> throw RuntimeException("<ClimbNotificationsFragment> Unknown viewType")
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (holder is FeedFooterViewHolder) {
                // The footer shows its busy form only while the state is LOADING.
                holder.bind(viewModel.state.value == ClimbNotificationsViewModel.State.LOADING)
                return
            }
            val event = viewModel.events[position]
            when (holder) {
                is FeedClimbViewHolder -> {
                    // The type checks guard against a holder and event of different kinds; on a
                    // mismatch the row is left as it was.
                    if (event is ExploreClimbResult) holder.bind(event)
                }
                is FeedAscentViewHolder -> {
                    if (event is FeedAscent) holder.bind(event)
                }
            }
        }
    }
}
