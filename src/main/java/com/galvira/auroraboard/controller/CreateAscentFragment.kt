/*
 * Presents a form for logging an ascent of one climb, backed by a CreateAscentViewModel seeded
 * from AscentSeeds in the fragment arguments. onCreateView builds the rows in code; tapping a row
 * opens a date, time or SinglePickerFragment dialog that targets this fragment with a request
 * code, and the picked value returns through onActivityResult into the view model. update()
 * redraws every row from the view model and reacts to its state: SAVING shows the spinner, FAILED
 * shows an alert, SAVED finishes the activity with RESULT_OK. Each update ends by invalidating the
 * options menu, so the save item tracks isSaveable.
 */
package com.galvira.auroraboard.controller

import android.view.Menu
import java.text.SimpleDateFormat
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.galvira.auroraboard.R
import com.galvira.auroraboard.model.AscentSeeds
import com.galvira.auroraboard.service.AllServices
import com.galvira.auroraboard.service.ViewModelCache
import com.galvira.auroraboard.viewmodel.CreateAscentViewModel
import java.util.Date

/**
 * Pattern gives a four-digit year, two-digit month and two-digit day, formatted in the default
 * locale and time zone.
 */
private val dateFormatter = SimpleDateFormat("yyyy-MM-dd")

/**
 * Twelve-hour clock with an AM/PM marker, for example "3:05 PM".
 */
private val timeFormatter = SimpleDateFormat("h:mm a")

/**
 * Request codes tell onActivityResult which picker answered, so they must stay distinct.
 */
private const val REQUEST_DATE = 1
private const val REQUEST_TIME = 2

private const val REQUEST_ANGLE = 3
private const val REQUEST_ATTEMPT = 4
private const val REQUEST_DIFFICULTY = 5

/**
 * Item id of the save action, matched in onOptionsItemSelected.
 */
private const val MENU_SAVE = Menu.FIRST

class CreateAscentFragment : Fragment(), CompoundButton.OnCheckedChangeListener {

    private lateinit var spinner: View
    private lateinit var list: ViewGroup

    private lateinit var climbNameTextView: TextView
    private lateinit var usernameTextView: TextView
    private lateinit var dateTextView: TextView
    private lateinit var timeTextView: TextView
    private lateinit var angleTextView: TextView
    private lateinit var attemptTextView: TextView
    private lateinit var firstStar: ImageView
    private lateinit var secondStar: ImageView
    private lateinit var thirdStar: ImageView
    private lateinit var difficultyTextView: TextView
    /**
     * Stays null unless the session user may "benchmark"; then update skips it through the safe
     * call and onCheckedChanged never matches it.
     */
    private var isBenchmarkSlider: SwitchCompat? = null
    private lateinit var commentEditText: EditText

