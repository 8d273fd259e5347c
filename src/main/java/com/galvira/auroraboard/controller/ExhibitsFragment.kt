/*
 * Shows a wall's exhibits in a paged RecyclerView whose last row is a footer with a loading
 * spinner. Each state change from ExhibitsViewModel runs update(), which redraws the rows, the
 * empty label, the pull-to-refresh indicator and a failure dialog. Scrolling to the end of the
 * list loads more, and pulling down refreshes. The toolbar's angle item opens SinglePickerFragment
 * with options passed through ViewModelCache, and onActivityResult frees those cache entries,
 * saves the chosen angle and redraws. Tapping a row records its index in the view model and
 * navigates to the detail screen.
 */
package com.galvira.auroraboard.controller

import android.app.Activity.RESULT_OK
import android.content.Intent
import android.os.Bundle
import android.text.format.DateUtils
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
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.galvira.auroraboard.R
import com.galvira.auroraboard.service.AllServices
import com.galvira.auroraboard.service.ViewModelCache
import com.galvira.auroraboard.view.applyStatusBarInset

/**
 * View-type codes from getItemViewType; the footer always sits after every exhibit item.
 */
private val HOLDER_EXHIBIT = 0
private val HOLDER_FOOTER = 1
/**
 * Request code paired with setTargetFragment and matched in onActivityResult.
 */
private val REQUEST_ANGLE = 0

class ExhibitsFragment : Fragment() {
    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var empty: TextView
    /**
     * Reads viewModel on every count and bind, so it depends on onViewCreated having assigned it.
     */
    private val adapter = ExhibitsAdapter()
    private lateinit var viewModel: ExhibitsViewModel
    /**
     * Keys of picker options held in ViewModelCache; onActivityResult clears them whether or not
     * the result is OK.
     */
    private val viewModelKeysToClearOnResult: MutableSet<String> = mutableSetOf()
    /**
     * Resolved once on first use; if no context is attached at that moment the lazy value stays 0.
     */
    private val grey by lazy { context?.let { ContextCompat.getColor(it, R.color.greyStar) } ?: 0 }
    private val yellow by lazy { context?.let { ContextCompat.getColor(it, R.color.yellowStar) } ?: 0 }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this, onCreateOptionsMenu and onPrepareOptionsMenu are not called for this
        // fragment.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                             savedInstanceState: Bundle?): View? {

        val view = inflater.inflate(R.layout.fragment_exhibits, container, false)

        val toolbar: Toolbar = view.findViewById(R.id.toolbar)
        toolbar.applyStatusBarInset()
       (activity as? AppCompatActivity)?.apply {
            setSupportActionBar(toolbar)
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
        }

