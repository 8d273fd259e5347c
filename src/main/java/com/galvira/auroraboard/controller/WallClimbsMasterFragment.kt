/*
 * Shows a wall's climbs in a list with a name search box, fetching further pages from the view
 * model when the list is scrolled to its end and showing a footer row until the view model reports
 * it is fully loaded. Typing stores the name in the wall's saved climb filter and rebuilds the
 * list from its first page. The toolbar menu reflects the view model's angle, whether the last
 * viewed climb is listed, and the session user's rights. Pickers, search and climb creation are
 * opened for a result, and the cache keys made for them are cleared in onActivityResult before the
 * request code is handled. Opening a climb navigates to a detail screen and raises a flag so the
 * next onResume reloads the list and scrolls back to that climb.
 */
package com.galvira.auroraboard.controller

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageButton
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galvira.auroraboard.R
import com.galvira.auroraboard.model.ClimbType
import com.galvira.auroraboard.service.AllServices
import com.galvira.auroraboard.service.ClimbsServices
import com.galvira.auroraboard.service.ViewModelCache
import com.galvira.auroraboard.viewmodel.WallClimbsViewModel

class WallClimbsMasterFragment : Fragment(), OnClimbClickedListener {
	// relevant data
	private val viewModelCacheKey: String by lazy {
		// The argument must be present as a String, since a missing value fails the non-null cast
		// on first access; the same key goes to the search screen and to the detail navigation.
		arguments?.getSerializable("viewModelCacheKey") as String
	}
	private val viewModel: WallClimbsViewModel by WallClimbsViewModelDelegate()
	/**
	 * Starts true so the first onResume does the initial load, then stays false so later resumes
	 * of this instance skip it.
	 */
	private var fullLoad = true

	// view
	private lateinit var searchInput: EditText
	private lateinit var searchButton: ImageButton
	private lateinit var recyclerView: RecyclerView
	private lateinit var linearLayoutManager: LinearLayoutManager

	// adaptor and related
	private val grey by lazy {
		// Resolved on first use and falls back to 0 when no context is attached; both colours are
		// handed to every climb row as it is bound.
		context?.let {
			ContextCompat.getColor(it, R.color.greyStar)
		} ?: 0
	}
	private val yellow by lazy {
		context?.let {
			ContextCompat.getColor(it, R.color.yellowStar)
		} ?: 0
	}
	private lateinit var adaptor: ClimbsAdaptor
	/**
	 * Collects keys of view models cached for a child screen; onActivityResult clears them all
	 * whatever the outcome, so a key lives only until the next result arrives.
	 */
	private val viewModelKeysToClearOnResult = mutableSetOf<String>()

