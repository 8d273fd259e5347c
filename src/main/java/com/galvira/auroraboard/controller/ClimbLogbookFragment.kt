/*
 * Shows a climb's logbook as a scrolling list of climb, ascent and bid events with a footer row,
 * and loads more as the user reaches the bottom. The fragment holds only the climb UUID and passes
 * it to a fragment-scoped view model, which owns the events and the load state. The adapter reads
 * those events directly, and an observer on the state redraws the whole list or just the footer.
 */
package com.galvira.auroraboard.controller

import android.app.AlertDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galvira.auroraboard.R
import com.galvira.auroraboard.model.ExploreClimbResult
import com.galvira.auroraboard.model.FeedAscent
import com.galvira.auroraboard.model.FeedBid

/**
 * Argument key for the climb UUID; newInstance writes it and the view model lookup reads it.
 */
private const val EXTRA_CLIMB_UUID = "com.galvira.kilterboard.climbUUID"

private const val HOLDER_FOOTER = 0
private const val HOLDER_CLIMB = 1
private const val HOLDER_ASCENT = 2
private const val HOLDER_BID = 3

/**
 * Logbook of a climb.
 */
class ClimbLogbookFragment : Fragment() {

    companion object {
        /**
         * Building the fragment any other way leaves out the UUID, so the first view model access
         * throws.
         */
        fun newInstance(climbUUID: String): Fragment {
            val fragment = ClimbLogbookFragment()

            val bundle = Bundle()
            bundle.putString(EXTRA_CLIMB_UUID, climbUUID)

            fragment.arguments = bundle
            return fragment
        }
    }

    /**
     * Scoped to this fragment through ViewModelProvider, so the same instance and its loaded
     * events are returned for as long as the fragment's ViewModelStore lives.
     */
    private val viewModel: ClimbLogbookViewModel by lazy {
        val climbUUID = requireArguments().getString(EXTRA_CLIMB_UUID)
            ?: throw IllegalArgumentException("<ClimbLogbookFragment> Missing climbUUID")
        val factory = ClimbLogbookViewModel.Factory(climbUUID)
        ViewModelProvider(this, factory).get(ClimbLogbookViewModel::class.java)
    }

    private inner class ClimbLogbookAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount(): Int {
            // There is one row per event plus the footer, so with no events the list still has one
            // row.
            return viewModel.events.count() + 1
        }

        override fun getItemViewType(position: Int): Int {
            // The footer comes just after the events: with 3 events, positions 0 to 2 are events
            // and 3 is the footer.
            if (position == viewModel.events.count()) {
                return HOLDER_FOOTER
            }
            val event = viewModel.events[position]
            if (event is ExploreClimbResult) {
                return HOLDER_CLIMB
            } else if (event is FeedAscent) {
                return HOLDER_ASCENT
            } else if (event is FeedBid) {
                return HOLDER_BID
            } else {
                // Any other FeedEvent subtype has no row layout, so it throws.
                throw RuntimeException("<ClimbLogbookFragment> Unknown event type")
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val layoutInflater = LayoutInflater.from(parent.context)

            when (viewType) {
                HOLDER_FOOTER -> {
                    val view = layoutInflater.inflate(R.layout.list_climbs_footer, parent, false)
                    return FeedFooterViewHolder(view)
                }
                HOLDER_CLIMB -> {
                    val view = layoutInflater.inflate(R.layout.list_item_notification, parent, false)
                    return FeedClimbViewHolder(view, null, null)
                }
                HOLDER_ASCENT -> {
                    val view = layoutInflater.inflate(R.layout.list_item_notification_ascent, parent, false)
                    return FeedAscentViewHolder(view, null, null)
                }
                HOLDER_BID -> {
                    val view = layoutInflater.inflate(R.layout.list_item_notification_bid, parent, false)
                    return FeedBidViewHolder(view, null, null)
                }
                else -> throw RuntimeException("<ClimbLogbookFragment> Unknown viewType")
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // Each holder is matched to its event by class; on a mismatch the holder is left
            // unbound.
            when (holder) {
                is FeedFooterViewHolder -> {
                    holder.bind(viewModel.state.value == ClimbLogbookViewModel.State.LOADING)
                }
                else -> {
                    val event = viewModel.events[position]
                    when (holder) {
                        is FeedClimbViewHolder -> {
                            if (event is ExploreClimbResult) {
                                holder.bind(event)
                            }
                        }
                        is FeedAscentViewHolder -> {
                            if (event is FeedAscent) {
                                holder.bind(event)
                            }
                        }
                        is FeedBidViewHolder -> {
                            if (event is FeedBid) {
                                holder.bind(event)
                            }
                        }
                    }
                }
            }
        }
    }

    private val adapter: ClimbLogbookAdapter = ClimbLogbookAdapter()

    override fun onCreateView(
        layoutInflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = layoutInflater.inflate(R.layout.fragment_climb_notifications, container, false)

        val scroller = view.findViewById<RecyclerView>(R.id.scroller)
        scroller.layoutManager = LinearLayoutManager(requireContext())
        scroller.adapter = adapter

        scroller.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // canScrollVertically(1) is false once the list cannot move further down, so
                // scrolling that comes to rest at the end asks for the next page; the view model
                // ignores this while a load runs or after the last page.
                if (!recyclerView.canScrollVertically(1) && newState == RecyclerView.SCROLL_STATE_IDLE) {
                    viewModel.load()
                }
            }
        })

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Tied to the view lifecycle, so the callback stops with the view and is attached again
        // for each new view.
        viewModel.state.observe(viewLifecycleOwner, object : Observer<ClimbLogbookViewModel.State> {
            override fun onChanged(newState: ClimbLogbookViewModel.State) {
                update()
            }
        })

        // After the view is recreated, this asks for the next page, since the view model keeps its
        // cursor.
        viewModel.load()
    }

    override fun onDestroyView() {
        // The adapter is a fragment field that outlives the view, so it is detached before the
        // view goes away.
        view?.findViewById<RecyclerView>(R.id.scroller)?.adapter = null
        super.onDestroyView()
    }

    private fun update() {
        val state = viewModel.state.value
        // A finished load may have replaced or extended the list, so every row is redrawn; in any
        // other state only the footer is refreshed.
        if (state == ClimbLogbookViewModel.State.LOADED) {
            adapter.notifyDataSetChanged()
        } else {
            adapter.notifyItemChanged(adapter.itemCount - 1)
        }
        if (state == ClimbLogbookViewModel.State.FAILED) {
            // clearError sets LOADED, which triggers the observer and runs update again, so the
            // list is redrawn without a second alert.
            alert(R.string.could_not_load_data)
            viewModel.clearError()
        }
    }

    private fun alert(message: Int) {
        val context = requireContext()

        AlertDialog.Builder(context)
            .setTitle(getString(R.string.Alert))
            .setMessage(getString(message))
            .setPositiveButton(R.string.Close, null)
            .show()
    }
}