        empty = view.findViewById(R.id.empty)
        swipeRefresh = view.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh).apply {
            setOnRefreshListener { onRefresh() }
        }

        view.findViewById<RecyclerView>(R.id.recycler_view).apply {
            layoutManager = LinearLayoutManager(requireContext())
            adapter = this@ExhibitsFragment.adapter
            addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    super.onScrollStateChanged(recyclerView, newState)
                    // canScrollVertically(1) is false once the list cannot move further down, so
                    // load runs only when scrolling comes to rest at the bottom.
                    val end = !recyclerView.canScrollVertically(1)
                    if (end && newState == RecyclerView.SCROLL_STATE_IDLE) {
                        viewModel.load()
                    }
                }
            })
        }

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Assigned before observing and loading; the scroll listener, menu and adapter all read
        // this lateinit property.
        viewModel = ExhibitsViewModelDelegate().getValue(this, ::viewModel)

        // The new value is ignored; update() reads the current state itself.
        viewModel.state.observe(viewLifecycleOwner, object : Observer<ExhibitsViewModel.State> {
            override fun onChanged(newValue: ExhibitsViewModel.State) {
                update()
            }
        })

        // Called after the observer is registered so the states this load produces reach update().
        viewModel.load()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.fragment_exhibits, menu)
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)

        val changeAngleItem = menu.findItem(R.id.angle)
        // Runs each time the menu is invalidated; updateMenu after saving an angle brings the new
        // value into the title, e.g. 40 becomes "40°".
        val angle = AllServices.readCurrentAngle(viewModel.wall)
        changeAngleItem.title = "$angle°"
        if (viewModel.wall.isAdjustable) {
            enableMenuItem(changeAngleItem)
        } else {
            disableMenuItem(changeAngleItem)
        }

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.angle -> {
                onChangeAngleClicked()
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

    private fun onChangeAngleClicked() {
        // Each angle becomes an option whose id is the plain number and whose label adds a degree
        // sign, e.g. 25 gives ("25", "25°"); the picker returns the id, which onActivityResult
        // parses with toInt.
        val angles = AllServices.readAngles(viewModel.wall.productId)
        val options = angles.map { SinglePickerOption(it.toString(), "$it°") }

        // The picker gets the options by cache key; the key is kept so the entry is cleared when a
        // result arrives.
        val cachedOptionsKey = ViewModelCache.cacheViewModel(options)
        viewModelKeysToClearOnResult.add(cachedOptionsKey)

        val title = getString(R.string.angle)
        // Passed as a string so the picker can preselect the option with the matching id.
        val value = AllServices.readCurrentAngle(viewModel.wall).toString() // Should never be null.
        val changeAngleDialogFragment =
            SinglePickerFragment.newInstance(
                title,
                cachedOptionsKey,
                value,
                null
            )
        // Routes the picker's result to onActivityResult with REQUEST_ANGLE.
        changeAngleDialogFragment.setTargetFragment(this, REQUEST_ANGLE)

        // The dialog is shown only while the fragment is added.
        val fragmentManager = if(isAdded) parentFragmentManager else null
        fragmentManager?.let { changeAngleDialogFragment.show(it, "SinglePickerFragment") }
    }

    private fun updateMenu() {
        activity?.invalidateOptionsMenu()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        Log.d("<AuroraBoard>", "<ExhibitsFragment><onActivityResult> BEGIN requestCode $requestCode")

        // Done before the result checks so a cancelled picker frees its options too.
        ViewModelCache.clearCaches(viewModelKeysToClearOnResult)
        viewModelKeysToClearOnResult.clear()

        if (resultCode != RESULT_OK) {
            Log.d("<AuroraBoard>", "<ExhibitsFragment><onActivityResult> END Result is not ok. Bailing out!")
            return
        }

        if (data == null) {
            Log.d("<AuroraBoard>", "<ExhibitsFragment><onActivityResult> END Data is null. Bailing out!")
            return
        }

        if (requestCode == REQUEST_ANGLE) {
            // The "value" extra holds the chosen option id, e.g. "25", which toInt turns into 25.
            val value = data.getSerializableExtra("value") as? String
                    ?: throw NullPointerException("ExhibitsFragment: onActivityResult: angle value not in extras.")
            val angle = value.toInt()
            // Stored against the wall's uuid; the menu title and every row's climb summary read
            // the angle through readCurrentAngle, so both are redrawn next.
            AllServices.saveLocalAngle(angle, viewModel.wall.uuid)
            updateMenu()
            adapter.notifyDataSetChanged()
        } else {
            Log.d("<AuroraBoard>", "<ExhibitsFragment><onActivityResult> No matching handler for requestCode $requestCode.")
        }

        Log.d("<AuroraBoard>", "<ExhibitsFragment><onActivityResult> END")
    }

    private fun update() {
        val state = viewModel.state.value
        // The pull indicator stays on only while REFRESHING; any other state turns it off.
        if (state != ExhibitsViewModel.State.REFRESHING) {
            swipeRefresh.isRefreshing = false
        }

        // LOADED redraws every row; other states rebind only the footer at the last position, e.g.
        // with 10 items itemCount is 11 and position 10 is notified.
        if (state == ExhibitsViewModel.State.LOADED) {
            adapter.notifyDataSetChanged()
        } else {
            adapter.notifyItemChanged(adapter.itemCount - 1)
        }

        // INITIAL and LOADING keep the label hidden; any other state with zero items shows it.
        if (state != ExhibitsViewModel.State.INITIAL && state != ExhibitsViewModel.State.LOADING &&
                viewModel.exhibitItems.size < 1) {
            empty.visibility = View.VISIBLE
        } else {
            empty.visibility = View.GONE
        }

        if (state == ExhibitsViewModel.State.FAILED) {
            AlertDialog.Builder(requireContext()).create().apply {
                setTitle("Alert")
                setMessage("Could not load notifications.")

                setButton(AlertDialog.BUTTON_POSITIVE, "OK") { _, _ ->
                }
                show()
            }

            // The dialog is raised once for this FAILED update, then the view model is told to
            // clear the error.
            viewModel.clearError()
        }
    }

    private fun onRefresh() {
        // A pull while a load or refresh is running only turns the indicator off and does not
        // start another refresh.
        if (viewModel.state.value == ExhibitsViewModel.State.LOADING ||
            viewModel.state.value == ExhibitsViewModel.State.REFRESHING) {
            swipeRefresh.isRefreshing = false
            return
        }

        viewModel.refresh()
    }

    private fun onExhibitClicked(index: Int) {
        // The adapter position equals the exhibitItems index because the footer comes after all
        // items; the detail arguments carry only the wall.
        viewModel.selectIndex(index)
        val args = ExhibitsDetailFragmentArgs(viewModel.wall).toBundle()
        findNavController().navigate(R.id.exhibits_detail_action ,args)
    }

    private inner class ExhibitsAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        override fun getItemCount(): Int {
            // The extra row is the footer, so an empty list still has one row.
            return viewModel.exhibitItems.size + 1
        }

        override fun getItemViewType(position: Int): Int {
            // With 3 items, positions 0 to 2 are exhibits and position 3 is the footer.
            return if (position == viewModel.exhibitItems.size) HOLDER_FOOTER else HOLDER_EXHIBIT
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            if (viewType == HOLDER_FOOTER) {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.list_climbs_footer, parent, false)
                return FooterViewHolder(view)
            } else if (viewType == HOLDER_EXHIBIT) {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.list_item_exhibit, parent, false)
                return ExhibitViewHolder(view)
            }
            // Reached only for a view type other than the two codes above.
            throw RuntimeException(
                "<AuroraBoard><ExhibitsFragment><ExhibitsAdapter><onCreateViewHolder> There is no type " +
                        "that matches the type $viewType.")
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            when (holder) {
                is ExhibitViewHolder -> holder.bind(viewModel.exhibitItems[position])
                is FooterViewHolder -> holder.bind()
                else -> throw RuntimeException("<AuroraBoard><ExhibitsFragment><ExhibitsAdapter><onBindViewHolder> " +
                        "Holder of unknown type or holder event type mismatch for position $position.")
            }
        }

    }

    /**
     * Row showing how long ago the item was exhibited, plus its climb summary at the wall's
     * current angle.
     */
    private inner class ExhibitViewHolder(itemView: View) : ClimbViewHolder(itemView), View.OnClickListener {
        private val time: TextView = itemView.findViewById(R.id.time)
        private var exhibitItem: ExhibitItem? = null

        init {
            itemView.setOnClickListener(this)
        }

        fun bind(exhibitItem: ExhibitItem) {
            this.exhibitItem = exhibitItem

            // Relative to the clock at bind time with second resolution, e.g. "5 minutes ago"; the
            // text only changes when the row is bound again.
            time.text = DateUtils.getRelativeTimeSpanString(exhibitItem.exhibitedAt.time,
                System.currentTimeMillis(), DateUtils.SECOND_IN_MILLIS).toString()
            // The row's own click opens the exhibit; the listener keeps bindClimbSummary from
            // clearing it.
            bindClimbSummary(requireContext(), exhibitItem.climbSummary, AllServices.readCurrentAngle(viewModel.wall), false, grey, yellow,
                object : OnClimbClickedListener {
                    // A tap on the climb summary is handled as a tap on the row.
                    override fun onClimbClicked(climbUUID: String) = onClick(itemView)
                })
        }

        override fun onClick(view: View) {
            // NO_POSITION while the row is being removed or its position is not yet settled; such
            // clicks are ignored.
            val index = bindingAdapterPosition
            if (index == RecyclerView.NO_POSITION) return
            onExhibitClicked(index)
        }
    }

    private inner class FooterViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val spinner : ProgressBar = itemView.findViewById<ProgressBar>(R.id.loading)

        fun bind() {
            // The spinner shows only while LOADING; update() rebinds this footer on every
            // non-LOADED state change.
            if (viewModel.state.value == ExhibitsViewModel.State.LOADING) {
                spinner.visibility = View.VISIBLE
            } else {
                spinner.visibility = View.GONE
            }
        }
    }

}
