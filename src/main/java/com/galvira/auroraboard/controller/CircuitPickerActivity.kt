/*
 * Lets the user tick circuits in a list and returns the chosen UUID set to the caller. A caller
 * builds the launch intent with startIntent, which carries a title resource and the UUIDs selected
 * at the start. In onCreate the activity reads those extras, seeds the view model with the UUIDs
 * and asks it to load circuit details in the background. The adapter reads the view model's items,
 * and each row click flips that item's selection in the view model's set before the list redraws.
 * Pressing Up returns the current set as an OK result and closes the screen.
 */
package com.galvira.auroraboard.controller

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galvira.auroraboard.R
import com.galvira.auroraboard.view.CircuitPickerItemView
import com.galvira.auroraboard.view.CircuitPickerView
import java.util.ArrayList

/**
 * Menu item id for Clear. It must differ from android.R.id.home, because onOptionsItemSelected
 * matches both ids in the same when block.
 */
private const val MENU_CLEAR: Int = 1

private const val EXTRA_TITLE_RES = "com.galvira.kilterboard.titleRes"
private const val EXTRA_SELECTED_CIRCUIT_UUIDS = "com.galvira.kilterboard.selectedUUIDs"

class CircuitPickerActivity: AppCompatActivity() {

    companion object {

        /**
         * The set is sent as an ArrayList because selectedUUIDs(intent) casts the extra back to
         * that serializable type.
         */
        fun startIntent(titleRes: Int, selectedUUIDs: Set<String>): Intent = Intent().apply {
            setClassName("com.galvira.kilterboard", CircuitPickerActivity::class.java.canonicalName!!)
            putExtra(EXTRA_TITLE_RES, titleRes)
            putExtra(EXTRA_SELECTED_CIRCUIT_UUIDS, ArrayList(selectedUUIDs))
        }

        private fun resultIntent(selectedCircuitUUIDs: Set<String>): Intent = Intent().apply {
            putExtra(EXTRA_SELECTED_CIRCUIT_UUIDS, ArrayList(selectedCircuitUUIDs))
        }

        /**
         * Used by the view model on the launch intent and by callers on the result intent. A
         * missing or wrongly typed extra throws, so it never silently yields an empty set.
         */
        fun selectedUUIDs(intent: Intent): Set<String> = (
            intent.getSerializableExtra(EXTRA_SELECTED_CIRCUIT_UUIDS) as? ArrayList<String>
        )?.toSet() ?: throw NullPointerException("<CircuitPickerActivity> No selected UUIDs in intent extras.")

        private fun titleRes(intent: Intent): Int = (
            intent.getSerializableExtra(EXTRA_TITLE_RES) as? Int
        ) ?: throw NullPointerException("<CircuitPickerActivity> No title resource in intent extras.")
    }

    /**
     * Lazy, so the intent is read only when onCreate first touches viewModel. The provider keeps
     * the same instance across configuration changes, so the factory's UUIDs seed only the first
     * instance.
     */
    private val viewModel by lazy {
        val selectedUUIDs = selectedUUIDs(intent)
        ViewModelProvider(this, CircuitPickerViewModel.Factory(selectedUUIDs)).get(CircuitPickerViewModel::class.java)
    }
    private val adapter = Adapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // LiveData delivers its current value when the observer becomes active, so a recreated
        // activity whose view model is already LOADED still refreshes the list.
        viewModel.state.observe(this, Observer { state ->
            if (state == CircuitPickerViewModel.State.LOADED) {
                adapter.notifyDataSetChanged()
            }
        })
        // load() returns early unless the state is INITIAL, so calling it on every onCreate starts
        // at most one background read.
        viewModel.load()

        val intent = getIntent()
        title = getString(titleRes(intent))

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        setContentView(
            CircuitPickerView(this).apply {
                layoutManager = LinearLayoutManager(this@CircuitPickerActivity)
                adapter = this@CircuitPickerActivity.adapter
            }
        )
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        menu.add(0, MENU_CLEAR, 0, R.string.Clear).apply {
            setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            MENU_CLEAR -> {
                onClearClicked()
                return true
            }
            android.R.id.home -> {
                onHomeClicked()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    /*
     * INTERNAL HELPERS
     */

    private fun onClearClicked() {
        viewModel.clearSelectedUUIDs()
        adapter.notifyDataSetChanged()
    }

    private fun onHomeClicked() {
        // Selections live only in the view model, so this snapshot includes every toggle and clear
        // made since launch.
        setResult(Activity.RESULT_OK, resultIntent(viewModel.getSelectedUUIDs()))
        finish()
    }

    /*
     * RECYCLER VIEW
     */

    private inner class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView), View.OnClickListener {

        /**
         * Kept so onClick can toggle the model behind this row. It is null after clearItem, so a
         * click on a cleared row does nothing.
         */
        private var item: CircuitPickerViewModel.Item? = null

        init {
            itemView.setOnClickListener(this)
        }

        fun setItem(item: CircuitPickerViewModel.Item) {
            this.item = item
            (itemView as? CircuitPickerItemView)?.setItem(item)
        }

        fun clearItem() {
            this.item = null
            (itemView as? CircuitPickerItemView)?.clearItem()
        }

        /*
         * View.OnClickListener
         */

        override fun onClick(view: View) {
            item?.let {
                // The setter adds or removes the circuit's UUID in the view model's set. For
                // example, an unselected row becomes selected by adding its UUID, and the full
                // redraw then updates how the row looks.
                it.selected = !it.selected
                adapter.notifyDataSetChanged()
            }
        }
    }

    private inner class Adapter: RecyclerView.Adapter<ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(CircuitPickerItemView(this@CircuitPickerActivity))
        }

        override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
            // Until loading finishes, items is null and the count is 0. A position out of range,
            // such as 5 with three items, clears the row instead of throwing.
            viewModel.items?.let {
                if (position >= 0 && position < it.size) {
                    viewHolder.setItem(it[position])
                    return
                }
            }
            viewHolder.clearItem()
        }

        override fun getItemCount(): Int {
            return viewModel.items?.size ?: 0
        }
    }
}