    /**
     * Lazy, so the seeds are read from the arguments set by newInstance on first use in onCreate.
     * ViewModelProvider keeps one instance per fragment scope, so the factory and its seeds only
     * matter when that instance is first created.
     */
    private val viewModel: CreateAscentViewModel by lazy {
        val seeds = (arguments as Bundle).getSerializable("seedData") as AscentSeeds
        val factory = CreateAscentViewModel.Factory(seeds)
        ViewModelProvider(this, factory).get(CreateAscentViewModel::class.java)
    }
    /**
     * Keys of picker option lists placed in ViewModelCache by the row handlers; all of them are
     * cleared when any picker result arrives.
     */
    private val viewModelKeysToClearOnResult = mutableSetOf<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Any state change of the view model redraws the whole form.
        viewModel.state.observe(this, Observer{ update() })

        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)

        // While SAVING no save item is added, and otherwise it is enabled only when the view model
        // reports the form saveable.
        if (viewModel.state.value != CreateAscentViewModel.State.SAVING) {
            val saveItem = menu.add(Menu.NONE, MENU_SAVE, 0, R.string.Save)
            saveItem.isEnabled = viewModel.isSaveable()
            saveItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        hideKeyboard()
        when (item.itemId) {
            MENU_SAVE -> {
                onSaveClicked()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        val view = inflater.inflate(R.layout.fragment_create_ascent, container, false)

        (activity as? AppCompatActivity)?.setSupportActionBar(view.findViewById(R.id.toolbar))
        (activity as? AppCompatActivity)?.supportActionBar?.setDisplayHomeAsUpEnabled(true)

        spinner = view.findViewById(R.id.spinner)

        list = view.findViewById(R.id.list)

        // Each row is inflated against list with attachToRoot false and then added by hand, so its
        // layout params come from list.
        val climbListItem = inflater.inflate(R.layout.list_item_detail, list, false)
        list.addView(climbListItem)
        climbListItem.findViewById<TextView>(R.id.label).setText(R.string.Climb)
        climbNameTextView = climbListItem.findViewById<TextView>(R.id.detail)
        climbListItem.setOnClickListener { hideKeyboard() }

        val usernameListItem = inflater.inflate(R.layout.list_item_detail, list, false)
        list.addView(usernameListItem)
        usernameListItem.findViewById<TextView>(R.id.label).setText(R.string.User)
        usernameTextView = usernameListItem.findViewById<TextView>(R.id.detail)
        usernameListItem.setOnClickListener { hideKeyboard() }

        val dateAndTimeListItem = inflater.inflate(R.layout.list_item_date_and_time, list, false)
        list.addView(dateAndTimeListItem)
        dateAndTimeListItem.findViewById<TextView>(R.id.label).setText(R.string.Date)
        dateTextView = dateAndTimeListItem.findViewById<TextView>(R.id.date)
        timeTextView = dateAndTimeListItem.findViewById<TextView>(R.id.time)
        dateTextView.setOnClickListener { onDateClicked() }
        timeTextView.setOnClickListener { onTimeClicked() }

        val angleListItem = inflater.inflate(R.layout.list_item_detail, list, false)
        list.addView(angleListItem)
        angleListItem.findViewById<TextView>(R.id.label).setText(R.string.Angle)
        angleTextView = angleListItem.findViewById<TextView>(R.id.detail)
        angleListItem.setOnClickListener { onAngleClicked() }

        val attemptListItem = inflater.inflate(R.layout.list_item_detail, list, false)
        list.addView(attemptListItem)
        attemptListItem.findViewById<TextView>(R.id.label).setText(R.string.Attempts)
        attemptTextView = attemptListItem.findViewById(R.id.detail)
        attemptListItem.setOnClickListener { onAttemptClicked() }

        val starsListItem = inflater.inflate(R.layout.list_item_stars, list, false)
        list.addView(starsListItem)
        starsListItem.findViewById<TextView>(R.id.label).setText(R.string.Quality)
        firstStar = starsListItem.findViewById(R.id.first_star)
        secondStar = starsListItem.findViewById(R.id.second_star)
        thirdStar = starsListItem.findViewById(R.id.third_star)
        firstStar.setOnClickListener { onStarClicked(1) }
        secondStar.setOnClickListener { onStarClicked(2) }
        thirdStar.setOnClickListener { onStarClicked(3) }

        val difficultyListItem = inflater.inflate(R.layout.list_item_detail, list, false)
        list.addView(difficultyListItem)
        difficultyListItem.findViewById<TextView>(R.id.label).setText(R.string.Difficulty)
        difficultyTextView = difficultyListItem.findViewById(R.id.detail)
        difficultyListItem.setOnClickListener { onDifficultyClicked() }

        if (AllServices.canSessionUser("benchmark")) {
            val benchmarkListItem = inflater.inflate(R.layout.list_item_slider, null)
            list.addView(benchmarkListItem)
            benchmarkListItem.findViewById<TextView>(R.id.label).setText(R.string.Benchmark)
            val slider = benchmarkListItem.findViewById<SwitchCompat>(R.id.slider)
            slider.setOnCheckedChangeListener(this)
            isBenchmarkSlider = slider
        }

        val commentListItem = inflater.inflate(R.layout.list_item_comment, list, false)
        list.addView(commentListItem)
        commentListItem.findViewById<TextView>(R.id.label).setText(R.string.Comment)
        val editText = commentListItem.findViewById<EditText>(R.id.comment)
        // The stored comment is put in before the watcher is attached, so filling the field does
        // not write back into the view model.
        editText.setText(viewModel.comment)
        commentEditText = editText
        editText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable?) {
                // Every edit stores the trimmed text; the field itself keeps the untrimmed text.
                viewModel.comment = editText.text.toString().trim()
            }
        })

        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // First full render, once the views from onCreateView exist.
        update()
    }

    /**
     * Stars pass 1, 2 or 3 as the quality; update then redraws the stars.
     */
    private fun onStarClicked(quality: Int) {
        hideKeyboard()
        viewModel.setQuality(quality)
        update()
    }

    private fun onDateClicked() {
        hideKeyboard()
        // The picker gets the current climbedAt and answers this fragment with REQUEST_DATE;
        // without a fragment manager nothing is shown.
        val datePickerFragment =
                DatePickerFragment.newInstance(viewModel.climbedAt)
        datePickerFragment.setTargetFragment(this, REQUEST_DATE)
        fragmentManager?.let {
            datePickerFragment.show(it, "DatePickerFragment")
        }
    }

    private fun onTimeClicked() {
        hideKeyboard()
        val timePickerFragment =
                TimePickerFragment.newInstance(viewModel.climbedAt)
        timePickerFragment.setTargetFragment(this, REQUEST_TIME)
        fragmentManager?.let {
            timePickerFragment.show(it, "TimePickerFragment")
        }
    }

    private fun onAngleClicked() {
        hideKeyboard()
        // Without a layout for the climb there is no product to read angles from, so the tap does
        // nothing.
        val layout = AllServices.readLayout(viewModel.climb.layoutId) ?: return

        val angles = AllServices.readAngles(layout.productId)

        // Each angle becomes an option with an integer value and a degree label, for example value
        // "40" shown as "40°".
        val pickerOptions = angles.map { angle ->
            val angle = angle.toInt()
            SinglePickerOption(
                    value = "$angle",
                    name = "${angle}°"
            )
        }
        // The picker receives only this key and reads the option list from ViewModelCache with it.
        val vmKey = ViewModelCache.cacheViewModel(pickerOptions)
        viewModelKeysToClearOnResult.add(vmKey)
        val title = getString(R.string.angle)
        val dialogFragment = SinglePickerFragment.newInstance(
                title, vmKey, viewModel.angle.toString(), null)
        dialogFragment.setTargetFragment(this, REQUEST_ANGLE)
        fragmentManager?.let {
            dialogFragment.show(it, "SinglePickerFragment")
        }
    }

    private fun onAttemptClicked() {
        hideKeyboard()
        val attempts = AllServices.readAttempts()

        // Options use the attempt id as value and the attempt name as label.
        val pickerOptions = attempts.map { attempt ->
            SinglePickerOption(
                    value = "${attempt.id}",
                    name = attempt.name
            )
        }
        val vmKey = ViewModelCache.cacheViewModel(pickerOptions)
        viewModelKeysToClearOnResult.add(vmKey)
        val title = getString(R.string.Attempts)
        val dialogFragment = SinglePickerFragment.newInstance(
                title, vmKey, viewModel.attemptId.toString(), null)
        dialogFragment.setTargetFragment(this, REQUEST_ATTEMPT)
        fragmentManager?.let {
            dialogFragment.show(it, "SinglePickerFragment")
        }
    }

    private fun onDifficultyClicked() {
        hideKeyboard()
        val listedDifficultyGrades = AllServices.readListedDifficultyGrades()

        // Routes and boulders label the same numeric difficulty differently, so the label set is
        // picked once for all options.
        val route = viewModel.climb.isRoute()

        val pickerOptions = listedDifficultyGrades.map { difficultyGrade ->
            SinglePickerOption(
                    value = "${difficultyGrade.difficulty}",
                    name = if (route) difficultyGrade.routeName else difficultyGrade.boulderName
            )
        }
        val vmKey = ViewModelCache.cacheViewModel(pickerOptions)
        viewModelKeysToClearOnResult.add(vmKey)
        val title = getString(R.string.Difficulty)
        val dialogFragment = SinglePickerFragment.newInstance(
                title, vmKey, viewModel.difficulty.toString(), null)
        dialogFragment.setTargetFragment(this, REQUEST_DIFFICULTY)
        fragmentManager?.let {
            dialogFragment.show(it, "SinglePickerFragment")
        }
    }

    /**
     * Only the benchmark slider is handled. When update sets isChecked to a different value, this
     * fires with the view model's own value.
     */
    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        hideKeyboard()
        if (buttonView == isBenchmarkSlider) {
            viewModel.setIsBenchmark(isChecked)
        }
    }

    /**
     * Hides the soft keyboard for the list's window and moves focus to list, taking it away from
     * the comment field.
     */
    private fun hideKeyboard() {
        val inputMethodManager = list.context.getSystemService(Context.INPUT_METHOD_SERVICE)
                as? InputMethodManager
        inputMethodManager?.hideSoftInputFromWindow(list.windowToken, 0)
        list.requestFocus()
    }

    private fun update() {
        // A saved ascent ends the screen at once with RESULT_OK and returns before any view is
        // touched.
        if (viewModel.state.value == CreateAscentViewModel.State.SAVED) {
            val activitySafe = requireActivity()
            activitySafe.setResult(Activity.RESULT_OK, Intent())
            activitySafe.finish()
            return
        }

        if (viewModel.state.value == CreateAscentViewModel.State.SAVING) {
            spinner.visibility = View.VISIBLE
        } else {
            spinner.visibility = View.GONE
        }

        // Null when the fragment is not attached; each color step below is then skipped.
        val context = context

        climbNameTextView.setText(viewModel.climb.name)

        usernameTextView.setText(viewModel.username)

        val climbedAt = viewModel.climbedAt
        dateTextView.text = dateFormatter.format(climbedAt)
        context?.let {
            dateTextView.setTextColor(ContextCompat.getColor(it, R.color.colorPrimary))
        }
        timeTextView.text = timeFormatter.format(climbedAt)
        context?.let {
            timeTextView.setTextColor(ContextCompat.getColor(it, R.color.colorPrimary))
        }

        val angle = viewModel.angle
        angleTextView.text = "${angle}°"
        context?.let {
            angleTextView.setTextColor(ContextCompat.getColor(it, R.color.colorPrimary))
        }

        val attemptId = viewModel.attemptId
        // A missing or unknown attempt id shows "?" in the error color.
        val attempt = if (attemptId == null) null else {
            AllServices.readAttempt(attemptId)
        }
        if (attempt == null) {
            attemptTextView.text = "?"
            context?.let {
                attemptTextView.setTextColor(ContextCompat.getColor(it, R.color.colorError))
            }
        } else {
            attemptTextView.text = attempt.name
            context?.let {
                attemptTextView.setTextColor(ContextCompat.getColor(it, R.color.colorPrimary))
            }
        }

        val quality = viewModel.quality
        val colorFilter: Int
        // Anything outside 1..3 is cleared in the view model and drawn as three empty stars in the
        // error color. Quality 2 fills the first two stars, leaves the third empty and tints all
        // three with the primary color.
        if (quality == null || quality !in 1..3) {
            viewModel.clearQuality()
            firstStar.setImageResource(R.drawable.ic_star_empty)
            secondStar.setImageResource(R.drawable.ic_star_empty)
            thirdStar.setImageResource(R.drawable.ic_star_empty)
            // With no context the tint color falls back to 0.
            colorFilter = context?.let { ContextCompat.getColor(it, R.color.colorError) } ?: 0
        } else {
            firstStar.setImageResource(
                    if (quality >= 1) R.drawable.ic_star_filled else R.drawable.ic_star_empty)
            secondStar.setImageResource(
                    if (quality >= 2) R.drawable.ic_star_filled else R.drawable.ic_star_empty)
            thirdStar.setImageResource(
                    if (quality >= 3) R.drawable.ic_star_filled else R.drawable.ic_star_empty)
            colorFilter = context?.let {
                ContextCompat.getColor(it, R.color.colorPrimary)
            } ?: 0
        }
        firstStar.setColorFilter(colorFilter)
        secondStar.setColorFilter(colorFilter)
        thirdStar.setColorFilter(colorFilter)

        val difficultyId = viewModel.difficulty
        val difficultyGrade = difficultyId?.let {
            AllServices.readDifficultyGrade(it)
        }
        // A missing or unknown difficulty id is cleared in the view model and shown as "?" in the
        // error color.
        if (difficultyGrade == null) {
            viewModel.clearDifficulty()
            difficultyTextView.text = "?"
            context?.let {
                difficultyTextView.setTextColor(ContextCompat.getColor(it, R.color.colorError))
            }
        } else {
            difficultyTextView.text = if (viewModel.climb.isRoute()) {
                difficultyGrade.routeName
            } else {
                difficultyGrade.boulderName
            }
            context?.let {
                difficultyTextView.setTextColor(ContextCompat.getColor(it, R.color.colorPrimary))
            }
        }

        // Keeps the slider in step with the view model, for example after a configuration change.
        isBenchmarkSlider?.isChecked = viewModel.getIsBenchmark()

        // update runs on every state change, so clearFailed follows the alert right away.
        if (viewModel.state.value == CreateAscentViewModel.State.FAILED) {
            val alertDialog = AlertDialog.Builder(requireContext()).create()
            alertDialog.setTitle("Alert")
            alertDialog.setMessage("Could not save data.")
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE,
                    "OK") { _, _ -> }
            alertDialog.show()
            viewModel.clearFailed()
        }
        // Rebuilds the menu so the save item reflects the state and saveability just drawn.
        activity?.invalidateOptionsMenu()
    }

    /**
     * A benchmark ascent needs confirmation first; choosing Cancel saves nothing.
     */
    private fun onSaveClicked() {
        if (viewModel.getIsBenchmark()) {
            confirmBenchmarkSave()
        } else {
            finishSave()
        }
    }

    private fun confirmBenchmarkSave() {
        val alertDialog = AlertDialog.Builder(requireContext()).create()
        alertDialog.setTitle(getString(R.string.confirm))
        alertDialog.setMessage(getString(R.string.confirm_benchmark))
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE,
                getString(R.string.Cancel)) { _, _ -> }
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE,
                getString(R.string.confirm_benchmark_ok)) { _, _ ->
            finishSave()
        }
        alertDialog.show()
    }

    private fun finishSave() {
        // Progress and outcome arrive as state changes through the observer set in onCreate.
        viewModel.save()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Option lists of every open picker are dropped on any result, including non-OK ones.
        ViewModelCache.clearCaches(viewModelKeysToClearOnResult)
        viewModelKeysToClearOnResult.clear()

        // Results other than RESULT_OK, or without data, change nothing.
        if (resultCode != Activity.RESULT_OK) return

        if (data == null) return

        when (requestCode) {
            // Both pickers return a whole Date under "date", so they share one branch; a missing
            // value throws.
            REQUEST_DATE, REQUEST_TIME -> {
                val newClimbedAt = data.getSerializableExtra("date") as? Date
                        ?: throw NullPointerException(
                        "CreateAscentFragment: onActivityResult: date value not in extras.")
                viewModel.climbedAt = newClimbedAt
                update()
            }
            REQUEST_ANGLE -> {
                // Picker values come back as strings and are parsed, for example "40" becomes 40;
                // a non-numeric string makes Integer.parseInt throw NumberFormatException.
                val angle = Integer.parseInt(data.getSerializableExtra("value") as? String
                        ?: throw NullPointerException("CreateAscentFragment: onActivityResult: " +
                        "angle value not in extras."))
                viewModel.angle = angle
                update()
            }
            REQUEST_ATTEMPT -> {
                val attemptId = Integer.parseInt(data.getSerializableExtra("value") as? String
                        ?: throw NullPointerException("CreateAscentFragment: onActivityResult: " +
                        "attempt id value not in extras."))
                viewModel.setAttemptId(attemptId)
                update()
            }
            REQUEST_DIFFICULTY -> {
                val difficulty = Integer.parseInt(data.getSerializableExtra("value") as? String
                        ?: throw NullPointerException("CreateAscentFragment: onActivityResult: " +
                        "difficulty value not in extras."))
                viewModel.setDifficulty(difficulty)
                update()
            }
        }
    }

    companion object {
        /**
         * The seed goes into the arguments, where the lazy viewModel reads it.
         */
        fun newInstance(seedData: AscentSeeds): Fragment {
            val fragment = CreateAscentFragment()
            val args = Bundle()
            args.putSerializable("seedData", seedData)
            fragment.arguments = args
            return fragment
        }
    }
}