	// climbs related
	private var coveredByClimbFragment = false


	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		// Needed so the options menu callbacks below are called for this fragment.
		setHasOptionsMenu(true)
	}


	override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
		super.onCreateOptionsMenu(menu, inflater)
		inflater.inflate(R.menu.fragment_climbs, menu)
	}


	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		// inflate the layout and get relevant elements
		val rootView = inflater.inflate(R.layout.fragment_climbs, container, false)
		(activity as? AppCompatActivity)?.setSupportActionBar(rootView.findViewById(R.id.toolbar))
		(activity as? AppCompatActivity)?.supportActionBar?.setDisplayHomeAsUpEnabled(true)
		val searchInput: EditText = rootView.findViewById(R.id.search_input)
		// The saved name is set before the watcher is attached, so filling the box here does not
		// save the filter again or trigger a reload.
		searchInput.setText(AllServices.readWallClimbFilter(viewModel.wall.uuid).climbName)
		searchInput.addTextChangedListener(object : TextWatcher {
			override fun afterTextChanged(editable: Editable?) {
				// Runs on every edit, so each keystroke rewrites the saved filter and rebuilds the
				// list; for example "  crimp " is stored as "crimp".
				val enteredText = searchInput.text.toString().trim()
				val wallUUID = viewModel.wall.uuid
				val climbFilter = AllServices.readWallClimbFilter(wallUUID)
				AllServices.saveWallClimbFilter(wallUUID, climbFilter.newChangingClimbName(enteredText))
				reloadListOfClimbsAndUpdateView()
			}
			override fun beforeTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {}
			override fun onTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {}
		})
		// Returning true consumes Done after hiding the keyboard; any other action is left to the
		// default handling.
		searchInput.setOnEditorActionListener { textView, actionId, event ->
			// check if Done was pressed
			if (actionId == EditorInfo.IME_ACTION_DONE) {
				clearFocusedTextEdit()
				true
			} else {
				false
			}
		}
		this.searchInput = searchInput

		val searchButton: ImageButton = rootView.findViewById(R.id.search_button)
		searchButton.setOnClickListener { onSearchButtonClicked() }
		this.searchButton = searchButton

		// set the layout manager
		val layoutManager = LinearLayoutManager(activity)
		// set the recycler view
		val recyclerView: RecyclerView = rootView.findViewById(R.id.recycler_view)
		recyclerView.setHasFixedSize(false)
		recyclerView.layoutManager = layoutManager
		// load more when scrolled to the end of the list
		recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
			override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
				super.onScrollStateChanged(recyclerView, newState)
				// canScrollVertically(1) is false only at the bottom, and the idle check means
				// loadMore runs once when scrolling stops rather than on every state change.
				if (!recyclerView.canScrollVertically(1) && newState == RecyclerView.SCROLL_STATE_IDLE) {
					loadMore()
				}
			}
		})
		// Touching the list hides the keyboard first, and returning false lets the list handle the
		// touch as usual.
		recyclerView.setOnTouchListener { _, _ ->
			clearFocusedTextEdit()
			// return false to keep calling on scrolling
			false
		}
		// set the adaptor
		val adaptor = ClimbsAdaptor()
		recyclerView.adapter = adaptor
		// save references to elements
		this.linearLayoutManager = layoutManager
		this.recyclerView = recyclerView
		this.adaptor = adaptor

		return rootView
	}


	/**
	 * The action bar title is the wall's name, set once the host activity exists.
	 */
	override fun onActivityCreated(savedInstanceState: Bundle?) {
		super.onActivityCreated(savedInstanceState)
		(activity as? AppCompatActivity)?.supportActionBar?.title = viewModel.wall.name
	}


	override fun onResume() {
		Log.d("<AuroraBoard>", "<WallClimbsMasterFragment><onResume> BEGIN")
		super.onResume()
		// Restyled on every resume, since the search screen may have changed the saved filter
		// while this fragment was hidden.
		updateSearchButton()
		if (fullLoad) {
			Log.d("<AuroraBoard>", "<WallClimbsMasterFragment><onResume> Yes a full load is needed.")
			viewDidAppearHelper()
			fullLoad = false
		}
		// Set only when a climb was opened from here, so coming back from the detail screen
		// reloads and scrolls once.
		if (coveredByClimbFragment) {
			afterClimb()
			coveredByClimbFragment = false
		} else {
			Log.d("<AuroraBoard>", "<WallClimbsMasterFragment><onResume> No a full load is not needed. Skipping.")
		}
		Log.d("<AuroraBoard>", "<WallClimbsMasterFragment><onResume> END")
	}


	private fun viewDidAppearHelper() {
		Log.d("<AuroraBoard>", "<WallClimbsMasterFragment><viewDidAppearHelper> BEGIN")
		loadMore()
		updateMenu()
		Log.d("<AuroraBoard>", "<WallClimbsMasterFragment><viewDidAppearHelper> END")
	}


	/**
	 * Appends the next page from the view model; the adapter is told that all data changed, so the
	 * footer disappears once the view model reaches FULLY_LOADED.
	 */
	private fun loadMore() {
		Log.d("<AuroraBoard>", "<WallClimbsMasterFragment><loadMore> BEGIN")
		viewModel.loadMore()
		// menu is updated because it shows data on the list
		updateMenu()
		adaptor.notifyDataSetChanged()
		Log.d("<AuroraBoard>", "<WallClimbsMasterFragment><loadMore> END")
	}


	fun updateSearchButton() {
		val filter = AllServices.readWallClimbFilter(viewModel.wall.uuid)
		val imageColor: Int
		val background: Int
		// The active look is used only when the saved filter reports isActiveAdvanced.
		if (filter != null && filter.isActiveAdvanced()) {
			imageColor = R.color.searchButtonForegroundActive
			background = R.drawable.search_button_background_active
		} else {
			imageColor = R.color.searchButtonForeground
			background = R.drawable.search_button_background
		}
		// Without an attached context the button keeps its current look.
		context?.let {
			searchButton.setColorFilter(ContextCompat.getColor(it, imageColor))
			searchButton.background = ContextCompat.getDrawable(it, background)
		}
	}


	/**
	 * Hides the soft keyboard and moves focus to the list, which takes focus away from the search
	 * box.
	 */
	fun clearFocusedTextEdit() {
		val view = recyclerView
		val imm = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
		imm?.hideSoftInputFromWindow(view.windowToken, 0)
		view.requestFocus()
	}


	private fun scrollToLastViewedClimb() {
		// Falls back to the first row when the view model has no last viewed climb.
		var index = viewModel.getIndexOfLastViewedClimb() ?: 0
		if (index < linearLayoutManager.findFirstCompletelyVisibleItemPosition() ||
				linearLayoutManager.findLastCompletelyVisibleItemPosition() < index) {
			// The climb is moved only when it is not completely visible. The row before it goes to
			// the top so one earlier climb stays in view; for example, index 5 puts row 4 at the
			// top; the first row stays at the top.
			index = maxOf(index - 1, 0)
			linearLayoutManager.scrollToPositionWithOffset(index, 0)
		}
	}


	/**
	 * Makes the host rebuild the menu, which calls onPrepareOptionsMenu again with fresh view
	 * model data.
	 */
	private fun updateMenu() {
		activity?.invalidateOptionsMenu()
	}


	override fun onPrepareOptionsMenu(menu: Menu) {
		super.onPrepareOptionsMenu(menu)
		val angle = viewModel.angle
		val wall = viewModel.wall
		val item = menu.findItem(R.id.angle)
		// Shows the current angle, for example 40 as "40°"; the item is enabled only for
		// adjustable walls.
		item.title = angle.toString() + "°"
		if (wall.isAdjustable) {
			enableMenuItem(item)
		} else {
			disableMenuItem(item)
		}
		// forward is enabled only if the last viewed climb is in the list
		val itemForward = menu.findItem(R.id.forward)
		// Enabled only when a last viewed climb exists and is still in the loaded list.
		val climbUUID = viewModel.getLastViewedClimbUUID()
		if (climbUUID != null && viewModel.containsClimb(climbUUID)) {
			enableMenuItem(itemForward)
		} else {
			disableMenuItem(itemForward)
		}
		// set route is shown only if the session user may set routes
		val itemSetRoute = menu.findItem(R.id.set_route)
		// Hidden rather than disabled when the session user lacks the "set_route" right.
		itemSetRoute.isVisible = AllServices.canSessionUser("set_route")
	}


	override fun onOptionsItemSelected(item: MenuItem): Boolean {
		// The home item only hides the keyboard and then falls through to the default handling;
		// the other items return true.
		when (item.itemId) {
			android.R.id.home -> {
				clearFocusedTextEdit()
			}
			R.id.angle -> {
				onChangeAngleClicked()
				return true
			}
			R.id.forward -> {
				onForwardClicked()
				return true
			}
			R.id.set_boulder -> {
				onSetBoulderClicked()
				return true
			}
			R.id.set_route -> {
				onSetRouteClicked()
				return true
			}
		}
		return super.onOptionsItemSelected(item)
	}


	private fun onChangeAngleClicked() {
		clearFocusedTextEdit()
		val productId = viewModel.wall.productId
		val options = ArrayList<SinglePickerOption>()
		// Each angle is truncated with toInt, so the option key and label share one integer, for
		// example key "40" with label "40°"; that key comes back as "value" and is parsed with
		// toInt.
		for (angle in AllServices.readAngles(productId)) {
			options.add(SinglePickerOption(angle.toInt().toString(), angle.toInt().toString() + "°"))
		}
		val viewModelCacheKey = ViewModelCache.cacheViewModel(options)
		viewModelKeysToClearOnResult.add(viewModelCacheKey)
		val fragment = SinglePickerFragment.newInstance(getString(R.string.angle), viewModelCacheKey, viewModel.angle.toString(), null)
		// The target and REQUEST_ANGLE let onActivityResult recognise the picker's result.
		fragment.setTargetFragment(this, REQUEST_ANGLE)
		val fragmentManager = fragmentManager
		// With no fragment manager the picker is not shown, though its cache key is still recorded
		// for clearing.
		fragmentManager?.let {
			fragment.show(it, "SinglePickerFragment")
		}
	}


	private fun onSetBoulderClicked() {
		segueToCreateClimb(ClimbType.Boulder)
	}


	private fun onSetRouteClicked() {
		segueToCreateClimb(ClimbType.Route)
	}


	private fun segueToCreateClimb(climbType: ClimbType) {
		clearFocusedTextEdit()
		// Throws when the fragment is detached, since an intent needs a context.
		val context: Context = context
				?: throw NullPointerException("WallClimbsMasterFragment: onSetClimbClicked: context is null. Cannot start set climb activity.")
		val wall = viewModel.wall
		// defaults used when the product is not found
		var minNumberOfClimbHolds: Int? = 2
		// These defaults of 2 and 35 apply only when readProduct returns null; otherwise the
		// product's counts replace them.
		var maxNumberOfClimbHolds: Int? = 35
		val product = AllServices.readProduct(wall.productId)
		if (product != null) {
			minNumberOfClimbHolds = product.minCountInFrame
			maxNumberOfClimbHolds = product.maxCountInFrame
		}
		// The only argument that depends on the climb type is the one after 1: 10000 for a route
		// and 0 for a boulder; the draft flag comes from a boolean resource.
		val viewModelCacheKey = ClimbsServices.cacheSetClimbViewModel(
				null,
				climbType,
				"",
				"",
				ArrayList(),
				1,
				if (climbType == ClimbType.Route) 10000 else 0,
				resources.getBoolean(R.bool.climb_save_as_draft),
				wall,
				minNumberOfClimbHolds,
				maxNumberOfClimbHolds
		)
		// If caching fails, nothing is started and no key is recorded.
		if (viewModelCacheKey == null) {
			Log.d("<AuroraBoard>", "<WallClimbsMasterFragment><segueToCreateClimb> Could not cache view model. Bailing out.")
			return
		}
		viewModelKeysToClearOnResult.add(viewModelCacheKey)
		val intent = SetClimbHoldsActivity.newStartIntent(context, viewModelCacheKey)
		// On RESULT_OK the returned "climbUUID" extra is added to the list and opened straight
		// away.
		startActivityForResult(intent, REQUEST_SET_CLIMB)
	}


	private fun onForwardClicked() {
		clearFocusedTextEdit()
		val climbUUID = viewModel.getLastViewedClimbUUID()
		// Same test as the forward menu item uses, so an outdated menu cannot open a climb that is
		// missing from the list.
		if (climbUUID != null && viewModel.containsClimb(climbUUID))
			onClimbClicked(climbUUID)
	}


	private fun onSearchButtonClicked() {
		clearFocusedTextEdit()
		val context: Context = context
				?: throw NullPointerException("WallClimbsMasterFragment: onSearchButtonClicked: context is null. Cannot start search activity.")
		// The search screen gets this fragment's own cache key; on return the list is rebuilt and
		// onResume restyles the search button.
		val searchIntent = SearchActivity.newStartIntent(context, viewModelCacheKey)
		this.startActivityForResult(searchIntent, REQUEST_SEARCH)
	}


	override fun onClimbClicked(climbUUID: String) {
		clearFocusedTextEdit()
		// When goToClimb refuses, the fragment stays put and the flag is left down.
		if (!viewModel.goToClimb(climbUUID)) return
		coveredByClimbFragment = true
		findNavController().navigate(R.id.wall_climbs_detail_action, WallClimbsDetailFragmentArgs(viewModelCacheKey).toBundle())
	}


	private fun reloadListOfClimbsAndUpdateView() {
		Log.d("<Aurora>", "<WallClimbsMasterFragment><reloadListOfClimbsAndUpdateView> BEGIN")
		// The cache is cleared first so loading restarts from the first page under the new filter
		// or angle.
		viewModel.clearCache()
		viewModel.loadMore()
		updateMenu()
		adaptor.notifyDataSetChanged()
		Log.d("<Aurora>", "<WallClimbsMasterFragment><reloadListOfClimbsAndUpdateView> END")
	}


	private fun afterClimb() {
		reloadListOfClimbsAndUpdateView()
		scrollToLastViewedClimb()
	}


	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		Log.d("<AuroraBoard>", "<WallClimbsMasterFragment><onActivityResult> BEGIN requestCode $requestCode")
		// Runs before the result checks, so cancelled or failed child screens also release their
		// cached view models.
		ViewModelCache.clearCaches(viewModelKeysToClearOnResult)
		viewModelKeysToClearOnResult.clear()
		// Cancelled or failed results change nothing beyond the cleared caches.
		if (resultCode != Activity.RESULT_OK) {
			Log.d("<AuroraBoard>", "<WallClimbsMasterFragment><onActivityResult> END Result is null. Bailing out!")
			return
		}
		if (data == null) {
			Log.d("<AuroraBoard>", "<WallClimbsMasterFragment><onActivityResult> END Data is null. Bailing out!")
			return
		}
		if (requestCode == REQUEST_ANGLE) {
			val angleString = data.getSerializableExtra("value") as? String
					?: throw NullPointerException("WallClimbsMasterFragment: onActivityResult: angle value not in extras.")
			// Picker keys are built with toInt().toString(), so they parse back to the same
			// integer.
			val angleValue = angleString.toInt()
			viewModel.angle = angleValue
			reloadListOfClimbsAndUpdateView()
		} else if (requestCode == REQUEST_SEARCH) {
			reloadListOfClimbsAndUpdateView()
		} else if (requestCode == REQUEST_CLIMB) {
			afterClimb()
		} else if (requestCode == REQUEST_SET_CLIMB) {
			Log.d("<AuroraBoard>", "<setting><WallClimbsMasterFragment><onActivityResult> A climb was set!")
			val climbUUID = data.getSerializableExtra("climbUUID") as? String
			if (climbUUID == null) {
				Log.d("<AuroraBoard>", "<setting><WallClimbsMasterFragment><onActivityResult> END No climb UUID in bundle. Bailing out.")
				return
			}
			Log.d("<AuroraBoard>", "<setting><WallClimbsMasterFragment><onActivityResult> The climb's UUID is $climbUUID.")
			// The new climb is added to the list before it is opened, so goToClimb can find it;
			// opening it also raises coveredByClimbFragment.
			viewModel.addNewlySetClimb(climbUUID)
			onClimbClicked(climbUUID)
		} else {
			Log.d("<AuroraBoard>", "<WallClimbsMasterFragment><onActivityResult> No matching handler for requestCode $requestCode.")
		}
		Log.d("<AuroraBoard>", "<WallClimbsMasterFragment><onActivityResult> END")
	}


	/**
	 * Rows are the loaded summaries followed by one footer while more remain; for example 20
	 * summaries not yet fully loaded give 21 items, with the footer at position 20.
	 */
	private inner class ClimbsAdaptor : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
		// Returns the total number of items in the data set held by the adapter.
		override fun getItemCount(): Int {
			// returns the size of the list, plus one for the footer view unless fully loaded
			return viewModel.climbSummaries.size + if (viewModel.state == WallClimbsViewModel.State.FULLY_LOADED) 0 else 1
		}

		override fun getItemViewType(position: Int): Int {
			// Only the position equal to the summary count is the footer, so every smaller
			// position indexes a summary.
			if (position == viewModel.climbSummaries.size) {
				return HOLDER_FOOTER
			}
			return HOLDER_CLIMB
		}

		// Called when RecyclerView needs a new ViewHolder of the given type to represent an item.
		override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
			val layoutInflater = LayoutInflater.from(viewGroup.context)
			val viewHolder: RecyclerView.ViewHolder
			if (viewType == HOLDER_FOOTER) {
				val view = layoutInflater.inflate(R.layout.list_climbs_footer, viewGroup, false)
				viewHolder = FooterViewHolder(view)
			} else if (viewType == HOLDER_CLIMB) {
				val view = layoutInflater.inflate(R.layout.list_climbs_item, viewGroup, false)
				viewHolder = ClimbViewHolder(view)
			} else {
				throw RuntimeException("ClimbsAdaptor: onCreateViewHolder: Unknown view type $viewType.")
			}
			return viewHolder
		}

		// Called by RecyclerView to display the data at the specified position.
		override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
			if (holder is FooterViewHolder) {
				holder.bind()
			} else if (holder is ClimbViewHolder) {
				// Safe to index here because getItemViewType sends only positions below the
				// summary count to climb holders.
				val climbSummary = viewModel.climbSummaries[position]
				val angle = viewModel.angle
				holder.bindClimbSummary(requireContext(), climbSummary, angle, false, grey, yellow, this@WallClimbsMasterFragment)
			} else {
				throw RuntimeException("ClimbsAdaptor: onBindViewHolder: Unknown type of holder.")
			}
		}
	}


	/**
	 * Holds the footer layout shown while more climbs may load; binding it needs no data.
	 */
	private inner class FooterViewHolder : RecyclerView.ViewHolder {
		constructor(view: View) : super(view) {}


		fun bind() {}
	}
}

/**
 * Request codes that onActivityResult uses to tell which child screen returned.
 */
private val REQUEST_SEARCH = 0
private val REQUEST_CLIMB = 1
private val REQUEST_ANGLE = 2
private val REQUEST_SET_CLIMB = 3
/**
 * Adapter view types; the footer type is chosen by position in getItemViewType.
 */
private val HOLDER_FOOTER = 0
private val HOLDER_CLIMB = 1
