/*
 * Lets the user place holds on a picture of a wall for the climb being set, then hands off to a
 * details screen. A SetClimbViewModel is looked up in ViewModelCache by the key passed in the
 * arguments, and every later step reads or changes that shared object. Taps add placements through
 * the view model; each redraw builds a ClimbDrawingModel for the ClimbView and sends the same
 * placements to the bluetooth service for the board's LEDs. For Route climbs a Toolbox drives
 * frame changes back into the view model, and the options menu reflects connection state, hold
 * validation and frame actions. Results from enabling bluetooth, the LED connect dialog and the
 * details activity come back through onActivityResult, routed by request code.
 */
package com.galvira.auroraboard.controller

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.galvira.auroraboard.R
import com.galvira.auroraboard.local.ConnectionKind
import com.galvira.auroraboard.local.WallMatchBits
import com.galvira.auroraboard.model.ClimbPlacementMinimalData
import com.galvira.auroraboard.model.ClimbType
import com.galvira.auroraboard.service.AllServices
import com.galvira.auroraboard.service.ClimbsServices
import com.galvira.auroraboard.service.ViewModelCache
import com.galvira.auroraboard.view.ClimbDrawingModel
import com.galvira.auroraboard.view.ClimbTouchHandler
import com.galvira.auroraboard.view.ClimbView
import com.galvira.auroraboard.view.Toolbox
import com.galvira.auroraboard.view.ToolboxDelegate
import com.galvira.auroraboard.view.ToolboxUnits
import com.galvira.auroraboard.viewmodel.SetClimbViewModel

/**
 * Receives taps and swipes from the ClimbView as its ClimbTouchHandler, and frame, pace and unit
 * changes from the Toolbox as its ToolboxDelegate.
 */
class SetClimbHoldsFragment : Fragment(), ClimbTouchHandler, ToolboxDelegate {

    companion object {
        /**
         * Builds the fragment this way because onCreate throws unless the argument is stored under
         * exactly this name.
         */
        fun newInstance(viewModelCacheKey: String): SetClimbHoldsFragment {
            val fragment = SetClimbHoldsFragment()
            fragment.arguments = Bundle().apply {
                putSerializable("viewModelCacheKey", viewModelCacheKey)
            }
            return fragment
        }
    }

    /**
     * Kept so onForwardClicked can pass the same key on, letting the details activity load the
     * same view model from the cache.
     */
    private var viewModelCacheKey: String? = null
    /**
     * Set in onCreate before anything else runs, and every other method reads it without a check.
     */
    private lateinit var viewModel: SetClimbViewModel

    private lateinit var climbView: ClimbView
    private lateinit var toolbox: Toolbox

    /**
     * Throws a NullPointerException when the key is missing, or when the cache has nothing or
     * something other than a SetClimbViewModel under it, so the fragment never exists without its
     * view model. Both fields are assigned before super.onCreate.
     */
    override fun onCreate(savedInstanceState: Bundle?) {

        val viewModelCacheKey = arguments?.getSerializable("viewModelCacheKey") as? String
            ?: throw NullPointerException("SetClimbHoldsFragment: onCreate: No viewModelCacheKey in the arguments.")

        val viewModel = ViewModelCache.getViewModel(viewModelCacheKey) as? SetClimbViewModel
            ?: throw NullPointerException("SetClimbHoldsFragment: onCreate: Could not load view model from cache.")

        this.viewModelCacheKey = viewModelCacheKey
        this.viewModel = viewModel

        super.onCreate(savedInstanceState)

        // So that onCreateOptionsMenu(Menu, MenuInflater) is called.
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.fragment_set_climb_holds, menu)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val rootView = inflater.inflate(R.layout.fragment_set_climb_holds, container, false)

        climbView = rootView.findViewById<ClimbView>(R.id.climb)
        climbView.setTouchHandler(this)

