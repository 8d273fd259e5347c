/*
 * Shows one circuit: a toolbar chip with the circuit's name, colour and owner, and a list with a
 * header row (the Circuit) followed by climb rows (CircuitClimb), all read from viewModel.items.
 * Each state change of the view model runs update(). update() toggles the spinners, attaches drag
 * and swipe handling only in EDITING, refreshes the title and menu, rebinds the list, and shows an
 * alert for failure states before calling clearFailure. The menu depends on the state and on
 * whether the signed-in user owns the circuit; reorder starts editing and save persists it.
 * Clicking a climb navigates to the circuit detail screen, and onResume later scrolls back to that
 * climb and reloads when needed.
 */
package com.galvira.auroraboard.controller

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Canvas
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galvira.auroraboard.R
import com.galvira.auroraboard.model.Circuit
import com.galvira.auroraboard.model.CircuitClimb
import com.galvira.auroraboard.model.CircuitDetails
import com.galvira.auroraboard.model.mapCircuitColorToDisplayColor
import com.galvira.auroraboard.service.AllServices
import com.google.android.material.chip.Chip
import it.xabaras.android.recyclerview.swipedecorator.RecyclerViewSwipeDecorator

/**
 * Menu item ids, added in onCreateOptionsMenu and matched in onOptionsItemSelected.
 */
private const val MENU_SHARE = 1
private const val MENU_EDIT = 2
private const val MENU_REORDER = 3
private const val MENU_DELETE = 4
private const val MENU_SAVE = 5

/**
 * View types returned by getItemViewType and switched on in onCreateViewHolder.
 */
private const val HOLDER_HEADER = 0
private const val HOLDER_CLIMB = 1

/**
 * Request codes passed to startActivityForResult and matched in onActivityResult.
 */
private const val REQUEST_EDIT_CIRCUIT = 1
private const val REQUEST_DELIST_CIRCUIT = 2

class CircuitFragment: Fragment(), OnClimbClickedListener {
    /**
     * Comes from CircuitViewModelDelegate, the same delegate CircuitDetailFragment uses.
     */
    private val viewModel by CircuitViewModelDelegate()

    /**
     * These star colours are resolved on first use and then cached by lazy; if no context is
     * attached at that moment, 0 is cached for the rest of the fragment's life.
     */
    private val grey by lazy { context?.let { ContextCompat.getColor(it, R.color.greyStar) } ?: 0 }
    private val yellow by lazy { context?.let { ContextCompat.getColor(it, R.color.yellowStar) } ?: 0}

    private lateinit var loadingSpinner: View
    private lateinit var savingSpinner: View

    private lateinit var titleChip: Chip
    private lateinit var usernameView : TextView
    private lateinit var verifiedView: ImageView
    private lateinit var recyclerView: RecyclerView
    private lateinit var linearLayoutManager: LinearLayoutManager
    /**
     * The adapter keeps no copy of the data; each call reads viewModel.items, so every change to
     * that list needs a matching notify call.
     */
    private val adapter = Adapter()

    /**
     * The helper is created in onCreateView and attached or detached by update() according to the
     * state.
     */
    private lateinit var itemTouchHelper: ItemTouchHelper

    private inner class HeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val descriptionTextView: TextView = itemView.findViewById(R.id.description)

