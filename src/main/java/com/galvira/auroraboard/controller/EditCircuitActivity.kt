/*
 * Lets the user edit a circuit's name, description, color and privacy, then save it through
 * EditCircuitViewModel. The circuit and a title string resource arrive as intent extras built by
 * startIntent. label() reads the circuit back to seed the view model, and each input writes into
 * the view model as the user types or taps. Saving starts from the options menu. update() runs at
 * creation and on every state change: it toggles the spinner, rebuilds the menu and shows an alert
 * on failure, or on success returns the saved circuit as the activity result and finishes.
 */
package com.galvira.auroraboard.controller

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.GestureDetector
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.galvira.auroraboard.R
import com.galvira.auroraboard.model.CircuitDetails
import com.galvira.auroraboard.model.mapCircuitColorToDisplayColor
import java.util.ArrayList
import android.widget.LinearLayout
import android.widget.Space

/**
 * Implements OnCheckedChangeListener only to receive changes from the privacy switch.
 */
class EditCircuitActivity : AppCompatActivity(), CompoundButton.OnCheckedChangeListener {
    private lateinit var isPrivateSwitch: SwitchCompat
    private lateinit var spinner: View

    /**
     * Built on first access from the circuit in the launching intent. ViewModelProvider keeps the
     * same instance across configuration changes, so after a rotation the edited values are shown,
     * not the intent's.
     */
    private val viewModel: EditCircuitViewModel by lazy {
        ViewModelProvider(
            this,
            EditCircuitViewModel.Factory(
                label(intent)
            )
        ).get(EditCircuitViewModel::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.edit_circuit)

        // Clear focus on blank space touch.
        val detector = GestureDetector(
            this,
            object : GestureDetector.SimpleOnGestureListener() {
                // Returning false leaves the tap unmarked as handled after the keyboard is hidden.
                override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
                    clearFocusedTextEdit()
                    return false
                }
            })
        // Passes every touch on the root to the detector but returns false, so the touch is not
        // consumed and normal handling continues.
        findViewById<View>(R.id.root).setOnTouchListener { _, event ->
            detector.onTouchEvent(event)
            false
        }

        findViewById<Toolbar>(R.id.toolbar).also {
            setSupportActionBar(it)
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
        }

        spinner = findViewById(R.id.spinner)

        val title = findViewById<TextView>(R.id.title)
        // titleRes throws if the intent lacks the title extra, so this screen must be launched
        // with an intent from startIntent.
        title.text = getString(titleRes(intent))

        val colorGroup = findViewById<RadioGroup>(R.id.color_group)
        var checkedButton: RadioButton? = null
        // Builds the palette list. A current color that is not standard goes first so it stays
        // selectable: a circuit colored 123456 gets eight buttons, while one with a standard color
        // gets seven.
        ArrayList<String>().also {
            if (viewModel.color !in stdColors) {
                it.add(viewModel.color)
            }
            it.addAll(stdColors)
        }.forEach { color ->
            val button = RadioButton(this).also {
                it.layoutParams = RadioGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                // Tints the radio drawable with the display form of the color, parsed as #RRGGBB;
                // Color.parseColor throws IllegalArgumentException if the mapped string is not a
                // valid color.
                it.buttonTintList =
                    ColorStateList.valueOf(Color.parseColor("#${mapCircuitColorToDisplayColor(color)}"))
                it.setButtonDrawable(R.drawable.label_radio_button)
            }
            // Remembers the button matching the current color; once it is found, it is re-checked
            // after each later button is added.
            if (viewModel.color == color) {
                checkedButton = button
            }
            // A click writes the color straight into the view model; nothing reads the group's
            // checked state.
            button.setOnClickListener { _ ->
                viewModel.color = color
                clearFocusedTextEdit()
            }
            colorGroup.addView(button)
            checkedButton?.isChecked = true
            // A zero-width Space with weight 1 after each button shares the leftover row width
            // equally, spreading the buttons evenly.
            colorGroup.addView(flexibleHorizontalSpace(this))
        }

        findViewById<EditText>(R.id.name_input).also { nameInput ->
            nameInput.filters += InputFilter.LengthFilter(50)
            nameInput.setText(viewModel.name)
            nameInput.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                    // Stores the trimmed text and rebuilds the menu, so Save is enabled only while
                    // the trimmed name is non-empty; a name of three spaces leaves Save disabled.
                    viewModel.name = nameInput.text.toString().trim()
                    invalidateOptionsMenu()
                }

