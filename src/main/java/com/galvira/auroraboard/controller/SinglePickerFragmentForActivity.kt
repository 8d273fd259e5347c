/*
 * Shows a list of options loaded from a shared cache, lets the user narrow it with a
 * case-insensitive search, and returns the chosen value to the hosting activity. onCreate reads
 * the arguments and builds the filtered list. onCreateView wires up the search box and the list.
 * Each search edit refilters and then tells the adapter to redraw. The adapter reads
 * filteredOptions directly, so refilterOptions must run before the adapter is notified. Tapping a
 * row or the clear menu item calls sendResult, which sets the activity's result and finishes it.
 */
package com.galvira.auroraboard.controller

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.galvira.auroraboard.R
import com.galvira.auroraboard.service.ViewModelCache

private const val HOLDER_OPTION = 1
private const val MENU_ITEM_CLEAR = 1000

class SinglePickerFragmentForActivity : Fragment() {

	companion object {
		/**
		 * Packs the arguments that onCreate reads back. optionsUUID is a key into ViewModelCache,
		 * not the options themselves, so the list must already be stored there under that key.
		 */
		fun newInstance(optionsUUID: String, currentValue: String?, clearButtonText: String?, isSearchable: Boolean): SinglePickerFragmentForActivity {
			val fragment = SinglePickerFragmentForActivity()
			val args = Bundle()
			args.putSerializable("optionsUUID", optionsUUID)
			args.putSerializable("currentValue", currentValue)
			args.putSerializable("clearButtonText", clearButtonText)
			args.putSerializable("isSearchable", isSearchable)
			fragment.arguments = args
			return fragment
		}
	}

	/**
	 * Full list from the cache. filteredOptions is the subset matching searchString, and it is the
	 * only list the adapter shows.
	 */
	private var options: ArrayList<SinglePickerOption> = ArrayList()
	private var filteredOptions: ArrayList<SinglePickerOption> = ArrayList()
	/**
	 * Trimmed text of the search box. An empty string is contained in every name, so the first
	 * filter shows all options.
	 */
	private var searchString = ""
	private var isSearchable = false
	private var clearButtonText: String? = null

	// An option is "current" if its value equals this string.
	private var currentValue: String? = null

	private var recyclerView: RecyclerView? = null
	private var adapter: OptionAdapter? = null
	private var linearLayoutManager: LinearLayoutManager? = null

	override fun onCreate(savedInstanceState: Bundle?) {
		// A missing key is a hard failure. A missing cache entry, by contrast, just yields an
		// empty list below.
		val optionsUUID = arguments?.getSerializable("optionsUUID") as? String
			?: throw NullPointerException("SinglePickerFragmentForActivity: onCreate: No options UUID in the arguments.")

		// Falls back to an empty list when the key has no entry or the entry is not an ArrayList,
		// so the picker then shows no rows.
		options = ViewModelCache.getViewModel(optionsUUID) as? ArrayList<SinglePickerOption> ?: ArrayList()
		currentValue = arguments?.getSerializable("currentValue") as? String
		clearButtonText = arguments?.getSerializable("clearButtonText") as? String
		// Defaults to a non-searchable picker when the flag is absent.
		isSearchable = arguments?.getSerializable("isSearchable") as? Boolean ?: false
		// Refilter options that match the current search string.
		refilterOptions()

		super.onCreate(savedInstanceState)

		// The clear menu item is offered only when a clear label was passed in.
		if (clearButtonText != null) {
			setHasOptionsMenu(true)
		}
	}