        /**
         * The header row shows only the circuit description.
         */
        fun bind(circuit: Circuit) {
            descriptionTextView.text = circuit.description
        }
    }

    private inner class Adapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount() = viewModel.items.size

        /**
         * The row type follows the runtime class of the item, and any other class throws.
         */
        override fun getItemViewType(position: Int): Int {
            val item = viewModel.items[position]
            return when(item) {
                is Circuit -> HOLDER_HEADER
                is CircuitClimb -> HOLDER_CLIMB
                else -> throw RuntimeException("<AuroraBoard><CircuitFragment><Adapter><getItemViewType> Could not determine view type for position $position.")
            }
        }

        override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val layoutInflater = LayoutInflater.from(viewGroup.context)
            return when (viewType) {
                HOLDER_HEADER -> {
                    val itemView = layoutInflater.inflate(R.layout.list_circuit_header, viewGroup, false)
                    HeaderViewHolder(itemView)
                }
                HOLDER_CLIMB -> {
                    val itemView = layoutInflater.inflate(R.layout.list_circuit_climb, viewGroup, false)
                    ClimbViewHolder(itemView)
                }
                else -> {
                    throw RuntimeException("<AuroraBoard><CircuitFragment><Adapter><onCreateViewHolder> Unknown view type $viewType.")
                }
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val item = viewModel.items[position]
            if (holder is HeaderViewHolder && item is Circuit) {
                holder.bind(item)
            } else if (holder is ClimbViewHolder && item is CircuitClimb) {
                // The summary and the full climb are read synchronously during binding.
                val climbSummary = AllServices.readClimbSummary(item.uuid)
                val fullClimb = AllServices.readClimb(item.uuid)
                // The row stays INVISIBLE, keeping its space, unless the summary, the climb and a
                // wall to display are all found.
                holder.itemView.visibility = View.INVISIBLE
                if (climbSummary != null && fullClimb != null) {
                    val wall = AllServices.giveMeWallToDisplay(fullClimb)
                    if (wall != null) {
                        val currentAngle = AllServices.readCurrentAngle(wall)
                        // While EDITING, no click listener is set, so tapping a row during
                        // reordering does not open the climb.
                        val clickListener = if (viewModel.state.value == CircuitViewModel.State.EDITING) {
                            null
                        } else this@CircuitFragment
                        holder.bindClimbSummary(
                            requireContext(),
                            climbSummary, currentAngle, true,
                            grey, yellow,
                            clickListener
                        )
                        holder.itemView.visibility = View.VISIBLE
                        // The drag pad is shown only in EDITING, matching the moment the touch
                        // helper is attached.
                        if (viewModel.state.value == CircuitViewModel.State.EDITING) {
                            holder.itemView.findViewById<View>(R.id.drag_pad).visibility = View.VISIBLE
                        } else {
                            holder.itemView.findViewById<View>(R.id.drag_pad).visibility = View.GONE
                        }
                    }
                }
            } else {
                // A holder whose type does not match its item fails fast here.
                throw RuntimeException("<AuroraBoard><CircuitFragment><Adapter><onBindViewHolder> Holder of unknown type or holder result type mismatch.")
            }
        }
    }

    /**
     * The directions passed to SimpleCallback are 0 because getDragDirs and getSwipeDirs decide
     * them per row.
     */
    val itemTouchCallback: ItemTouchHelper.Callback =
        object : ItemTouchHelper.SimpleCallback(0, 0) {

            // The header rows above the magic offset can neither be dragged nor swiped.
            override fun getDragDirs(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
                // Climb rows may be dragged in any of the four directions.
                return if (viewHolder.adapterPosition < viewModel.magicOffset) 0
                else ItemTouchHelper.UP or ItemTouchHelper.DOWN or ItemTouchHelper.START or ItemTouchHelper.END
            }

            // Only a left swipe is enabled, which is the one direction onSwiped acts on.
            override fun getSwipeDirs(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
                return if (viewHolder.adapterPosition < viewModel.magicOffset) 0
                else ItemTouchHelper.LEFT
            }

            override fun canDropOver(recyclerView: RecyclerView,
                                     current: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
                // A dragged row cannot be dropped onto any row above magicOffset, so the header
                // rows keep their places.
                return target.adapterPosition >= viewModel.magicOffset
            }

            override fun onMove(recyclerView: RecyclerView,
                                viewHolder: RecyclerView.ViewHolder,
                                target: RecyclerView.ViewHolder): Boolean {
                // Both positions are read before anything moves; the adapter is notified and the
                // view model list is reordered with the same pair, so the view and items stay
                // aligned.
                val fromPosition = viewHolder.adapterPosition
                val toPosition = target.adapterPosition
                Log.d("<AuroraBoard>", "<CircuitFragment><simpleCallback><onMove> fromPosition: $fromPosition, toPosition: $toPosition")
                adapter.notifyItemMoved(fromPosition , toPosition )
                viewModel.moveItem(fromPosition , toPosition )
                return false
            }

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                if (direction == ItemTouchHelper.LEFT) {
                    // The row is removed from the display and from the view model at the same
                    // position.
                    val position = viewHolder.adapterPosition
                    adapter.notifyItemRemoved(position)
                    viewModel.removeItem(position)
                }
            }

            override fun onChildDraw(
                c: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder,
                dX: Float, dY: Float,
                actionState: Int, isCurrentlyActive: Boolean
            ) {
                // The red background and trash icon are painted first, and then super draws the
                // row moved by dX on top of them.
                RecyclerViewSwipeDecorator.Builder(
                    c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive
                )
                    .addSwipeLeftBackgroundColor(
                        ContextCompat.getColor(
                            recyclerView.context,
                            R.color.colorError
                        )
                    )
                    .addSwipeLeftActionIcon(R.drawable.ic_trash_24)
                    .setActionIconTint(
                        ContextCompat.getColor(
                            recyclerView.context,
                            android.R.color.white
                        )
                    )
                    .create()
                    .decorate()
                super.onChildDraw(
                    c, recyclerView, viewHolder,
                    dX, dY,
                    actionState, isCurrentlyActive
                )
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this call onCreateOptionsMenu would never run for this fragment.
        setHasOptionsMenu(true)
        // The observer's owner is the fragment, so update() runs only once the fragment is
        // started, after onCreateView has set the lateinit views it uses.
        viewModel.state.observe(this, Observer {
            update()
        })
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // The menu is rebuilt from scratch on each invalidation that update() triggers. EDITING
        // shows only Save, LOADED shows either the owner's options or a share icon, and any other
        // state shows nothing.
        super.onCreateOptionsMenu(menu, inflater)
        when (viewModel.state.value) {
            CircuitViewModel.State.EDITING -> {
                val item = menu.add(0, MENU_SAVE, 0, R.string.Save)
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
            }

            CircuitViewModel.State.LOADED -> {
                val circuit = viewModel.circuit
                val session = AllServices.readSession()
                // If this is my circuit, show edit options.
                if (circuit != null && session != null && circuit.user.id == session.userId) {
                    var item = menu.add(0, MENU_SHARE, 0, R.string.Share)
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
                    item = menu.add(0, MENU_EDIT, 0, R.string.Edit_Details)
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
                    // Reorder is offered only with at least two climbs; an owner with one climb
                    // sees Share, Edit Details and Delete.
                    if (circuit.climbs.size  > 1) {
                        item = menu.add(0, MENU_REORDER, 0, R.string.Reorder_Climbs)
                        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
                    }
                    item = menu.add(0, MENU_DELETE, 0, R.string.Delete)
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
                // Otherwise, show share option as icon.
                } else {
                    val item = menu.add(0, MENU_SHARE, 0, R.string.Share)
                    item.setIcon(R.drawable.ic_share)
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                }
            }

            else -> {}
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The five known ids are handled and return true, and any other id goes to super.
        when (item.itemId) {
            MENU_SHARE -> {
                onShareClicked()
                return true
            }
            MENU_EDIT -> {
                onEditClicked()
                return true
            }
            MENU_SAVE -> {
                onSaveClicked()
                return true
            }
            MENU_REORDER -> {
                onReorderClicked()
                return true
            }
            MENU_DELETE -> {
                onDeleteClicked()
                return true
            }
            else -> {
                return super.onOptionsItemSelected(item)
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val root = inflater.inflate(R.layout.fragment_circuit, container, false)

        val toolbar = root.findViewById<Toolbar>(R.id.toolbar)
        savingSpinner = root.findViewById(R.id.saving_spinner)
        titleChip = toolbar.findViewById(R.id.title)
        usernameView = toolbar.findViewById(R.id.username)
        verifiedView = toolbar.findViewById(R.id.verified)
        (activity as? AppCompatActivity)?.setSupportActionBar(toolbar)
        (activity as? AppCompatActivity)?.supportActionBar?.setDisplayHomeAsUpEnabled(true)
        loadingSpinner = root.findViewById(R.id.loading_spinner)
        recyclerView = root.findViewById(R.id.recycler_view)
        // The layout manager is kept in a field because scrollToLastViewedClimb asks it which rows
        // are fully visible.
        linearLayoutManager = LinearLayoutManager(requireContext())
        recyclerView.layoutManager = linearLayoutManager
        recyclerView.adapter = adapter
        // The helper is not attached here; update() attaches it only in EDITING.
        itemTouchHelper = ItemTouchHelper(itemTouchCallback)

        return root
    }

    override fun onResume() {
        Log.d("<AuroraBoard>", "<CircuitFragment><onResume> BEGIN")
        super.onResume()
        // update() runs first so the views match the current state before any reload starts.
        update()
        // Coming back from the climb view: bring the last viewed climb into view.
        if (viewModel.coveredByClimbFragment) {
            viewModel.coveredByClimbFragment = false
            scrollToLastViewedClimb()
        }
        val session = AllServices.readSession()
        if (session != null) {
            val circuit = viewModel.circuit
            // Loading needs a session. With a session, it runs when requiresDataLoad is set or
            // when the signed-in user owns the circuit, so an owner reloads on every resume.
            // Without a session, requiresDataLoad stays true until a later resume.
            if (viewModel.requiresDataLoad || (circuit != null && session.userId == circuit.user.id)) {
                viewModel.requiresDataLoad = false
                viewModel.load()
            }
        }
        Log.d("<AuroraBoard>", "<CircuitFragment><onResume> END")
    }

    private fun update() {
        val state = viewModel.state.value
        // Each spinner is visible only in its own state.
        loadingSpinner.visibility = if (state == CircuitViewModel.State.LOADING) View.VISIBLE else View.GONE
        savingSpinner.visibility = if (state == CircuitViewModel.State.SAVING) View.VISIBLE else View.GONE
        if (viewModel.state.value == CircuitViewModel.State.EDITING) {
            itemTouchHelper.attachToRecyclerView(recyclerView)
        } else itemTouchHelper.attachToRecyclerView(null)
        updateTitle()
        updateMenu()
        // The whole list is rebound on each state change because rows depend on the state for
        // their click listener and drag pad.
        adapter.notifyDataSetChanged()

        // Each failure state shows its alert once and then calls clearFailure on the view model.
        if (state ==  CircuitViewModel.State.NOT_FOUND) {
            showAlert(requireContext().getString(R.string.Circuit_not_found))
            viewModel.clearFailure()
        }
        if (state == CircuitViewModel.State.LOAD_FAILED) {
            showAlert(requireContext().getString(R.string.Could_not_load_data))
            viewModel.clearFailure()
        }
        if (state == CircuitViewModel.State.SAVE_FAILED) {
            showAlert(requireContext().getString(R.string.Could_not_save_data))
            viewModel.clearFailure()
        }
    }

    private fun showAlert(message: String) {
        val alertDialog = AlertDialog.Builder(requireContext()).create()
        alertDialog.setTitle("Alert")
        alertDialog.setMessage(message)
        // The single OK button has an empty handler, so pressing it only dismisses the dialog.
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK") { dialog, which -> }
        alertDialog.show()
    }

    private fun updateTitle() {
        val circuit = viewModel.circuit
        // Before the circuit is loaded, the chip, the username and the verified badge are all
        // hidden.
        if (circuit != null) {
            val circuitDisplayColor = mapCircuitColorToDisplayColor(circuit.color)
            setCircuitChipColors(
                circuitDisplayColor,
                circuit.user.id,
                titleChip, ContextCompat.getColor(requireContext(), R.color.otherUserCircuitChipBackground)
            )
            titleChip.text = circuit.name
            usernameView.text = circuit.user.username
            // isVerified is compared with true, so a null value hides the badge.
            verifiedView.visibility = if (circuit.user.isVerified == true) View.VISIBLE else View.GONE
            titleChip.visibility = View.VISIBLE
            usernameView.visibility = View.VISIBLE
            verifiedView.visibility = if (circuit.user.isVerified == true) View.VISIBLE else View.GONE
        } else {
            titleChip.visibility = View.GONE
            usernameView.visibility = View.GONE
            verifiedView.visibility = View.GONE
        }
    }

    private fun updateMenu() {
        // This makes the activity call onCreateOptionsMenu again, so the menu follows the new
        // state.
        activity?.invalidateOptionsMenu()
    }

    // Scrolls the list so that the last viewed climb is completely visible.
    private fun scrollToLastViewedClimb() {
        // If we don't know which climb to scroll to then nothing to do.
        val scrollTo = viewModel.selectedClimbUUID ?: return
        val index = viewModel.items.indexOfFirst { it is CircuitClimb && it.uuid == scrollTo }
        // If climb isn't found will return -1 for the index. Nothing to do.
        if (index < 0) {
            return
        }
        // If no row is completely visible, both calls return -1, so the range check below does not
        // match any valid index.
        val firstCompletelyVisible = linearLayoutManager.findFirstCompletelyVisibleItemPosition()
        val lastCompletelyVisible = linearLayoutManager.findLastCompletelyVisibleItemPosition()
        if (index in firstCompletelyVisible..lastCompletelyVisible) {
            return
        }
        // The target row is placed one row below the top so the row before it stays visible; for
        // example, index 5 puts row 4 at the top, and index 0 stays at 0.
        var offset = index - 1
        if (offset < 0) {
            offset = 0
        }
        linearLayoutManager.scrollToPositionWithOffset(offset, 0)
    }

    private fun onEditClicked() {
        Log.d("<AuroraBoard>", "<CircuitFragment><onEditClicked> BEGIN")
        val circuit = viewModel.circuit ?: return
        // The circuit's editable fields are copied into a CircuitDetails for EditCircuitActivity.
        val circuitDetails = CircuitDetails(
            name = circuit.name,
            uuid = circuit.uuid,
            description = circuit.description,
            color = circuit.color,
            isPublic = circuit.isPublic
        )
        val intent = EditCircuitActivity.startIntent(R.string.Edit_Circuit,circuitDetails)
        // On RESULT_OK, onActivityResult reloads the circuit so the edits show.
        this.startActivityForResult( intent, REQUEST_EDIT_CIRCUIT)
        Log.d("<AuroraBoard>", "<CircuitFragment><onEditClicked> END")

    }

    fun onReorderClicked() {
        viewModel.startEditing()
    }

    fun onSaveClicked() {
        viewModel.save()
    }

    private fun onDeleteClicked() {
        // On RESULT_OK from this request, onActivityResult leaves the screen by popping the back
        // stack.
        val intent = DelistCircuitActivity.startIntent(viewModel.uuid)
        this.startActivityForResult(intent, REQUEST_DELIST_CIRCUIT)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only RESULT_OK with one of this fragment's two request codes is handled; anything else,
        // including a cancel, goes to super.
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_EDIT_CIRCUIT) {
            viewModel.load()
        } else if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_DELIST_CIRCUIT) {
            findNavController().popBackStack()
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }


    private fun onShareClicked() {
        Log.d("<AuroraBoard>", "<CircuitFragment><onShareClicked> BEGIN")
        val deepLinkHost = getString(R.string.deep_link_host)
        // The shared link is built from the deep_link_host string resource and the circuit uuid.
        val url = "https://$deepLinkHost/circuits/${viewModel.uuid}"
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "text/plain"
        intent.putExtra(Intent.EXTRA_TEXT, url)
        // The chooser has no title, and the user picks the target app.
        startActivity(Intent.createChooser(intent, null))
        Log.d("<AuroraBoard>", "<CircuitFragment><onShareClicked> END")
    }

    /**
     * Opens the clicked climb in the circuit detail view.
     */
    override fun onClimbClicked(climbUUID: String) {
        Log.d("<AuroraBoard>", "<CircuitFragment><onClimbClicked> BEGIN A climb was clicked \"$climbUUID\".")
        // Nothing happens if the circuit is not loaded yet or if goToClimb returns false.
        val circuit = viewModel.circuit ?: return
        val success  = viewModel.goToClimb(climbUUID)
        if (!success) return
        // The flag is set before navigating so that onResume scrolls back to this climb on return.
        viewModel.coveredByClimbFragment = true
        val navController = findNavController()
        // The arguments carry the circuit uuid, not the clicked climb's uuid.
        val args = CircuitDetailFragmentArgs(circuit.uuid).toBundle()
        navController.navigate(
            R.id.circuit_detail_action, args
        )
        Log.d("<AuroraBoard>", "<CircuitFragment><onClimbClicked> END")
    }
}