                override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                    // pass
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    // pass
                }
            })
        }

        findViewById<EditText>(R.id.description_input).also { descriptionInput ->
            descriptionInput.setText(viewModel.description)
            descriptionInput.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                    // The menu is not rebuilt here because Save depends only on the name.
                    viewModel.description = descriptionInput.text.toString().trim()
                }

                override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                    // pass
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    // pass
                }
            })
        }

        isPrivateSwitch = findViewById(R.id.is_private)
        // The switch shows privacy, the inverse of isPublic. The listener is attached after the
        // initial value is set, so that value is not echoed back.
        isPrivateSwitch.isChecked = !viewModel.isPublic
        isPrivateSwitch.setOnCheckedChangeListener(this)


        // Applies the current state once, then again on each change; LiveData also delivers the
        // current value to a new observer once the activity starts.
        update()
        viewModel.state.observe(this, Observer { update() })
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        // No Save item is added while a save is in progress, so the menu cannot start a second
        // save.
        if (viewModel.state.value != EditCircuitViewModel.State.SAVING) {
            menu.add(
                Menu.NONE,
                MENU_SAVE,
                Menu.NONE,
                R.string.Save
            ).also {
                it.isEnabled = viewModel.done()
                it.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
            }
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            MENU_SAVE -> {
                onSaveClicked()
                return true
            }
            // Up discards the edits; the activity finishes without setting a result.
            android.R.id.home -> {
                onCancelClicked()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    private fun onCancelClicked() {
        clearFocusedTextEdit()
        finish()
    }

    /**
     * Hides the soft keyboard and moves focus to the stack view, so no text field keeps it.
     */
    private fun clearFocusedTextEdit() {
        val view = findViewById<View>(R.id.stack)
        val inputMethodManager =
            view.context
                .getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        inputMethodManager?.hideSoftInputFromWindow(view.windowToken, 0)
        view.requestFocus()
    }

    /**
     * p0 is the button whose state changed and p1 its new checked state. Checked means private, so
     * isPublic is stored inverted.
     */
    override fun onCheckedChanged(p0: CompoundButton?, p1: Boolean) {
        clearFocusedTextEdit()
        if (p0 == isPrivateSwitch) {
            viewModel.isPublic = !p1
        }
    }


    private fun onSaveClicked() {
        clearFocusedTextEdit()
        viewModel.save()
    }

    private fun update() {
        // On SAVED with details present, returns those details as RESULT_OK and finishes before
        // touching any view.
        if (viewModel.state.value == EditCircuitViewModel.State.SAVED) {
            viewModel.savedDetails?.let {
                setResult(Activity.RESULT_OK, resultIntent(it))
                finish()
                return
            }
        }
        if (viewModel.state.value == EditCircuitViewModel.State.SAVING) {
            spinner.visibility = View.VISIBLE
        } else {
            spinner.visibility = View.GONE
        }
        invalidateOptionsMenu()
        // The alert is shown once per failure: clearFailed resets the state to INITIAL, and the
        // update that follows shows no dialog.
        if (viewModel.state.value == EditCircuitViewModel.State.FAILED) {
            AlertDialog.Builder(this).create().also {
                it.setTitle("Alert")
                it.setMessage("Could not save data.")
                it.setButton(AlertDialog.BUTTON_POSITIVE, "OK")
                { _, _ -> }
                it.show()
            }
            viewModel.clearFailed()
        }
    }

    companion object {
        /**
         * Builds the launching intent. Both extras are required, because titleRes and label throw
         * NullPointerException when either is missing.
         */
        fun startIntent(titleRes: Int, label: CircuitDetails): Intent {
            val intent = Intent()
            intent.setClassName(
                "com.galvira.kilterboard",
                EditCircuitActivity::class.java.canonicalName.toString()
            )

            intent.putExtra(EXTRA_TITLE_RES, titleRes)
            intent.putExtra(EXTRA_CIRCUIT, label)

            return intent
        }

        private fun resultIntent(circuit: CircuitDetails) =
            Intent().also { it.putExtra(EXTRA_CIRCUIT, circuit) }

        /**
         * The Int extra is read with getSerializableExtra, which returns it boxed.
         */
        private fun titleRes(intent: Intent) =
            intent.getSerializableExtra(EXTRA_TITLE_RES) as? Int
                ?: throw NullPointerException("<EditCircuitActivity> No title resource in intent extras.")

        /**
         * Reads back the circuit stored by startIntent and throws if it is absent or not a
         * CircuitDetails; the view model's lazy initializer relies on it.
         */
        fun label(intent: Intent) =
            intent.getSerializableExtra(EXTRA_CIRCUIT) as? CircuitDetails
                ?: throw NullPointerException("<EditCircuitActivity> No circuit in intent extras.")
    }
}

private const val MENU_SAVE = 1
private const val EXTRA_TITLE_RES = "com.galvira.kilterboard.titleRes"
private const val EXTRA_CIRCUIT = "com.galvira.kilterboard.label"

/**
 * Standard palette as six-digit hex strings without a leading #, in button order.
 */
private val stdColors =
    listOf(
        "808080", // gray
        "FF0000", // red
        "FF8000", // orange
        "00CC00", // green [dark]
        "0000FF", // blue
        "8000FF", // violet
        "FF00FF" // magenta
    )

private fun flexibleHorizontalSpace(context: Context) = Space(context).also {
    it.layoutParams =
        LinearLayout.LayoutParams(
            0,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            1f
        )
}
