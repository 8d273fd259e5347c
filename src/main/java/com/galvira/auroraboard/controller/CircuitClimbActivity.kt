/*
 * Lets the user pick, create, edit and delist the circuits for one climb, with the list and its
 * save status held by CircuitClimbViewModel. Row clicks toggle selection in place. Edit and create
 * open EditCircuitActivity, delete opens DelistCircuitActivity, and their results are fed back
 * into the view model in onActivityResult. Every change to the view model's state runs update(),
 * which shows the spinner, rebuilds the menu, reports failures, or finishes with RESULT_OK once
 * saving is done. The climb UUID must be in the launching intent's extras before the view model is
 * first touched.
 */
package com.galvira.auroraboard.controller

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galvira.auroraboard.R
import com.galvira.auroraboard.model.CircuitDetails
import com.galvira.auroraboard.view.CircuitPickerItemView
import com.google.android.material.floatingactionbutton.FloatingActionButton

/**
 * Activity which lets the user choose the circuits a climb belongs to.
*/
class CircuitClimbActivity : AppCompatActivity()
{
    /**
     * Assigned in onCreate before the state observer is registered, so update() never reads it
     * uninitialised.
     */
    private lateinit var spinner: View

    /**
     * Built on first access, which is the observe call in onCreate, because the intent is not
     * available at construction; a missing climb UUID throws at that point.
     */
    private val viewModel: CircuitClimbViewModel by lazy {
        val climbUUID = climbUUID(intent)
        val factory = CircuitClimbViewModel.Factory(climbUUID)
        ViewModelProvider(this, factory).get(CircuitClimbViewModel::class.java)
    }

