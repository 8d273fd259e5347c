/*
 * A screen for recording a bid: it reads BidSeeds from its arguments to build a
 * CreateBidViewModel, fills a list of rows (climb, user, date and time, angle, attempts, comment)
 * from that view model, and opens picker dialogs targeted back at itself. Picker results arrive in
 * onActivityResult, are written into the view model, and update() redraws every row from it.
 * Saving goes through viewModel.save(). Each observed state change runs update(): SAVING shows the
 * spinner and hides the Save item, SAVED finishes the activity with RESULT_OK, and FAILED shows an
 * alert. Picker option lists travel through ViewModelCache keys, which are cleared when the next
 * result arrives.
 */
package com.galvira.auroraboard.controller

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

import com.galvira.auroraboard.R
import com.galvira.auroraboard.model.BidSeeds
import com.galvira.auroraboard.service.AllServices
import com.galvira.auroraboard.service.ViewModelCache
import com.galvira.auroraboard.view.applyNavigationBarInset
import com.galvira.auroraboard.view.applyStatusBarInset
import com.galvira.auroraboard.viewmodel.CreateBidViewModel

import java.text.SimpleDateFormat
import java.util.Date

/**
 * Bundle key written by newInstance and read back by the viewModel initializer; both sides must
 * use this same constant.
 */
private const val ARG_SEED_DATA = "seedData"

/**
 * File-level formatters used by update() to render climbedAt in the separate date and time cells.
 */
private val dateFormatter = SimpleDateFormat("yyyy-MM-dd")
private val timeFormatter = SimpleDateFormat("h:mm a")

/**
 * Request codes passed to setTargetFragment and matched in onActivityResult; REQUEST_DATE and
 * REQUEST_TIME both end up replacing climbedAt.
 */
private const val REQUEST_DATE = 1
private const val REQUEST_TIME = 2
private const val REQUEST_ANGLE = 3
private const val REQUEST_BID_COUNT = 4

/**
 * Item id of the Save action, added in onCreateOptionsMenu and matched in onOptionsItemSelected.
 */
private const val MENU_SAVE = Menu.FIRST

class CreateBidFragment : Fragment() {
    /**
     * Built on first access, which is in onCreate; the cast throws if the arguments lack a
     * BidSeeds under ARG_SEED_DATA. ViewModelProvider scoped to this fragment returns the same
     * instance across recreations, so the seeds only matter the first time.
     */
    private val viewModel: CreateBidViewModel by lazy {
        val seeds = (arguments as Bundle).getSerializable(ARG_SEED_DATA) as BidSeeds
        val factory = CreateBidViewModel.Factory(seeds)
        ViewModelProvider(this, factory).get(CreateBidViewModel::class.java)
    }
    /**
     * Keys of option lists placed in ViewModelCache for open pickers; all are dropped on the next
     * onActivityResult, whatever its outcome.
     */
    private val viewModelKeysToClearOnResult = mutableSetOf<String>()
    private lateinit var spinner: View
    private lateinit var list: ViewGroup
    private lateinit var climbNameTextView: TextView
    private lateinit var usernameTextView: TextView
    private lateinit var dateTextView: TextView
    private lateinit var timeTextView: TextView
    private lateinit var angleTextView: TextView
    /**
     * Unlike the other row views this one is nullable, so update() reaches it through safe calls.
     */
    private var bidCountTextView: TextView? = null
    private lateinit var commentEditText: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Every state change redraws the screen; LiveData delivers only while the fragment is
        // started, which is after onCreateView has set the views update() touches.
        viewModel.state.observe(this) { update() }

