/*
 * Shows the walls offered for a climb and returns to the caller once one is picked. startIntent
 * puts the climb UUID in an extra, and the lazy viewModel reads it and hands it to
 * ReconfigureWallViewModel through its Factory the first time onCreate touches the view model.
 * onCreate then observes the state, starts load and builds the layout in code: a CoordinatorLayout
 * holding a CircuitPickerView list. The adapter reads viewModel.walls directly, so rows appear
 * only after LOADED triggers a refresh. Tapping a row caches that wall, sets RESULT_OK with an
 * empty intent and finishes; Up finishes without setting a result.
 */
package com.galvira.auroraboard.controller

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galvira.auroraboard.R
import com.galvira.auroraboard.model.Wall
import com.galvira.auroraboard.service.AllServices
import com.galvira.auroraboard.view.CircuitPickerView
import com.galvira.auroraboard.view.pixelsFromDeviceIndependentPixels

/**
 * Written by startIntent and read back by climbUUID, so both sides must use this same key.
 */
private const val EXTRA_CLIMB_UUID = "com.galvira.kilterboard.climbUUID"

class ReconfigureWallActivity: AppCompatActivity() {

    // Fields

    // Configured from intent.
    private val viewModel: ReconfigureWallViewModel by lazy {
        val intent = intent
        // Runs on first access, which is the observe call in onCreate; it throws
        // NullPointerException if the extra is absent.
        val climbUUID = climbUUID(intent)
        val viewModelFactory = ReconfigureWallViewModel.Factory(climbUUID)
        // ViewModelProvider keeps one instance per activity across configuration changes, so the
        // factory only builds it the first time.
        ViewModelProvider(this,viewModelFactory)[ReconfigureWallViewModel::class.java]
    }

    /**
     * Created with the activity; it reads walls from viewModel only at bind time, so it can exist
     * before the view model does.
     */
    private val adapter = Adapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // walls is assigned just before state becomes LOADED, so a full refresh then shows the
        // whole list; INITIAL and LOADING leave the list empty.
        viewModel.state.observe(this, {
            when (it) {
                ReconfigureWallViewModel.State.LOADED -> adapter.notifyDataSetChanged()
                else -> {}
            }
        })
        // load returns at once unless state is INITIAL, so a recreated activity that gets the same
        // view model back does not fetch again.
        viewModel.load()

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        val context: Context = this

        // Layout
        val layout = CoordinatorLayout(context)
        layout.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

        // RecyclerView
        val recyclerView: RecyclerView = CircuitPickerView(context)
        recyclerView.apply {
            layoutParams = CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

            // Keeps the side and top padding but leaves 84dp, converted to pixels, of empty space
            // below the last row.
            setPadding(
                paddingLeft,
                paddingTop,
                paddingRight,
                context.pixelsFromDeviceIndependentPixels(84f).toInt())

            layoutManager = LinearLayoutManager(context)
            this.adapter = this@ReconfigureWallActivity.adapter
        }
        layout.addView(recyclerView)

        setContentView(layout)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The Up arrow enabled in onCreate acts as cancel: the activity finishes without
            // calling setResult, and the super call still runs.
            android.R.id.home -> onCancelClicked()
        }

        return super.onOptionsItemSelected(item)
    }

    private fun onWallClicked(wall: Wall) {
        Log.d("<AuroraBoard>", "<setting><" +
            "ReconfigureWallActivity><" +
            "onClimbSaved" +
            "> BEGIN")

        // The chosen wall is handed to AllServices before returning, because the result intent
        // carries no data and the caller gets only RESULT_OK.
        viewModel.cacheRecentlyUsedWall(wall)

        val result = resultIntent()
        setResult(Activity.RESULT_OK,result)
        finish()

        Log.d("<AuroraBoard>", "<setting><" +
            "ReconfigureWallActivity><" +
            "onClimbSaved" +
            "> END")
    }

    private fun onCancelClicked() {
        finish()
    }

    companion object {
        fun startIntent(
            climbUUID: String
        ): Intent {
            val result = Intent()

            val className = ReconfigureWallActivity::class.java.canonicalName.toString()
            // The activity is addressed by explicit package and class name, so building the intent
            // needs no Context.
            result.setClassName("com.galvira.kilterboard",className)

            result.putExtra(EXTRA_CLIMB_UUID,climbUUID)
            return result
        }

        private fun resultIntent(
        ): Intent {
            return Intent()
        }

        private fun climbUUID(
            intent: Intent
        ): String {
            // The safe cast sends both a missing extra and a non-String value to the
            // NullPointerException.
            return intent.getSerializableExtra(EXTRA_CLIMB_UUID) as? String ?: run { throw NullPointerException(
                "<ReconfigureWallActivity> No climb UUID in intent extras."
            )}
        }
    }

    // Adapter
    private inner class Adapter : RecyclerView.Adapter<ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = layoutInflater.inflate(R.layout.list_item_description_checkmark,parent,false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
            val walls = viewModel.walls

            // A position outside the current walls list binds a placeholder row instead of
            // throwing.
            if (position>=0 && position<walls.size)
                viewHolder.setItem(walls[position])
            else
                viewHolder.clearItem()
        }

        /**
         * Stays zero until loading finishes, because walls starts as an empty list.
         */
        override fun getItemCount(): Int = viewModel.walls.size
    }

    // View Holder
    private inner class ViewHolder(
        itemView: View
    ): RecyclerView.ViewHolder(itemView),View.OnClickListener {

        /**
         * Non-null only while the row shows a resolved wall, so taps on placeholder rows do
         * nothing.
         */
        private var wall: Wall? = null

        init {
            itemView.setOnClickListener(this)
        }

        fun setItem(
            wall: Wall
        ) {
            this.wall = wall

            val productSize = AllServices.readProductSize(wall.productSizeId)
            // A wall whose productSizeId resolves to no product size falls back to the
            // placeholder, which also clears wall so that row cannot be picked.
            if (productSize==null) { clearItem(); return }

            itemView.findViewById<TextView>(R.id.label)
                .text = productSize.name

            itemView.findViewById<TextView>(R.id.description)
                .text = productSize.description

            // The checkmark is hidden on every row in this list, whether the row is resolved or a
            // placeholder.
            itemView.findViewById<ImageView>(R.id.checkmark).visibility = View.GONE
        }

        fun clearItem() {
            this.wall = null

            itemView.findViewById<TextView>(R.id.label)
                .text = "[unknown]"

            itemView.findViewById<TextView>(R.id.description)
                .text = ""

            itemView.findViewById<ImageView>(R.id.checkmark).visibility = View.GONE
        }

        override fun onClick(view: View) {
            wall?.let {
                onWallClicked(it)
            }
        }

    }
}