    /**
     * Keeps no copy of the data: every bind and count reads viewModel.items directly, so any
     * change to the list needs a notifyDataSetChanged call.
     */
    private val adapter = Adapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.circuit_climb_activity)

        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        spinner = findViewById(R.id.spinner)

        (findViewById<RecyclerView>(R.id.recycler_view)).apply {
            layoutManager = LinearLayoutManager(this@CircuitClimbActivity)
            adapter = this@CircuitClimbActivity.adapter
        }

        (findViewById<FloatingActionButton>(R.id.fab)).setOnClickListener {
            onCreateClicked()
        }

        // Registered after the spinner and adapter are set up, because update() uses both.
        viewModel.state.observe(this, Observer {
            update()
        })

        // Called after observing, so the state changes that load produces reach update().
        viewModel.load()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)

        // The Save item is left out while a save is running so it cannot be pressed twice;
        // update() calls invalidateOptionsMenu to rebuild the menu when the state changes.
        if (viewModel.state.value != CircuitClimbViewModel.State.SAVING) {
            menu.add(
                Menu.NONE,
                MENU_SAVE,
                Menu.NONE,
                R.string.Save
            ).apply {
                setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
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
            // The up arrow finishes without setting a result, so the caller gets the default
            // RESULT_CANCELED.
            android.R.id.home -> {
                onCancelClicked()
                return true
            }
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Create and edit share one request code; the returned details go through addOrReplace, which
     * handles both cases.
     */
    private fun onCreateClicked() {
        startActivityForResult(
            EditCircuitActivity.startIntent(
                R.string.Create_Circuit, CircuitDetails()
            ), REQUEST_EDIT_CIRCUIT)
    }

    private fun onEditClicked(label: CircuitDetails) {
        startActivityForResult(
            EditCircuitActivity.startIntent(
                R.string.Edit_Circuit, label
            ), REQUEST_EDIT_CIRCUIT)
    }

    /**
     * Only the item's UUID is passed; the delist screen returns a circuit UUID that is then
     * removed from the list.
     */
    private fun onDeleteClicked(item: CircuitClimbViewModel.Item) {
        startActivityForResult(
            DelistCircuitActivity.startIntent(
                item.getUuid()
            ), REQUEST_DELIST_CIRCUIT)
    }

    private fun onSaveClicked() {
        Log.d("<AuroraBoard>","<CircuitClimbActivity><onSaveClicked> BEGIN")
        viewModel.save()
    }

    private fun onCancelClicked() {
        finish()
    }

    /**
     * On SAVED, it returns straight after finish so that no further UI work runs on a finishing
     * activity.
     */
    private fun update() {
        if (viewModel.state.value == CircuitClimbViewModel.State.SAVED) {
            setResult(Activity.RESULT_OK, resultIntent())
            finish()
            return
        }

        if (viewModel.state.value == CircuitClimbViewModel.State.SAVING) {
            spinner.visibility = View.VISIBLE
        }
        else {
            spinner.visibility = View.GONE
        }

        invalidateOptionsMenu()

        adapter.notifyDataSetChanged()

        // The alert appears once for each update that sees SAVE_FAILED, and clearFailure is then
        // called on the view model.
        if (viewModel.state.value == CircuitClimbViewModel.State.SAVE_FAILED) {
            val dialog = AlertDialog.Builder(this).create()
            dialog.setTitle("Alert")
            dialog.setMessage("Could not save data.")
            dialog.setButton(
                AlertDialog.BUTTON_POSITIVE, "OK"
            ) { _, _ -> }
            dialog.show()

            viewModel.clearFailure()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Cancelled screens and results without data leave the list unchanged.
        if (resultCode != Activity.RESULT_OK) { return }
        if (data == null) { return }

        if (requestCode == REQUEST_EDIT_CIRCUIT) {
            viewModel.addOrReplace(EditCircuitActivity.label(data))
            // The list was changed directly rather than through state, so the adapter must be told
            // by hand.
            adapter.notifyDataSetChanged()
        }

        if (requestCode == REQUEST_DELIST_CIRCUIT) {
            viewModel.remove(DelistCircuitActivity.circuitUUID(data))
            adapter.notifyDataSetChanged()
        }

        super.onActivityResult(requestCode, resultCode, data)
    }

    private inner class ViewHolder(itemView: CircuitPickerItemView)
        : RecyclerView.ViewHolder(itemView), View.OnClickListener,
        CircuitPickerItemView.OnEditListener, CircuitPickerItemView.OnDeleteListener
    {
        // Null after clearItem, which makes the click, edit and delete callbacks do nothing.
        private var item: CircuitClimbViewModel.Item? = null

        init {
            itemView.setOnClickListener(this)
            itemView.setOnEditListener(this)
            itemView.setOnDeleteListener(this)
        }

        fun setItem(item: CircuitClimbViewModel.Item) {
            this.item = item
            (itemView as? CircuitPickerItemView)?.setItem(item)
        }

        fun clearItem() {
            item = null
            (itemView as? CircuitPickerItemView)?.clearItem()
        }

        override fun onClick(view: View) {
            item?.let { item ->
                item.selected = !item.selected
                // The view model's item is flipped in place, so every row is refreshed to redraw
                // its selection.
                adapter.notifyDataSetChanged()
            }
        }

        override fun onEdit() {
            item?.let { item ->
                onEditClicked(item.toCircuitDetails())
            }
        }

        override fun onDelete() {
            item?.let { item ->
                onDeleteClicked(item)
            }
        }
    }

    private inner class Adapter
        : RecyclerView.Adapter<ViewHolder>()
    {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(CircuitPickerItemView(this@CircuitClimbActivity))
        }

        override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
            val items = viewModel.items
            // A position outside the list clears the row instead of throwing.
            if (0 <= position && position < items.size) {
                viewHolder.setItem(items[position])
            }
            else {
                viewHolder.clearItem()
            }
        }

        override fun getItemCount(): Int {
            return viewModel.items.size
        }
    }

    companion object {
        fun startIntent(climbUUID: String): Intent {
            return Intent().apply {
                // The component is named explicitly, so the intent resolves only within the
                // "com.galvira.kilterboard" package.
                setClassName("com.galvira.kilterboard", CircuitClimbActivity::class.java.canonicalName!!)
                // Read back by climbUUID in this activity under the same key.
                putExtra(EXTRA_CLIMB_UUID, climbUUID)
            }
        }

        private fun resultIntent(): Intent {
            // Carries no extras; the caller learns only that the save succeeded.
            return Intent().apply {

            }
        }

        private fun climbUUID(intent: Intent): String {
            // An extra that is missing or not a String throws NullPointerException.
            return (intent.getSerializableExtra(EXTRA_CLIMB_UUID) as? String)
                ?: throw NullPointerException("<CircuitClimbActivity> No climb UUID in intent extras.")
        }
    }
}

private const val EXTRA_CLIMB_UUID = "com.galvira.kilterboard.climbUUID"

/**
 * Request codes and menu item ids are separate id spaces, so REQUEST_EDIT_CIRCUIT and MENU_SAVE
 * can both be 1.
 */
private const val REQUEST_EDIT_CIRCUIT = 1

private const val MENU_SAVE = 1

/**
 * Must differ from REQUEST_EDIT_CIRCUIT, because onActivityResult tells the two results apart by
 * this code.
 */
private const val REQUEST_DELIST_CIRCUIT = 2