	override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
		super.onCreateOptionsMenu(menu, inflater)
		menu.add(Menu.NONE, MENU_ITEM_CLEAR, 0, clearButtonText ?: "Clear")?.apply {
			setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
		}
	}

	override fun onOptionsItemSelected(item: MenuItem): Boolean {
		if (item.itemId == MENU_ITEM_CLEAR) {
			// Clearing also returns RESULT_OK, but with a null "value" extra, so the caller tells
			// a clear from a pick by the missing value, not by the result code.
			sendResult(null)
		}
		return super.onOptionsItemSelected(item)
	}

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
		val view = inflater.inflate(R.layout.single_picker_search, container, false)

		// Setup search bar.
		if (isSearchable) {
			val searchInput = view.findViewById<EditText>(R.id.search_input)
			// Puts the current searchString into a newly created view, so the box matches the list
			// already filtered in onCreate.
			searchInput.setText(searchString)
			searchInput.addTextChangedListener(object : TextWatcher {
				override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) { }
				override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) { }

				override fun afterTextChanged(s: Editable?) {
					// Reads and trims the widget's text, so surrounding spaces do not affect the
					// filter; for example, " ab " filters the same as "ab".
					searchString = searchInput.text.toString().trim()
					refilterOptions()
					// Refreshes the whole list, because a new filter can add or remove rows
					// anywhere.
					adapter?.notifyDataSetChanged()
				}
			})
			searchInput.setOnEditorActionListener(object : TextView.OnEditorActionListener {
				override fun onEditorAction(view: TextView?, actionId: Int, keyEvent: KeyEvent?): Boolean {
					// Only the Done key is consumed, after hiding the keyboard. Other actions
					// return false and keep their default handling.
					if (actionId == EditorInfo.IME_ACTION_DONE) {
						clearFocusedTextEdit()
						return true
					}
					return false
				}
			})
		}
		else {
			val searchWrapper = view.findViewById<View>(R.id.search_wrapper)
			// Non-searchable pickers hide the whole search area. searchString then stays empty, so
			// every option is shown.
			searchWrapper.visibility = View.GONE
		}

		// Setup recycler view.
		val localLinearLayoutManager = LinearLayoutManager(activity)
		val localRecyclerView = view.findViewById<RecyclerView>(R.id.recycler_view).apply {
			setHasFixedSize(true)
			layoutManager = localLinearLayoutManager

			setOnTouchListener(object : View.OnTouchListener {
				override fun onTouch(view: View?, event: MotionEvent?): Boolean {
					clearFocusedTextEdit()
					// Returns false so the touch still reaches the list for scrolling and row
					// taps; the listener only dismisses the keyboard first.
					return false
				}
			})
		}

		val localAdapter = OptionAdapter()
		localRecyclerView.adapter = localAdapter

		// Views are kept in fields so that clearFocusedTextEdit and the search listener can reach
		// them later.
		linearLayoutManager = localLinearLayoutManager
		recyclerView = localRecyclerView
		adapter = localAdapter

		return view
	}

	fun clearFocusedTextEdit() {
		// Does nothing until onCreateView has stored the list.
		val localRecyclerView = recyclerView ?: return
		val inputMethodManager = localRecyclerView.context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
		inputMethodManager?.hideSoftInputFromWindow(localRecyclerView.windowToken, 0)
		// Moving focus to the list takes it off the search box.
		localRecyclerView.requestFocus()
	}

	fun refilterOptions() {
		val filterString = this.searchString
		// Matches a substring of name only, ignoring case, and keeps the original order; for
		// example, "ar" matches both "Aurora" and "Board", but never the value or right text.
		filteredOptions = options.filter { it.name.contains(filterString, ignoreCase = true) }.let { ArrayList(it) }
	}

	/* Views */
	private inner class OptionViewHolder(view: View) : RecyclerView.ViewHolder(view), View.OnClickListener {
		private val label = itemView.findViewById<TextView>(R.id.label)!!
		private val right = itemView.findViewById<TextView>(R.id.right)!!
		/**
		 * Tints the checkmark once, when the holder is created, and only while the fragment has a
		 * context.
		 */
		private val checkmark = itemView.findViewById<ImageView>(R.id.checkmark)!!.apply {
			this@SinglePickerFragmentForActivity.context?.let {
				setColorFilter(ContextCompat.getColor(it, R.color.listItemAccessory))
			}
		}
		/**
		 * Set by bind, so a tap before any bind sends nothing.
		 */
		private var option: SinglePickerOption? = null

		init {
			itemView.setOnClickListener(this)
		}

		fun bind(option: SinglePickerOption) {
			this.option = option
			label.text = option.name

			val optionRight = option.right
			if (optionRight != null) {
				right.visibility = View.VISIBLE
				right.text = optionRight
			}
			else {
				right.visibility = View.GONE
			}

			// Only rows whose value equals currentValue show a checkmark. A null currentValue
			// checks no row, because option values are non-null.
			checkmark.visibility = if (option.value == currentValue) View.VISIBLE else View.GONE
		}

		override fun onClick(view: View) {
			option?.let {
				sendResult(it.value)
			}
		}
	}

	private inner class OptionAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

		/**
		 * There is a single row type, so onCreateViewHolder's else branch is never reached from
		 * here.
		 */
		override fun getItemViewType(position: Int): Int { return HOLDER_OPTION }

		override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
			val inflater = LayoutInflater.from(viewGroup.context)

			return when (viewType) {
				HOLDER_OPTION -> {
					val view = inflater.inflate(R.layout.list_item_checkmark, viewGroup, false)
					OptionViewHolder(view)
				}
				else -> {
					throw RuntimeException("OptionAdapter: onCreateViewHolder: Unknown view type $viewType.")
				}
			}
		}

		override fun getItemCount(): Int {
			return filteredOptions.size
		}

		override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
			when (holder) {
				is OptionViewHolder -> {
					// position indexes the filtered list, not the full options list.
					val option = filteredOptions[position]
					holder.bind(option)
				}
				else -> {
					throw RuntimeException("OptionAdapter: onBindViewHolder: Unknown type of holder.")
				}
			}
		}
	}

	private fun sendResult(value: String?) {
		// Does nothing when the fragment is detached from its activity.
		val activity = activity ?: return

		val returnIntent = Intent()
		returnIntent.putExtra("value", value)

		activity.setResult(Activity.RESULT_OK, returnIntent)
		// Finishing right after setResult delivers the value to whichever activity started this
		// one.
		activity.finish()
	}
}