        // Required so onCreateOptionsMenu is called and the Save item can appear.
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)

        // The Save item is left out while SAVING; update() invalidates the menu after each state
        // change, so the item comes back once saving ends.
        val state = viewModel.state.value
        if (state != CreateBidViewModel.State.SAVING) {
            val item = menu.add(0, MENU_SAVE, 0, R.string.Save)
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The keyboard is hidden for any item, including the Up button.
        hideKeyboard()
        return if (item.itemId == MENU_SAVE) {
            onSaveClicked()
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_create_bid, container, false)
        view.applyNavigationBarInset()

        val toolbar: Toolbar = view.findViewById(R.id.toolbar)
        toolbar.applyStatusBarInset()
        (activity as? AppCompatActivity)?.let {
            it.setSupportActionBar(toolbar)
            val actionBar = it.supportActionBar
            actionBar?.setDisplayHomeAsUpEnabled(true)
        }

        spinner = view.findViewById(R.id.spinner)

        list = view.findViewById(R.id.list)

        run {
            // Climb row is read-only; tapping it only dismisses the keyboard.
            val row = inflater.inflate(R.layout.list_item_detail, list, false)
            list.addView(row)

            val label: TextView = row.findViewById(R.id.label)
            label.setText(R.string.Climb)
            climbNameTextView = row.findViewById(R.id.detail)

            row.setOnClickListener {
                hideKeyboard()
            }
        }

        run {
            val row = inflater.inflate(R.layout.list_item_detail, list, false)
            list.addView(row)

            val label: TextView = row.findViewById(R.id.label)
            label.setText(R.string.User)
            usernameTextView = row.findViewById(R.id.detail)

            row.setOnClickListener {
                hideKeyboard()
            }
        }

        run {
            // Date and time share one row but have separate tap targets, each opening its own
            // picker for climbedAt.
            val row = inflater.inflate(R.layout.list_item_date_and_time, list, false)
            list.addView(row)

            val label: TextView = row.findViewById(R.id.label)
            label.setText(R.string.Date)

            dateTextView = row.findViewById(R.id.date)
            timeTextView = row.findViewById(R.id.time)

            dateTextView.setOnClickListener {
                onDateClicked()
            }
            timeTextView.setOnClickListener {
                onTimeClicked()
            }
        }

        run {
            val row = inflater.inflate(R.layout.list_item_detail, list, false)
            list.addView(row)

            val label: TextView = row.findViewById(R.id.label)
            label.setText(R.string.Angle)
            angleTextView = row.findViewById(R.id.detail)

            row.setOnClickListener {
                onAngleClicked()
            }
        }

        run {
            val row = inflater.inflate(R.layout.list_item_detail, list, false)
            list.addView(row)

            val label: TextView = row.findViewById(R.id.label)
            label.setText(R.string.Attempts)
            bidCountTextView = row.findViewById(R.id.detail)

            row.setOnClickListener {
                onBidCountClicked()
            }
        }

        run {
            val row = inflater.inflate(R.layout.list_item_comment, list, false)
            list.addView(row)

            val label: TextView = row.findViewById(R.id.label)
            label.setText(R.string.Comment)
            commentEditText = row.findViewById(R.id.comment)
            // The text is set before the watcher is attached, so filling it in does not write back
            // into the view model.
            commentEditText.setText(viewModel.comment)

            // Keep the view model's comment in sync with the edit text
            commentEditText.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

                override fun afterTextChanged(s: Editable?) {
                    // Every edit copies the whole text, keeping viewModel.comment equal to the
                    // field's contents.
                    viewModel.comment = commentEditText.text.toString()
                }
            })
        }

        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // First fill of the rows, done once the views from onCreateView exist.
        update()
    }

    private fun onDateClicked() {
        hideKeyboard()

        // The picker starts at the current climbedAt and reports back through onActivityResult
        // with REQUEST_DATE; with no fragmentManager the dialog is not shown.
        val fragment = DatePickerFragment.newInstance(viewModel.climbedAt)
        fragment.setTargetFragment(this, REQUEST_DATE)
        fragmentManager?.let {
            fragment.show(it, "DatePickerFragment")
        }
    }

    private fun onTimeClicked() {
        hideKeyboard()

        val fragment = TimePickerFragment.newInstance(viewModel.climbedAt)
        fragment.setTargetFragment(this, REQUEST_TIME)
        fragmentManager?.let {
            fragment.show(it, "TimePickerFragment")
        }
    }

    private fun onAngleClicked() {
        hideKeyboard()

        // When readLayout returns null nothing opens. Each angle of the layout's product becomes
        // an option whose value is the number and whose label adds a degree sign, e.g. 40 gives
        // value "40" and label "40°". Only the cache key goes to the picker, and it is recorded
        // for clearing.
        AllServices.readLayout(viewModel.climb.layoutId)?.let { layout ->
            val angles = AllServices.readAngles(layout.productId)
            val options = angles.map { angle ->
                SinglePickerOption("$angle", "$angle°")
            }
            val modelKey = ViewModelCache.cacheViewModel(options)
            viewModelKeysToClearOnResult.add(modelKey)

            val title = getString(R.string.angle)
            val fragment = SinglePickerFragment.newInstance(
                title, modelKey, "${viewModel.angle}", null)
            fragment.setTargetFragment(this, REQUEST_ANGLE)
            fragmentManager?.let {
                fragment.show(it, "SinglePickerFragment")
            }
        }
    }

    private fun onBidCountClicked() {
        hideKeyboard()

        // Same pattern as the angle picker, with value and label both the plain count and the
        // current bidCount preselected.
        val counts = viewModel.bidCounts
        val options = counts.map { count ->
            SinglePickerOption("$count", "$count")
        }
        val modelKey = ViewModelCache.cacheViewModel(options)
        viewModelKeysToClearOnResult.add(modelKey)

        val title = getString(R.string.Attempts)
        val fragment = SinglePickerFragment.newInstance(
            title, modelKey, "${viewModel.bidCount}", null)
        fragment.setTargetFragment(this, REQUEST_BID_COUNT)
        fragmentManager?.let {
            fragment.show(it, "SinglePickerFragment")
        }
    }

    private fun hideKeyboard() {
        // The list's window token is used to close the keyboard; requesting focus on the list
        // draws it away from the comment field when the list can take focus.
        val view: View = list
        val context = view.context
        val imm =
            context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        imm?.hideSoftInputFromWindow(view.windowToken, 0)
        view.requestFocus()
    }

    private fun update() {
        // SAVED ends the screen: an empty intent with RESULT_OK is returned and the activity
        // finishes, so no rows are redrawn.
        if (viewModel.state.value == CreateBidViewModel.State.SAVED) {
            val activity = requireActivity()
            val intent = Intent()
            activity.setResult(Activity.RESULT_OK, intent)
            activity.finish()
            return
        }

        val state = viewModel.state.value
        // Spinner is visible only while the state is SAVING.
        spinner.visibility = if (state == CreateBidViewModel.State.SAVING) {
            View.VISIBLE
        } else {
            View.GONE
        }

        val context = context

        climbNameTextView.text = viewModel.climb.name

        // When readUser finds no user the row shows an empty name.
        val user = AllServices.readUser(viewModel.userID)
        val username = user?.username ?: ""
        usernameTextView.text = username

        val climbedAt = viewModel.climbedAt
        dateTextView.text = dateFormatter.format(climbedAt)
        // Colors are applied only while a context is attached; the text itself is set regardless.
        context?.let {
            val color = ContextCompat.getColor(it, R.color.colorPrimary)
            dateTextView.setTextColor(color)
        }
        timeTextView.text = timeFormatter.format(climbedAt)
        context?.let {
            val color = ContextCompat.getColor(it, R.color.colorPrimary)
            timeTextView.setTextColor(color)
        }

        val angle = viewModel.angle
        // Displayed the same way as the picker labels, e.g. 40 shows as "40°".
        angleTextView.text = "${angle}°"
        context?.let {
            val color = ContextCompat.getColor(it, R.color.colorPrimary)
            angleTextView.setTextColor(color)
        }

        bidCountTextView?.let {
            it.text = "${viewModel.bidCount}"
            context?.let {
                val color = ContextCompat.getColor(it, R.color.colorPrimary)
                bidCountTextView?.setTextColor(color)
            }
        }

        // Each update that sees FAILED shows a new dialog whose OK button only closes it;
        // clearFailed is called right after showing it.
        if (viewModel.state.value == CreateBidViewModel.State.FAILED) {
            val alertDialog =
                AlertDialog.Builder(requireContext()).create()
            alertDialog.setTitle("Alert")
            alertDialog.setMessage("Could not save data.")
            alertDialog.setButton(
                AlertDialog.BUTTON_POSITIVE, "OK"
            ) { dialog, which -> }
            alertDialog.show()

            viewModel.clearFailed()
        }

        // Rebuilds the menu so onCreateOptionsMenu can add or drop Save for the current state.
        activity?.invalidateOptionsMenu()
    }

    private fun onSaveClicked() {
        viewModel.save()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Cached option lists are freed on every result, including cancelled ones, before any
        // checks.
        ViewModelCache.clearCaches(viewModelKeysToClearOnResult)
        viewModelKeysToClearOnResult.clear()
        // A cancelled picker or one without data leaves the view model unchanged.
        if (resultCode != Activity.RESULT_OK || data == null) {
            return
        }
        if (requestCode == REQUEST_DATE || requestCode == REQUEST_TIME) {
            // Both the date and time pickers return a whole Date under "date", which replaces
            // climbedAt outright; a missing extra throws and is not caught here.
            val climbedAt = data.getSerializableExtra("date") as? Date
                ?: throw NullPointerException(
                    "CreateBidFragment: onActivityResult: date value not in extras."
                )
            viewModel.climbedAt = climbedAt
            update()
        } else if (requestCode == REQUEST_ANGLE) {
            val text = data.getSerializableExtra("value") as? String
                ?: throw NullPointerException(
                    "CreateBidFragment: onActivityResult: angle value not in extras."
                )
            // The value is the option string built in onAngleClicked, e.g. "40" gives 40; text
            // that is not an integer makes toInt throw.
            val angle = text.toInt()
            viewModel.angle = angle
            update()
        } else if (requestCode == REQUEST_BID_COUNT) {
            val text = data.getSerializableExtra("value") as? String
                ?: throw NullPointerException(
                    "CreateBidFragment: onActivityResult: bidCount value not in extras."
                )
            // Parsed the same way as the angle, from the option strings built in
            // onBidCountClicked.
            val count = text.toInt()
            viewModel.bidCount = count
            update()
        }
    }

    companion object {
        /**
         * Stores the seeds under ARG_SEED_DATA so the viewModel initializer can read them back
         * when the fragment is created.
         */
        fun newInstance(seedData: BidSeeds): Fragment {
            val fragment = CreateBidFragment()
            fragment.arguments = Bundle().apply {
                putSerializable(ARG_SEED_DATA, seedData)
            }
            return fragment
        }
    }
}