        toolbox = rootView.findViewById<Toolbox>(R.id.toolbox)
        // Only Route climbs use frames: the delegate is set and the toolbox synced with the view
        // model's frame count, pace and current frame. For other types the toolbox is hidden and
        // never calls back.
        if (viewModel.type == ClimbType.Route) {
            toolbox.delegate = this
            toolbox.setFramesCount(viewModel.framesCount)
            toolbox.setFramesPace(viewModel.framesPace)
            toolbox.setFrame(viewModel.frame)
            // A saved unit preference is applied when present; otherwise the toolbox keeps its own
            // default.
            val units = AllServices.readPreferredToolboxUnits()
            if (units != null) {
                toolbox.setUnits(units)
            }
        } else {
            toolbox.visibility = View.GONE
        }

        return rootView
    }

    /**
     * Redraws and refreshes the menu on each resume, so the screen and LEDs match the view model
     * after returning from another screen.
     */
    override fun onResume() {
        super.onResume()
        update()
    }

    private fun update() {
        drawClimb(null)
        updateMenu()
    }

    /**
     * The placement returned by addPlacement is drawn as the highlighted feature. The menu is
     * refreshed because the new hold can change the validation result and the frame actions.
     */
    override fun onTap(x: Float, y: Float) {
        Log.d("<AuroraBoard>", "<setting><touch><SetClimbHoldsFragment><onTap> BEGIN x = $x, y = $y")
        val climbPlacementMinimalData = viewModel.addPlacement(x, y)

        drawClimb(climbPlacementMinimalData)
        updateMenu()
        Log.d("<AuroraBoard>", "<setting><touch><SetClimbHoldsFragment><onTap> END")
    }

    /**
     * The same placement list goes both to the screen and to the board over bluetooth, while the
     * feature is only highlighted on screen. If the product size for the wall can't be read, it
     * returns early and neither the screen nor the LEDs are updated.
     */
    private fun drawClimbHelper(cpmds: List<ClimbPlacementMinimalData>, feature: ClimbPlacementMinimalData?) {
        val wall = viewModel.wall
        val productSize = AllServices.readProductSize(wall.productSizeId)

        if (productSize == null) {
            Log.d("<AuroraBoard>", "<SetClimbHoldsFragment><drawClimbHelper> END The productSize object is null. Bailing out.")
            return
        }

        val edgeLeft = productSize.edgeLeft
        val edgeRight = productSize.edgeRight
        val edgeBottom = productSize.edgeBottom
        val edgeTop = productSize.edgeTop
        val boardImage = productSize.imageFilename
        val holdSetImages = AllServices.readHoldSetImageFilenames(wall)

        val model = ClimbDrawingModel(
                edgeLeft,
                edgeRight,
                edgeBottom,
                edgeTop,
                boardImage,
                holdSetImages,
                cpmds,
                feature,
                AllServices.readColorBlind()
        )

        climbView.setModel(model)

        Log.d("<AuroraBoard>", "<bluetooth><SetClimbHoldsFragment><drawClimbHelper> Will call the bluetooth service to display the climb.")
        // The wall's layout and product size identify the board, so the bluetooth service can
        // compare it with the connected one.
        val match = WallMatchBits(wall.layoutId, wall.productSizeId)
        ClimbsServices.bluetoothService.display(cpmds, match, null)
        Log.d("<AuroraBoard>", "<bluetooth><SetClimbHoldsFragment><drawClimbHelper> Did call the bluetooth service to display the climb.")

    }
    /**
     * Takes the current placements from the view model on each call, so callers only choose which
     * placement, if any, to highlight.
     */
    private fun drawClimb(feature: ClimbPlacementMinimalData?) {

        val climbPlacementMinimalDatas = viewModel.getClimbPlacementMinimalData()
        drawClimbHelper(climbPlacementMinimalDatas, feature)
    }

    /**
     * An empty list blanks both the picture and the LEDs. Used by flicker to show that the frame
     * has changed.
     */
    private fun clearPicture() {
        drawClimbHelper(emptyList(), null)
    }

    /**
     * Makes the activity call onPrepareOptionsMenu again. Nothing happens while the fragment is
     * detached.
     */
    private fun updateMenu() {
        activity?.invalidateOptionsMenu()
    }

    /**
     * The bulb icon has three states: connected to a board that matches this wall, connected to a
     * different board (translucent), or anything else (plain). Forward only gets the disabled look
     * when there are validation errors, and onForwardClicked checks them again. Duplicate and
     * delete frame are shown only for Route climbs.
     */
    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)

        val connectMenuItem = menu.findItem(R.id.connect)
        val wall = viewModel.wall
        val match = WallMatchBits(wall.layoutId, wall.productSizeId)
        val connectionKind = ClimbsServices.bluetoothService.getConnectionKind(match)
        when (connectionKind)  {
            ConnectionKind.CONNECTED_DOES_MATCH -> connectMenuItem.setIcon(R.drawable.ic_bulb_selected)
            ConnectionKind.CONNECTED_DOES_NOT_MATCH -> connectMenuItem.setIcon(R.drawable.ic_bulb_selected_translucent)
            else -> connectMenuItem.setIcon(R.drawable.ic_bulb)
        }

        val forwardMenuItem = menu.findItem(R.id.forward)
        if (viewModel.validationErrorsOnHolds().size < 1) {
            enabledAppearanceMenuItem(forwardMenuItem)
        } else {
            disabledAppearanceMenuItem(forwardMenuItem)
        }

        val duplicateFrameMenuItem = menu.findItem(R.id.duplicate_frame)
        val deleteFrameMenuItem = menu.findItem(R.id.delete_frame)
        if (viewModel.type == ClimbType.Route) {
            duplicateFrameMenuItem.setVisible(true)
            if (viewModel.canDuplicateFrame()) {
                enableMenuItem(duplicateFrameMenuItem)
            } else {
                disableMenuItem(duplicateFrameMenuItem)
            }

            deleteFrameMenuItem.setVisible(true)
            if (viewModel.canDeleteFrame()) {
                enableMenuItem(deleteFrameMenuItem)
            } else {
                disableMenuItem(deleteFrameMenuItem)
            }
        } else {
            menu.findItem(R.id.duplicate_frame).setVisible(false)
            menu.findItem(R.id.delete_frame).setVisible(false)
        }
    }

    /**
     * The connect item toggles: a live connection asks to disconnect, and otherwise the connect
     * flow starts. Handled items return true, and the rest go to super.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.connect -> {
                if (ClimbsServices.bluetoothService.isConnected()) {
                    onDisconnectClicked()
                } else {
                    onConnectClicked()
                }
                return true
            }
            R.id.forward -> {
                onForwardClicked()
                return true
            }
            R.id.duplicate_frame -> {
                onDuplicateFrameClicked()
                return true
            }
            R.id.delete_frame -> {
                onDeleteFrameClicked()
                return true
            }
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Needs an activity to host the confirmation dialog. It disconnects only on the positive
     * button, then refreshes the menu so the bulb icon is worked out again.
     */
    private fun onDisconnectClicked() {

        Log.d("<AuroraBoard>", "<bluetooth><SetClimbHoldsFragment><onDisconnectClicked> BEGIN")

        val activity = activity ?: return

        val alert = AlertDialog.Builder(activity).create()
        alert.setTitle(getString(R.string.confirm))
        alert.setMessage(getString(R.string.confirm_disconnect))
        alert.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.Cancel)) { dialog, _ ->
        }
        alert.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.Disconnect)) { dialog, _ ->
            ClimbsServices.bluetoothService.disconnect()
            updateMenu()
        }
        alert.show()

        Log.d("<AuroraBoard>", "<bluetooth><SetClimbHoldsFragment><onDisconnectClicked> END")

    }

    /**
     * Goes through three gates: a context, bluetooth support and bluetooth being on. When
     * bluetooth is off, it asks the system to enable it and stops here; the flow resumes in
     * onActivityResult under REQUEST_ENABLE_BLUETOOTH.
     */
    private fun onConnectClicked() {

        Log.d("<AuroraBoard>", "<bluetooth><SetClimbHoldsFragment><onConnectClicked> BEGIN")

        val bluetoothService = ClimbsServices.bluetoothService
        val context = context ?: run {
            Log.d("<AuroraBoard>", "<bluetooth><SetClimbHoldsFragment><onConnectClicked> END Bailing out. Could not get context.")
            return
        }
        if (!bluetoothService.isBluetoothSupported(context)) {
            Toast.makeText(context, R.string.ble_not_supported, Toast.LENGTH_SHORT).show()
            return
        }

        if (!bluetoothService.isBluetoothEnabled(context)) {
            val enableBluetoothIntent = bluetoothService.enableBluetoothIntentFactory()
            startActivityForResult(enableBluetoothIntent, REQUEST_ENABLE_BLUETOOTH)
            return
        }

        afterBluetoothEnabled()

        Log.d("<AuroraBoard>", "<bluetooth><SetClimbHoldsFragment><onConnectClicked> END")

    }

    /**
     * Shows the LED connect dialog for this wall's board. Targeting this fragment with
     * REQUEST_LED_CONNECT routes the dialog's result to onActivityResult, which then pushes the
     * climb to the newly connected board. Skipped when there is no fragment manager.
     */
    private fun afterBluetoothEnabled() {

        Log.d("<AuroraBoard>", "<bluetooth><SetClimbHoldsFragment><afterBluetoothEnabled> BEGIN")

        val wall = viewModel.wall
        val match =WallMatchBits(wall.layoutId, wall.productSizeId)
        val ledConnectDialog = LEDConnectDialogFragment.newInstance(match)
        ledConnectDialog.setTargetFragment(this, REQUEST_LED_CONNECT)
        fragmentManager?.let { ledConnectDialog.show(it, "LEDConnectDialogFragment") }

        Log.d("<AuroraBoard>", "<bluetooth><SetClimbHoldsFragment><afterBluetoothEnabled> END")

    }

    /**
     * Shows one error per line in a single dialog with only an OK button.
     */
    private fun showValidationErrors(errors: List<String>) {

        val activity = activity ?: return

        val alert = AlertDialog.Builder(activity).create()
        alert.setTitle("Alert")
        alert.setMessage(errors.joinToString("\n"))
        alert.setButton(AlertDialog.BUTTON_POSITIVE, "OK") { dialog, _ ->

        }
        alert.show()
    }

    /**
     * Checks canDuplicateFrame again because the handler runs whatever the item looks like. The
     * view model and the toolbox frame count change together so they stay in step, and flicker
     * shows that the frame changed.
     */
    private fun onDuplicateFrameClicked() {

        Log.d("<AuroraBoard>", "<setting><SetClimbHoldsFragment><onDuplicateFrameClicked> BEGIN There are no errors in the hold selections. Will start climb details view.")
        if (!viewModel.canDuplicateFrame()) {
            return
        }
        viewModel.duplicateFrame()
        toolbox.addFrame()
        updateMenu()
        flicker()

        Log.d("<AuroraBoard>", "<setting><SetClimbHoldsFragment><onDuplicateFrameClicked> END")
    }

    /**
     * Asks for confirmation first. canDeleteFrame is checked when the user confirms, not when the
     * dialog opens, and the view model and toolbox are then changed together.
     */
    private fun onDeleteFrameClicked() {

        val activity = activity ?: return

        val alert = AlertDialog.Builder(activity).create()
        alert.setTitle(getString(R.string.confirm))
        alert.setMessage(getString(R.string.confirm_delete_frame))
        alert.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.Cancel)) { dialog, _ ->
        }
        alert.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.delete)) { dialog, _ ->

            if (viewModel.canDeleteFrame()) {
                viewModel.deleteFrame()
                toolbox.removeFrame()
                updateMenu()
                flicker()
            }
        }
        alert.show()
    }

    /**
     * Hold validation decides the path: errors are listed in a dialog, and with none the details
     * activity starts. The toolbox is stopped before leaving, and the cache key is passed so the
     * next screen edits the same view model. Its result returns under REQUEST_SET_CLIMB_DETAILS.
     */
    private fun onForwardClicked() {


        val errors = viewModel.validationErrorsOnHolds()
        if (errors.size > 0) {
            showValidationErrors(errors)
        } else {

            Log.d("<AuroraBoard>", "<setting><SetClimbHoldsFragment><onForwardClicked> There are no errors in the hold selections. Will start climb details view.")

            val viewModelCacheKey = viewModelCacheKey ?: run {
                Log.d("<AuroraBoard>", "<setting><SetClimbHoldsFragment><onForwardClicked> END The viewModelCacheKey is null. Bailing out.")
                return
            }

            val context = context ?: run {
                Log.d("<AuroraBoard>", "<setting><SetClimbHoldsFragment><onForwardClicked> END The context is null. Bailing out.")
                return
            }

            toolbox.stop()
            startActivityForResult(intentForSetClimbDetailsActivity(context, viewModelCacheKey), REQUEST_SET_CLIMB_DETAILS)

        }

    }

    /**
     * A blank climb leaves at once. Otherwise the user must confirm, using question and button
     * strings that the view model supplies as resource ids.
     */
    fun onBackClicked() {

        Log.d("<AuroraBoard>", "<setting><SetClimbHoldsFragment><onBackClicked> BEGIN The userId is ${viewModel.setterId}")

        if (viewModel.isBlank()) {
            finishBackClicked()
        } else {
            confirmBackClicked()
        }

    }

    private fun confirmBackClicked() {

        val activity = activity ?: return

        val alert = AlertDialog.Builder(activity).create()
        alert.setTitle(getString(R.string.confirm))
        alert.setMessage(resources.getString(viewModel.cancelQuestion))
        alert.setButton(AlertDialog.BUTTON_NEGATIVE, resources.getString(viewModel.cancelDeny)) { dialog, _ ->
        }
        alert.setButton(AlertDialog.BUTTON_POSITIVE, resources.getString(viewModel.cancelConfirm)) { dialog, _ ->
            finishBackClicked()
        }
        alert.show()

    }

    /**
     * Does nothing unless the host is a SetClimbHoldsActivity.
     */
    fun finishBackClicked() {
        (activity as? SetClimbHoldsActivity)?.onBackClicked()
    }

    /**
     * REQUEST_ENABLE_BLUETOOTH is handled first and needs no data: RESULT_OK continues to the LED
     * dialog. Any other request needs RESULT_OK and non-null data. LED connect refreshes the menu
     * and redraws so the climb is sent to the board, and a details result must carry a "climbUUID"
     * string that is then passed to the activity.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Log.d("<AuroraBoard>", "<bluetooth><SetClimbHoldsFragment><onActivityResult> BEGIN")
        if (requestCode == REQUEST_ENABLE_BLUETOOTH) {

            Log.d("<AuroraBoard>", "<bluetooth><SetClimbHoldsFragment><onActivityResult> The requestCode was REQUEST_ENABLE_BLUETOOTH.")

            if (resultCode == Activity.RESULT_OK) {
                Log.d("<AuroraBoard>", "<bluetooth><SetClimbHoldsFragment><onActivityResult> END The resultCode was Activity.RESULT_OK.")
                afterBluetoothEnabled()
                return
            } else {
                Log.d("<AuroraBoard>", "<bluetooth><SetClimbHoldsFragment><onActivityResult> END The resultCode was __not__ Activity.RESULT_OK.")
                return
            }

        } else if (resultCode == Activity.RESULT_OK) {
            if (data == null) {
                Log.d("<AuroraBoard>", "<bluetooth><SetClimbHoldsFragment><onActivityResult> END The data was null.")
                return
            }
            if (requestCode == REQUEST_LED_CONNECT) {
                Log.d("<AuroraBoard>", "<bluetooth><SetClimbHoldsFragment><onActivityResult> The requestCode was REQUEST_LED_CONNECT.")
                updateMenu()
                drawClimb(null)
            } else if (requestCode == REQUEST_SET_CLIMB_DETAILS) {

                Log.d("<AuroraBoard>", "<setting><SetClimbHoldsFragment><onActivityResult> The requestCode was REQUEST_SET_CLIMB_DETAILS.")

                val climbUUID = data.getSerializableExtra("climbUUID") as? String ?: run {
                    Log.d("<AuroraBoard>", "<setting><SetClimbHoldsFragment><onActivityResult> END No climb UUID in bundle. Bailing out.")
                    return
                }

                Log.d("<AuroraBoard>", "<setting><SetClimbHoldsFragment><onActivityResult> The climb's UUID is $climbUUID.")

                afterSaveClimb(climbUUID)
            } else {
                Log.d("<AuroraBoard>", "<bluetooth><SetClimbHoldsFragment><onActivityResult> No matching handler for requestCode $requestCode.")
            }
        } else {
            Log.d("<AuroraBoard>", "<bluetooth><SetClimbHoldsFragment><onActivityResult> END The resultCode was not Activity.RESULT_OK.")
            return
        }
        Log.d("<AuroraBoard>", "<bluetooth><SetClimbHoldsFragment><onActivityResult> END")
    }

    /**
     * The equality check skips a redraw when the toolbox reports the frame that is already
     * current.
     */
    override fun onFrameChanged(frame: Int) {
        if (viewModel.frame != frame) {
            viewModel.frame = frame
            update()
        }
    }

    /**
     * Only stores the pace. The picture does not depend on it, so nothing is redrawn.
     */
    override fun onFramesPaceChanged(framesPace: Int) {
        if (viewModel.framesPace != framesPace) {
            viewModel.framesPace = framesPace
        }
    }

    /**
     * Saved so the next onCreateView can restore these units.
     */
    override fun onToolboxUnitsChanged(units: ToolboxUnits) {
        AllServices.savePreferredToolboxUnits(units)
    }

    private fun afterSaveClimb(climbUUID: String) {
        (activity as? SetClimbHoldsActivity)?.onClimbSaved(climbUUID)
    }

    /**
     * Created while the fragment is built, so the flicker task runs on that thread's looper, which
     * is where views may be touched.
     */
    private val handler = Handler()
    /**
     * Redraws the current placements without a highlight, then removes any other pending copy of
     * itself.
     */
    private val flickerTask = object : Runnable {
        override fun run() {
            Log.d("<AuroraBoard>", "<SetClimbHoldsFragment><fickerTask><run> BEGIN")
            drawClimb(null)
            clearFlickerTimer()
            Log.d("<AuroraBoard>", "<SetClimbHoldsFragment><fickerTask><run> END")
        }
    }

    /**
     * Blanks the picture and LEDs, then redraws after 250 ms. Removing pending callbacks first
     * means quick repeated frame actions restart the delay instead of queueing several redraws.
     */
    private fun flicker() {
        clearFlickerTimer()
        clearPicture()
        handler.postDelayed(flickerTask, 250)
    }

    /**
     * Cancels a pending flicker so it can't redraw or send to the LEDs after the fragment stops,
     * and also stops the toolbox.
     */
    override fun onStop() {
        Log.d("<AuroraBoard>", "<SetClimbHoldsFragment><onStop> BEGIN")
        super.onStop()
        clearFlickerTimer()
        toolbox.stop()
        Log.d("<AuroraBoard>", "<SetClimbHoldsFragment><onStop> END")
    }

    private fun clearFlickerTimer() {
        handler.removeCallbacks(flickerTask)
    }

    /**
     * Swipes have no effect on this screen.
     */
    override fun onSwipeLeft() {
        // Do nothing.
    }

    override fun onSwipeRight() {
        // Do nothing.
    }

}

/**
 * Request codes that let onActivityResult tell apart results from the bluetooth enable prompt, the
 * LED connect dialog and the details activity. They must differ from one another.
 */
private const val REQUEST_ENABLE_BLUETOOTH = 3
private const val REQUEST_LED_CONNECT = 4
private const val REQUEST_SET_CLIMB_DETAILS = 5
