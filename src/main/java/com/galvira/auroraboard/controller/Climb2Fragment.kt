/*
 * Shows one selected climb from a Climb2ViewModel: its header details, its hold drawing and LEDs
 * on a connected wall, an options menu, and a frame toolbox for routes. update is the central
 * refresh. It re-reads the selected climb, the wall and the session, then either draws everything
 * or hides it. Lifecycle events, swipes, toolbox frame changes, view model observers and activity
 * results all lead into it. Menu actions check the same chain of session, climb UUID, climb and
 * wall, stop the toolbox, and start another activity with a request code. onActivityResult routes
 * that result back into the view model and update. Subclasses supply the view model.
 */
package com.galvira.auroraboard.controller

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.navigation.fragment.findNavController

import com.galvira.auroraboard.R
import com.galvira.auroraboard.local.BluetoothServiceObserver
import com.galvira.auroraboard.local.ConnectionKind
import com.galvira.auroraboard.local.LEDWall
import com.galvira.auroraboard.local.WallMatchBits
import com.galvira.auroraboard.model.AscentSeeds
import com.galvira.auroraboard.model.Climb
import com.galvira.auroraboard.model.ClimbPlacement
import com.galvira.auroraboard.model.ClimbType
import com.galvira.auroraboard.model.Wall
import com.galvira.auroraboard.service.AllServices
import com.galvira.auroraboard.service.ClimbsServices
import com.galvira.auroraboard.service.ViewModelCache
import com.galvira.auroraboard.view.BadgeImageButton
import com.galvira.auroraboard.view.ClimbDrawingModel
import com.galvira.auroraboard.view.ClimbTouchHandler
import com.galvira.auroraboard.view.ClimbView
import com.galvira.auroraboard.view.Toolbox
import com.galvira.auroraboard.view.ToolboxDelegate
import com.galvira.auroraboard.view.ToolboxUnits
import com.galvira.auroraboard.viewmodel.Climb2ViewModel

import java.util.Date
import java.util.UUID

/**
 * Request codes passed to startActivityForResult. onActivityResult matches on them, so each value
 * must stay distinct.
 */
private const val REQUEST_ANGLE = 1
private const val REQUEST_CREATE_ASCENT = 2
private const val REQUEST_ENABLE_BLUETOOTH = 3
private const val REQUEST_LED_CONNECT = 4
private const val REQUEST_SET_CLIMB = 5
private const val REQUEST_PUBLISH_CLIMB = 6
private const val REQUEST_DELIST_CLIMB = 7
private const val REQUEST_CIRCUIT_CLIMB = 8
private const val REQUEST_RECONFIGURE_WALL = 9

/**
 * A draft is visible only to the user whose ID equals its setterId, and every non-draft climb is
 * visible. Both update and onPrepareOptionsMenu use this to decide whether to show anything.
 */
private fun climbCanBeSeen(climb: Climb, userId: Int): Boolean {
	if (climb.isDraft) {
		if (climb.setterId != userId) {
			return false
		}
	}
	return true
}

abstract class Climb2Fragment : Fragment(), ClimbTouchHandler, ToolboxDelegate, BluetoothServiceObserver {

    /**
     * Each subclass supplies this. It must be usable by the time onCreate runs, because onCreate
     * registers observers on it before calling super.onCreate.
     */
    abstract val viewModel: Climb2ViewModel
    /**
     * Keys of SetClimbViewModel entries cached in ViewModelCache before SetClimbHoldsActivity
     * starts. onActivityResult clears all of them whenever any result arrives.
     */
    private val viewModelKeysToClearOnResult = mutableSetOf<String>()

    /**
     * The current toolbox frame, which picks the placements to draw. It is reset to 0 whenever the
     * selected climb or the mirroring changes.
     */
    private var _frame: Int = 0
    private var climbNotFound: View? = null
    private var climbNameTextView: TextView? = null
    /**
     * climbView and toolbox are assigned in onCreateView, so any method that touches them before
     * then throws an uninitialized-property exception.
     */
    private lateinit var climbView: ClimbView
    private var headerDetailsWrapper: ViewGroup? = null
    private lateinit var toolbox: Toolbox
    private var climbInfoButton: ImageButton? = null
    private var betaLinksButton: BadgeImageButton? = null

    /**
     * The star tints are resolved once, on first use. If the fragment has no context at that
     * moment, the value stays 0 for the life of the fragment.
     */
    private val grey: Int by lazy {
        context?.let {
            ContextCompat.getColor(it, R.color.greyStar)
        } ?: 0
    }

    private val yellow: Int by lazy {
        context?.let {
            ContextCompat.getColor(it, R.color.yellowStar)
        } ?: 0
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Each warning is shown as a toast and then cleared. Otherwise LiveData would redeliver
        // its latest value after a lifecycle restart and show the same warning again.
        viewModel.observeWarning(this, object : Observer<String?> {
            override fun onChanged(warning: String?) {
                if (warning != null) {
                    showWarning(warning)
                    viewModel.clearWarning()
                }
            }
        })

        // A true flag triggers a full refresh and is then reset, so the same value delivered again
        // does not redraw a second time.
        viewModel.observeChanged(this, object: Observer<Boolean> {
            override fun onChanged(changed: Boolean) {
                if (changed == true) {
                    update()
                    viewModel.clearChanged()
                }
            }
        })

        super.onCreate(savedInstanceState)
        // Without this call, the fragment's onCreateOptionsMenu and onPrepareOptionsMenu are not
        // invoked.
        setHasOptionsMenu(true)
    }


    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.fragment_climb, menu)
    }


    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {

        val root = inflater.inflate(R.layout.fragment_climb, container, false)

        // The layout's toolbar becomes the activity's action bar, with an Up arrow. This only
        // takes effect when the host is an AppCompatActivity.
        val toolbar = root.findViewById(R.id.toolbar) as Toolbar?
        val activity = activity as? AppCompatActivity
        activity?.setSupportActionBar(toolbar)
        val actionBar = (this.activity as? AppCompatActivity)?.supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)

        climbNotFound = root.findViewById(R.id.climb_not_found)
        climbNameTextView = root.findViewById(R.id.climb_name)
        headerDetailsWrapper = root.findViewById(R.id.header_details_wrapper)

        climbInfoButton = root.findViewById<ImageButton>(R.id.climb_info_button).also {
            it.setOnClickListener {
                onInfoClicked()
            }
        }

        betaLinksButton = root.findViewById<BadgeImageButton>(R.id.beta_links_button).also {
            it.setOnClickListener {
                onBetaLinksButtonClicked()
            }
        }

        // The climb view reports swipes and taps back to this fragment, and the toolbox reports
        // frame, pace and unit changes through ToolboxDelegate.
        climbView = root.findViewById(R.id.climb)
        climbView.setTouchHandler(this)

        toolbox = root.findViewById(R.id.toolbox)
        toolbox.delegate = this

        return root
    }


    override fun onResume() {
        super.onResume()
        // Refreshes on every resume so that changes made in other screens appear. The toolbox is
        // then rewound to the selected climb's frame settings.
        update()
        resetToolbox()
    }


    override fun onStart() {
        Log.d("<AuroraBoard>", "<bluetooth><ClimbFragment><onStart> BEGIN")
        super.onStart()
        // Registration is paired with removal in onStop, so wall-disconnect events reach the
        // fragment only while it is started.
        ClimbsServices.bluetoothService.addObserver(this)
        Log.d("<AuroraBoard>", "<bluetooth><ClimbFragment><onStart> END")
    }


    override fun onStop() {
        Log.d("<AuroraBoard>", "<bluetooth><ClimbFragment><onStop> BEGIN")
        super.onStop()
        ClimbsServices.bluetoothService.removeObserver(this)
        Log.d("<AuroraBoard>", "<bluetooth><ClimbFragment><onStop> END")
    }


    override fun onDidDisconnectFromWall(ledWall: LEDWall) {
        Log.d("<AuroraBoard>", "<bluetooth><ClimbFragment><onDidDisconnectFromWall> BEGIN")
        // Only the connect icon depends on the connection, so rebuilding the menu is enough.
        updateMenu()
        Log.d("<AuroraBoard>", "<bluetooth><ClimbFragment><onDidDisconnectFromWall> END")
    }


    private fun showWarning(warning: String) {
        val context = context
        Toast.makeText(context, warning, Toast.LENGTH_SHORT).show()
    }


    /**
     * The menu is invalidated first so that its items follow the same state. The climb is drawn
     * only when the selected UUID resolves to a climb, the view model finds a wall for it, a
     * session user exists, and that user may see it. Any missing piece hides every climb view and
     * shows the not-found view instead.
     */
    private fun update() {
        updateMenu()
        val climbUUID = viewModel.selectedClimbUUID
        val climb = if (climbUUID != null)
                        AllServices.readClimb(climbUUID)
                    else
                        null
        val wall = climb?.let {
                       viewModel.getWall2(it)
                   }
        val userID = AllServices.readSession()?.userId
        // Determine if the current user can see this climb.
        if ((climb != null) && (wall != null) && (userID != null) && climbCanBeSeen(climb, userID)) {
            climbNotFound?.visibility = View.GONE
            displayClimbInfo(climb, wall)
            displayClimbDrawing(climb, wall)
            updateToolbox() // To hide and show the toolbox as necessary
        } else {
            clearClimbInfo()
            clearClimbDrawing()
            hideToolbox()
            climbNotFound?.visibility = View.VISIBLE
        }
    }


    /**
     * Hides only the header views. update shows or hides the not-found view separately.
     */
    private fun clearClimbInfo() {
        climbNameTextView?.visibility = View.GONE
        headerDetailsWrapper?.visibility = View.GONE
        betaLinksButton?.visibility = View.GONE
        climbInfoButton?.visibility = View.GONE
    }


    private fun displayClimbInfo(climb: Climb, wall: Wall) {
        // Without a context, colours cannot be resolved, so the header is hidden instead.
        val context = context
        if (context == null) {
            Log.d("<AuroraBoard>", "<bluetooth><Climb2Fragment><displayClimbInfo> END. Bailing out. Context is null.")
            clearClimbInfo()
            return
        }

        climbNameTextView?.visibility = View.VISIBLE
        headerDetailsWrapper?.visibility = View.VISIBLE
        betaLinksButton?.visibility = View.VISIBLE
        climbInfoButton?.visibility = View.VISIBLE

        val angle = AllServices.readCurrentAngle(wall)
        climbNameTextView?.text = climb.name
        var climbInfoButtonResourceID = R.drawable.ic_info_outline
        // A non-empty description switches the info icon to the filled drawable with the primary
        // colour. Otherwise the outline drawable is shown in grey.
        val climbInfoButtonColorResourceID = if (climb.description.length >= 1) {
                                                climbInfoButtonResourceID = R.drawable.ic_info
                                                R.color.colorPrimary
                                            } else R.color.greyStar
        climbInfoButton?.setImageResource(climbInfoButtonResourceID)
        climbInfoButton?.setColorFilter(ContextCompat.getColor(context, climbInfoButtonColorResourceID))
        // The badge shows the number of beta links, or no text when there are none. With the
        // resource flag off, the button is hidden again right after being made visible above.
        if (resources.getBoolean(R.bool.beta_links_enabled)) {
            betaLinksButton?.setColorFilter(ContextCompat.getColor(context, R.color.greyStar))
            val betaLinksCount = AllServices.readBetaLinks(climb.uuid).size
            betaLinksButton?.setBadgeText(if (betaLinksCount < 1) null else betaLinksCount.toString())
        } else {
            betaLinksButton?.visibility = View.GONE
        }
        // The wrapper is emptied first so repeated updates do not stack headers. Inflating with a
        // non-null root attaches the layout and returns that root, so the lookups below search the
        // whole wrapper.
        headerDetailsWrapper?.removeAllViews()

        val layoutInflater = LayoutInflater.from(context)
        val circuitsDetails = AllServices.readCircuitDetails(climb.uuid)
        // The header layout depends on this stat. No stat means a draft or a project. A stat at
        // exactly the current angle means the climb is established. Any other stat means it is
        // graded only at another angle.
        val climbStat = AllServices.readClosestClimbStat(climb.uuid, angle)

        // If no stats...
        if (climbStat == null) {
            // The climb has no stats and so is either a draft or a project at this angle.
            val header = if (climb.isDraft)
                layoutInflater.inflate(R.layout.fragment_climb_header_draft, headerDetailsWrapper)
            else
                layoutInflater.inflate(R.layout.fragment_climb_header_project, headerDetailsWrapper)
            // The gutter's children serve only as templates. They are looked up, the gutter is
            // emptied, and only the icons that apply are added back in a fixed order, with the
            // circuit chips always last.
            val gutter = header.findViewById<ViewGroup>(R.id.gutter)
            val liked = gutter.findViewById<View>(R.id.liked)
            val blocked = gutter.findViewById<View>(R.id.blocked)
            val trash = gutter.findViewById<View>(R.id.trash)
            val circuitList = gutter.findViewById<ViewGroup>(R.id.circuit_list)
            gutter.removeAllViews()
            if (AllServices.readEntityHasTagWithName(climb.uuid, "~flag"))
                gutter.addView(liked)
            if (AllServices.readEntityHasTagWithName(climb.uuid, "~block"))
                gutter.addView(blocked)
            if (!climb.isListed)
                gutter.addView(trash)
            populateCircuitChipCircles(circuitList, circuitsDetails)
            gutter.addView(circuitList)
            return
        }

        // If we are in established mode...
        if (climbStat.angle == angle) {
            val header = layoutInflater.inflate(R.layout.fragment_climb_header_established, headerDetailsWrapper)
            val gutter = header.findViewById<ViewGroup>(R.id.gutter)
            val checkmark = gutter.findViewById<ImageView>(R.id.checkmark)
            val liked = gutter.findViewById<View>(R.id.liked)
            val blocked = gutter.findViewById<View>(R.id.blocked)
            val trash = gutter.findViewById<View>(R.id.trash)
            val circuitList = gutter.findViewById<ViewGroup>(R.id.circuit_list)
            gutter.removeAllViews()
            gutter.addView(checkmark)
            // The checkmark is always present in the established header. It is passed the stat so
            // its look can follow it.
            displayCheckmark(climbStat, checkmark)
            if (AllServices.readEntityHasTagWithName(climb.uuid, "~flag"))
                gutter.addView(liked)
            if (AllServices.readEntityHasTagWithName(climb.uuid, "~block"))
                gutter.addView(blocked)
            if (!climb.isListed)
                gutter.addView(trash)
            populateCircuitChipCircles(circuitList, circuitsDetails)
            gutter.addView(circuitList)

            val climbType = climb.getType()
            val difficulty = header.findViewById<TextView>(R.id.difficulty)
            displayDifficulty(climbType, climbStat, false, difficulty)

            val benchmark = header.findViewById<ImageView>(R.id.benchmark)
            // The benchmark icon needs both the user's setting and a benchmark difficulty on the
            // stat.
            val isBenchmarkVisible = AllServices.displayBenchmarks(requireContext()) && (climbStat.benchmarkDifficulty != null)
            val benchmarkVisibility = if (isBenchmarkVisible) View.VISIBLE else View.GONE
            benchmark.visibility = benchmarkVisibility

            val firstStar = header.findViewById<ImageView>(R.id.first_star)
            val secondStar = header.findViewById<ImageView>(R.id.second_star)
            val thirdStar = header.findViewById<ImageView>(R.id.third_star)
            // Established stars use the yellow tint. The angle-project header below draws the same
            // stars in grey.
            displayQuality(climbStat, firstStar, secondStar, thirdStar, yellow)
            return
        }

        // If we are in angle project mode...
        run {
            // Reached when the closest stat belongs to another angle, for example a stat at 35
            // while the wall is at 40. Difficulty and quality come from that stat, and the stat is
            // also passed to displayAngle.
            val header = layoutInflater.inflate(R.layout.fragment_climb_header_angle_project, headerDetailsWrapper)
            val gutter = header.findViewById<ViewGroup>(R.id.gutter)
            val liked = gutter.findViewById<View>(R.id.liked)
            val blocked = gutter.findViewById<View>(R.id.blocked)
            val trash = gutter.findViewById<View>(R.id.trash)
            val circuitList = gutter.findViewById<ViewGroup>(R.id.circuit_list)
            gutter.removeAllViews()
            if (AllServices.readEntityHasTagWithName(climb.uuid, "~flag"))
                gutter.addView(liked)
            if (AllServices.readEntityHasTagWithName(climb.uuid, "~block"))
                gutter.addView(blocked)
            if (!climb.isListed)
                gutter.addView(trash)
            populateCircuitChipCircles(circuitList, circuitsDetails)
            gutter.addView(circuitList)

            val climbType = climb.getType()
            val difficulty = header.findViewById<TextView>(R.id.difficulty)
            displayDifficulty(climbType, climbStat, false, difficulty)

            val benchmark = header.findViewById<ImageView>(R.id.benchmark)
            val isBenchmarkVisible = AllServices.displayBenchmarks(requireContext()) && (climbStat.benchmarkDifficulty != null)
            val benchmarkVisibility = if (isBenchmarkVisible) View.VISIBLE else View.GONE
            benchmark.visibility = benchmarkVisibility

            val firstStar = header.findViewById<ImageView>(R.id.first_star)
            val secondStar = header.findViewById<ImageView>(R.id.second_star)
            val thirdStar = header.findViewById<ImageView>(R.id.third_star)
            displayQuality(climbStat, firstStar, secondStar, thirdStar, grey)

            val angleText = header.findViewById<TextView>(R.id.angle)
            displayAngle(climbStat, angleText)
        }
    }

    /**
     * Replaces the drawing with a model that has no hold sets or placements, so nothing from a
     * previous climb stays on screen.
     */
    private fun clearClimbDrawing() {
        val model = ClimbDrawingModel(
            -48,
            48,
            0,
            144,
            "",
            setOf<String>(),
            listOf(),
            null,
            false
        )
        climbView.setModel(model)
    }

    /**
     * Placements are read for the current mirror state and toolbox frame, so this runs again on
     * every frame change. Each call also sends the same placements to the Bluetooth service, along
     * with the wall's layout and product size, which keeps the LEDs in step with the screen.
     */
    private fun displayClimbDrawing(climb: Climb, wall: Wall) {
        Log.d("<AuroraBoard>", "<ClimbController><displayClimbDrawing> BEGIN")
        val productSize = AllServices.readProductSize(wall.productSizeId)
        // Without a product size there are no edges or image, so the previous drawing and LEDs
        // stay as they are.
        if (productSize == null) {
            Log.d("<AuroraBoard>", "<ClimbFragment><drawClimb> END The productSize object is null. Bailing out.")
            return
        }
        val minimalPlacementData = AllServices.readClimbPlacementMinimalData(
            climb.uuid,
            wall.productSizeId,
            viewModel.mirrored,
            _frame
        )
        val model = ClimbDrawingModel(
            productSize.edgeLeft,
            productSize.edgeRight,
            productSize.edgeBottom,
            productSize.edgeTop,
            productSize.imageFilename,
            AllServices.readHoldSetImageFilenames(wall),
            minimalPlacementData,
            null,
            AllServices.readColorBlind()
        )
        climbView.setModel(model)
        Log.d("<AuroraBoard>", "<bluetooth><Climb2Fragment><displayClimbDrawing> Will call the bluetooth service to display the climb.")
        ClimbsServices.bluetoothService.display(minimalPlacementData, WallMatchBits(wall.layoutId, wall.productSizeId), climb.uuid)
        Log.d("<AuroraBoard>", "<bluetooth><Climb2Fragment><displayClimbDrawing> Did call the bluetooth service to display the climb.")
        Log.d("<AuroraBoard>", "<ClimbController><displayClimbDrawing> END")
    }

    /**
     * Does nothing when no climb is selected. A RESULT_OK returned under REQUEST_RECONFIGURE_WALL
     * triggers a refresh.
     */
    private fun onReconfigureWallClicked() {
        viewModel.selectedClimbUUID?.let { climbUUID ->
            val intent = ReconfigureWallActivity.startIntent(climbUUID)
            startActivityForResult(intent, REQUEST_RECONFIGURE_WALL)
        }
    }


    /**
     * selectNextClimb returns false at the end of the list, leaving the screen untouched. On
     * success, the toolbox is stopped before the frame is reset and the screen redrawn, and it is
     * then rewound to the new climb's settings.
     */
    override fun onSwipeLeft() {
        if (viewModel.selectNextClimb()) {
            stopToolbox()
            _frame = 0
            update()
            resetToolbox()
        }
    }

    /**
     * Follows the same sequence as onSwipeLeft, moving to the previous climb instead.
     */
    override fun onSwipeRight() {
        if (viewModel.selectPreviousClimb()) {
            stopToolbox()
            _frame = 0
            update()
            resetToolbox()
        }
    }

    override fun onTap(x: Float, y: Float) {
        Log.d("<AuroraBoard>", "<touch><ClimbFragment><onTap> The real world coordinates of the tap were x = $x, y = $y")
    }


    private fun updateMenu() {
        activity?.invalidateOptionsMenu()
    }

    /**
     * Every bail-out in onPrepareOptionsMenu uses this, so no action is offered without a visible
     * climb and wall.
     */
    private fun hideMenuItems(menu: Menu) {
        for (index in 0 until menu.size()) {
            menu.getItem(index).isVisible = false
        }
    }


    /**
     * Runs again each time updateMenu invalidates the menu. After the guards, each item's
     * visibility and title are set from the climb, the wall and the session user's permissions.
     */
    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)

        // If we don't have a userID, something is wrong.
        val userID = AllServices.readSession()?.userId
        if (userID == null) {
            Log.d("<AuroraBoard>", "<Climb2Fragment><onPrepareOptionsMenu> END Could not find user ID. Bailing out.")
            hideMenuItems(menu)
            return
        }

        // If we don't have a climbUUID, something is wrong.
        val climbUUID = viewModel.selectedClimbUUID
        if (climbUUID == null) {
            Log.d("<AuroraBoard>", "<Climb2Fragment><onPrepareOptionsMenu> END Could not find climb UUID. Bailing out.")
            hideMenuItems(menu)
            return
        }

        // If we don't have a climb, something is wrong.
        val climb = AllServices.readClimb(climbUUID)
        if (climb == null) {
            Log.d("<AuroraBoard>", "<Climb2Fragment><onPrepareOptionsMenu> END Could not find climb. Bailing out.")
            hideMenuItems(menu)
            return
        }

        // Determine if the current user can see this climb.
        if (!climbCanBeSeen(climb, userID)) {
            Log.d("<AuroraBoard>", "<Climb2Fragment><onPrepareOptionsMenu> END User cannot see this climb. Bailing out.")
            hideMenuItems(menu)
            return
        }

        // If we don't have a wall, something is wrong.
        val wall = viewModel.getWall2(climb)
        if (wall == null) {
            Log.d("<AuroraBoard>", "<Climb2Fragment><onPrepareOptionsMenu> END Could not find wall. Bailing out.")
            hideMenuItems(menu)
            return
        }

        var menuItem: MenuItem?

        menuItem = menu.findItem(R.id.angle).apply {
            isVisible = true
            title = "${AllServices.readCurrentAngle(wall)}°"
        }

        menuItem = menu.findItem(R.id.connect).apply {
            isVisible = true
            // Shows a filled bulb when connected to a wall matching this layout and product size,
            // a translucent bulb when connected to another wall, and a plain bulb otherwise.
            val connectionKind = ClimbsServices.bluetoothService.getConnectionKind(WallMatchBits(wall.layoutId, wall.productSizeId))
            when (connectionKind) {
                ConnectionKind.CONNECTED_DOES_MATCH -> setIcon(R.drawable.ic_bulb_selected)
                ConnectionKind.CONNECTED_DOES_NOT_MATCH -> setIcon(R.drawable.ic_bulb_selected_translucent)
                else -> setIcon(R.drawable.ic_bulb)
            }
        }

        menuItem = menu.findItem(R.id.mirror)
        val layout = AllServices.readLayout(wall.layoutId)
        // The mirror item appears only on layouts marked as mirrored, and its icon follows the
        // view model's mirror state.
        if (layout?.isMirrored == true) {
            menuItem.isVisible = true
            if (viewModel.mirrored) {
                menuItem.setIcon(R.drawable.ic_mirror_selected)
            } else {
                menuItem.setIcon(R.drawable.ic_mirror)
            }
        } else {
            menuItem.isVisible = false
        }

        menuItem = menu.findItem(R.id.like).apply {
            isVisible = !climb.isDraft
            // The like and block titles flip according to whether the climb already carries the
            // ~flag or ~block tag. This matches the toggles in onLikeClicked and onBlockClicked.
            title = if (AllServices.readEntityHasTagWithName(climbUUID, "~flag"))
                        "Unlike"
                    else
                        "Like"
        }

        menuItem = menu.findItem(R.id.block).apply {
            title = if (AllServices.readEntityHasTagWithName(climbUUID, "~block"))
                        "Unblock"
                    else
                        "Block"
        }

        menuItem = menu.findItem(R.id.create_ascent).apply {
            isVisible = !climb.isDraft
            setIcon(if (viewModel.mirrored)
                        R.drawable.ic_checkmark_mirror
                    else
                        R.drawable.ic_checkmark)
        }

        menuItem = menu.findItem(R.id.delist_climb).apply {
            // A setter may delist their own climb while its ascensionist count is below the
            // threshold, and a negative threshold removes the limit. For example, with a threshold
            // of 5, a climb with 3 ascensionists can be delisted by its setter and one with 5
            // cannot. Users with the delist_climb permission can delist any climb, but the item
            // appears only for listed climbs.
            val thresholdSetting = resources.getInteger(R.integer.climb_delete_ascensionist_threshold)
            val setterCanDelist = (userID == climb.setterId) &&
                                  ((thresholdSetting < 0) ||
                                   (AllServices.readClimbAscensionistCount(climb.uuid) < thresholdSetting))
            val canDelist = climb.isListed &&
                            (setterCanDelist || AllServices.canSessionUser("delist_climb"))
            isVisible = canDelist
        }

        menuItem = menu.findItem(R.id.label_climb).apply {
            isVisible = true
            // The resource flag can promote the tag action so it always appears in the bar.
            if (resources.getBoolean(R.bool.show_tags_button_as_action))
                setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        }

        menuItem = menu.findItem(R.id.set_boulder).apply {
            isVisible = viewModel.canSetClimb()
        }

        // The block item's title was set earlier in this method. Its visibility is set here and
        // hides it for drafts.
        menuItem = menu.findItem(R.id.block).apply {
            isVisible = !climb.isDraft
        }

        menuItem = menu.findItem(R.id.report_climb).apply {
            isVisible = !climb.isDraft
        }

        // Drafts get edit and publish. Non-drafts get like, block, report and ascent logging
        // instead.
        menuItem = menu.findItem(R.id.edit_climb).apply {
            isVisible = climb.isDraft
        }

        menuItem = menu.findItem(R.id.publish_climb).apply {
            isVisible = climb.isDraft
        }

        // Both set actions depend on canSetClimb, and setting a route also needs the set_route
        // permission.
        menuItem = menu.findItem(R.id.set_route).apply {
            isVisible = viewModel.canSetClimb() && AllServices.canSessionUser("set_route")
        }

        menuItem = menu.findItem(R.id.share_climb).apply {
            isVisible = climb.isListed && !climb.isDraft
        }

        menuItem = menu.findItem(R.id.reconfigure_wall).apply {
            isVisible = viewModel.canReconfigureWall()
        }

    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.angle -> {
                onChangeAngleClicked()
                return true
            }
            R.id.connect -> {
                // If the bluetoothService is currently connected, then disconnect.
                val bluetoothService = ClimbsServices.bluetoothService
                if (bluetoothService.isConnected())
                    onDisconnectClicked()
                else
                    onConnectClicked()
                return true
            }
            R.id.mirror -> {
                onMirrorClicked()
                return true
            }
            R.id.like -> {
                onLikeClicked()
                return true
            }
            R.id.block -> {
                onBlockClicked()
                return true
            }
            R.id.create_ascent -> {
                onCreateAscentClicked()
                return true
            }
            R.id.reconfigure_wall -> {
                onReconfigureWallClicked()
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
            R.id.edit_climb -> {
                onEditClimbClicked()
                return true
            }
            R.id.report_climb -> {
                onReportClimbClicked()
                return true
            }
            R.id.publish_climb -> {
                onPublishClimbClicked()
                return true
            }
            R.id.share_climb -> {
                onShareClimbClicked()
                return true
            }
            R.id.delist_climb -> {
                onDelistClimbClicked()
                return true
            }
            R.id.label_climb -> {
                onLabelClimbClicked()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }


    /**
     * Asks for confirmation first. Only the positive button disconnects, and it then rebuilds the
     * menu so the bulb icon updates.
     */
    private fun onDisconnectClicked() {
        Log.d("<AuroraBoard>", "<bluetooth><Climb2Fragment><onDisconnectClicked> BEGIN")

        val activity = activity ?: return
        val dialogBuilder = AlertDialog.Builder(activity)
        val alertDialog: AlertDialog = dialogBuilder.create()
        alertDialog.setTitle(getString(R.string.confirm))
        alertDialog.setMessage(getString(R.string.confirm_disconnect))
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.Cancel), DialogInterface.OnClickListener { _, _ ->
            // Not very interested in when the dialog is dismissed.
        })
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.Disconnect), DialogInterface.OnClickListener { _, _ ->
            ClimbsServices.bluetoothService.disconnect()
            updateMenu()
        })

        alertDialog.show()

        Log.d("<AuroraBoard>", "<bluetooth><Climb2Fragment><onDisconnectClicked> END")
    }


    /**
     * Connecting works as a chain. Unsupported Bluetooth ends with a toast. Disabled Bluetooth
     * starts the system enable request, and its RESULT_OK continues in onActivityResult. Enabled
     * Bluetooth goes straight to afterBluetoothEnabled.
     */
    private fun onConnectClicked() {
        Log.d("<AuroraBoard>", "<bluetooth><ClimbFragment><onConnectClicked> BEGIN")

        val bluetoothService = ClimbsServices.bluetoothService

        // If we don't have a context, something is wrong.
        val context = context
        if (context == null) {
            Log.d("<AuroraBoard>", "<bluetooth><Climb2Fragment><onConnectClicked> END. Bailing out. Context is null.")
            return
        }

        // If Bluetooth is not supported, something is wrong.
        if (!bluetoothService.isBluetoothSupported(context)) {
            Toast.makeText(context, R.string.ble_not_supported, Toast.LENGTH_SHORT).show()
            return
        }

        // If Bluetooth is not enabled, kick off the enable-Bluetooth sequence.
        if (!bluetoothService.isBluetoothEnabled(context)) {
            startActivityForResult(bluetoothService.enableBluetoothIntentFactory(), REQUEST_ENABLE_BLUETOOTH)
            return
        }

        afterBluetoothEnabled()

        Log.d("<AuroraBoard>", "<bluetooth><Climb2Fragment><onConnectClicked> END")
    }


    /**
     * Opens the LED connect dialog for the selected climb's wall, identified by its layout and
     * product size.
     */
    private fun afterBluetoothEnabled() {
        Log.d("<AuroraBoard>", "<bluetooth><Climb2Fragment><afterBluetoothEnabled> BEGIN")

        val userID = AllServices.readSession()?.userId
        if (userID == null) {
            Log.d("<AuroraBoard>", "<Climb2Fragment><afterBluetoothEnabled> END user ID is null. Bailing out.")
            return
        }

        val climbUUID = viewModel.selectedClimbUUID
        if (climbUUID == null) {
            Log.d("<AuroraBoard>", "<Climb2Fragment><afterBluetoothEnabled> END Could not climb UUID. Bailing out.")
            return
        }

        // If we don't have a climb, something is wrong.
        val climb = AllServices.readClimb(climbUUID)
        if (climb == null) {
            Log.d("<AuroraBoard>", "<Climb2Fragment><afterBluetoothEnabled> END Could not find climb. Bailing out.")
            return
        }
        val wall = viewModel.getWall2(climb)
        if (wall == null) {
            Log.d("<AuroraBoard>", "<Climb2Fragment><afterBluetoothEnabled> END Could not find wall. Bailing out.")
            return
        }

        // Kick off the Bluetooth scanning sequence.
        val ledDialogFragment = LEDConnectDialogFragment.newInstance(WallMatchBits(wall.layoutId, wall.productSizeId))
        // Targeting this fragment with REQUEST_LED_CONNECT routes the dialog's result to
        // onActivityResult, which refreshes the screen.
        ledDialogFragment.setTargetFragment(this, REQUEST_LED_CONNECT)
        parentFragmentManager?.let { fragmentManager ->
            ledDialogFragment.show(fragmentManager, "LEDConnectDialogFragment")
        }

        Log.d("<AuroraBoard>", "<bluetooth><Climb2Fragment><afterBluetoothEnabled> END")
    }


    /**
     * Opens the publish screen. A result carrying a climbUUID extra asks the view model to reload
     * that climb.
     */
    private fun onPublishClimbClicked() {
        Log.d("<AuroraBoard>", "<Climb2Fragment><onPublishClimbClicked> BEGIN")

        val context = context
        if (context == null) {
            Log.d("<AuroraBoard>", "<Climb2Fragment><onPublishClimbClicked> END context is null. Bailing out.")
            return
        }

        val climbUUID = viewModel.selectedClimbUUID
        if (climbUUID == null) {
            Log.d("<AuroraBoard>", "<Climb2Fragment><onPublishClimbClicked> END climb UUID is null. Bailing out.")
            return
        }

        val climb = AllServices.readClimb(climbUUID)
        if (climb == null) {
            Log.d("<AuroraBoard>", "<Climb2Fragment><onPublishClimbClicked> END climb is null. Bailing out.")
            return
        }

        // The toolbox animation is stopped before leaving the screen. The other actions that start
        // activities do the same.
        stopToolbox()

        val intent = intentForPublishClimbActivity(context, climb.uuid, climb.getType())
        startActivityForResult(intent, REQUEST_PUBLISH_CLIMB)

        Log.d("<AuroraBoard>", "<Climb2Fragment><onPublishClimbClicked> END")
    }



    /**
     * The angle screen is told whether the wall is adjustable. The chosen angle comes back as the
     * value extra under REQUEST_ANGLE.
     */
    private fun onChangeAngleClicked() {
        // If we don't have a climbUUID, something is wrong.
        val climbUUID = viewModel.selectedClimbUUID
        if (climbUUID == null) {
            Log.d("<AuroraBoard>", "<Climb2Fragment><onChangeAngleClicked> END Climb UUID is null. Bailing out.")
            return
        }

        // If we don't have a climb, something is wrong.
        val climb = AllServices.readClimb(climbUUID)
        if (climb == null) {
            Log.d("<AuroraBoard>", "<Climb2Fragment><onChangeAngleClicked> END climb is null. Bailing out.")
            return
        }

        // If we don't have a wall, something is wrong.
        val wall = viewModel.getWall2(climb)
        if (wall == null) {
            Log.d("<AuroraBoard>", "<Climb2Fragment><onChangeAngleClicked> END wall is null. Bailing out.")
            return
        }

        stopToolbox()

        // Send off the pending Intent.
        startActivityForResult(ClimbAngleActivity.startIntent(climbUUID, wall.isAdjustable), REQUEST_ANGLE)

    }


    /**
     * Builds AscentSeeds for the ascent screen. The seeds come from the user's most recent ascent
     * at the current angle and from the climb's stats at that angle, and they include the current
     * mirror state.
     */
    private fun onCreateAscentClicked() {
        // If we don't have a context, something is wrong.
        val context = context
        if (context == null) {
            Log.d("<AuroraBoard>", "<Climb2Fragment><onCreateAscentClicked> END context is null. Bailing out.")
            return
        }

        // If we don't have a userID, something is wrong.
        val userID = AllServices.readSession()?.userId
        if (userID == null) {
            Log.d("<AuroraBoard>", "<Climb2Fragment><onCreateAscentClicked> END user ID is null. Bailing out.")
            return
        }

        // If we don't have a climbUUID, something is wrong.
        val climbUUID = viewModel.selectedClimbUUID
        if (climbUUID == null) {
            Log.d("<AuroraBoard>", "<Climb2Fragment><onCreateAscentClicked> END climb UUID is null. Bailing out.")
            return
        }

        // If we don't have a climb, something is wrong.
        val climb = AllServices.readClimb(climbUUID)
        if (climb == null) {
            Log.d("<AuroraBoard>", "<Climb2Fragment><onCreateAscentClicked> END climb is null. Bailing out.")
            return
        }

        // If we don't have a wall, something is wrong.
        val wall = viewModel.getWall2(climb)
        if (wall == null) {
            Log.d("<AuroraBoard>", "<Climb2Fragment><onCreateAscentClicked> END wall is null. Bailing out.")
            return
        }

        stopToolbox()

        val angle = AllServices.readCurrentAngle(wall)
        val mirrored = viewModel.mirrored
        val climbStat = AllServices.readClimbStat(climbUUID, angle)
        val benchmarkDifficulty = climbStat?.benchmarkDifficulty
        val recentAscent = AllServices.readMostRecentAscent(climbUUID, angle, userID)
        // The attempt value carries over only when the last ascent's attemptId was 1. Any other
        // value starts empty.
        val attemptId: Int? = if (recentAscent?.attemptId == 1) 1 else null
        // Quality takes the user's last ascent first. Failing that, it uses the rounded average
        // when more than 99 users have climbed it, and otherwise null. For example, with no
        // previous ascent, 150 ascensionists and an average of 2.6 give 3, while 99 ascensionists
        // give null.
        val quality: Int? = if (recentAscent != null) {
                                recentAscent.quality
                            } else if ((climbStat != null) && (climbStat.ascensionistCount > 99)) {
                                Math.round(climbStat.qualityAverage).toInt()
                            } else {
                                null
                            }

        // Difficulty checks the benchmark before the user's own last ascent, then falls back to
        // the same rounded-average rule as quality.
        val difficulty: Int? = if (benchmarkDifficulty != null) {
                                   Math.round(benchmarkDifficulty).toInt()
                               } else if (recentAscent != null) {
                                   recentAscent.difficulty
                               } else if ((climbStat != null) && (climbStat.ascensionistCount > 99)) {
                                   Math.round(climbStat.difficultyAverage).toInt()
                               } else {
                                   null
                               }
        // A random UUID with its hyphens removed, which leaves 32 hexadecimal characters.
        val ascentUUID = UUID.randomUUID().toString().replace("-", "")
        val date = Date()
        val ascentSeeds = AscentSeeds(
                ascentUUID,
                climb,
                angle,
                mirrored,
                userID,
                attemptId,
                quality,
                difficulty,
                false,
                "",
                date
        )

        // Send off the pending intent.
        startActivityForResult(CreateAscentActivity.newStartIntent(context, ascentSeeds), REQUEST_CREATE_ASCENT)

    }


    /**
     * Opens CircuitClimbActivity for the selected climb. Its result refreshes the screen only if
     * it is RESULT_OK and carries a data intent.
     */
    private fun onLabelClimbClicked() {
        Log.d("<AuroraBoard>", "<Climb2Fragment><onLabelClimbClicked> BEGIN")

        val context = this.context
        if (context == null) {
            Log.d("<AuroraBoard>", "<Climb2Fragment><onLabelClimbClicked> END context is null. Bailing out.")
            return
        }

        val userID = AllServices.readSession()?.userId
        if (userID == null) {
            Log.d("<AuroraBoard>", "<Climb2Fragment><onLabelClimbClicked> END user ID is null. Bailing out.")
            return
        }

        val climbUUID = viewModel.selectedClimbUUID
        if (climbUUID == null) {
            Log.d("<AuroraBoard>", "<Climb2Fragment><onLabelClimbClicked> END climb UUID is null. Bailing out.")
            return
        }

        stopToolbox()

        // Send off the pending intent.
        val intent = CircuitClimbActivity.startIntent(climbUUID)
        startActivityForResult(intent, REQUEST_CIRCUIT_CLIMB)

        Log.d("<AuroraBoard>", "<Climb2Fragment><onLabelClimbClicked> END")
    }


    /**
     * Starts the report flow with the climb's type. No result is expected.
     */
    private fun onReportClimbClicked() {
        Log.d("<AuroraBoard>", "<ClimbFragment><onReportClimbClicked> BEGIN")

        val context = this.context
        if (context == null) {
            Log.d("<AuroraBoard>", "<Climb2Fragment><onReportClimbClicked> END context is null. Bailing out.")
            return
        }

        // If we don't have a climbUUID, something is wrong.
        val climbUUID = viewModel.selectedClimbUUID
        if (climbUUID == null) {
            Log.d("<AuroraBoard>", "<Climb2Fragment><onReportClimbClicked> END climb UUID is null. Bailing out.")
            return
        }

        // If we don't have a climb, something is wrong.
        val climb = AllServices.readClimb(climbUUID)
        if (climb == null) {
            Log.d("<AuroraBoard>", "<Climb2Fragment><onReportClimbClicked> END climb is null. Bailing out.")
            return
        }

        stopToolbox()

        startReportClimbActivity(context, climbUUID, climb.getType())

        Log.d("<AuroraBoard>", "<Climb2Fragment><onReportClimbClicked> END")
    }


    /**
     * Toggling the mirror changes which placements are drawn, so the frame is reset and the screen
     * redrawn as after a swipe.
     */
    private fun onMirrorClicked() {
        viewModel.toggleMirrored()
        stopToolbox()
        _frame = 0
        update()
        resetToolbox()
    }


    /**
     * Opens climb info at the current wall angle. This screen and beta links are started without a
     * request code, so onResume does the refresh when the user returns.
     */
    private fun onInfoClicked() {

        val context = this.context
        if (context == null) {
            Log.d("<AuroraBoard>", "<Climb2Fragment><onInfoClicked> END context is null. Bailing out.")
            return
        }

        val userID = AllServices.readSession()?.userId
        if (userID == null) {
            Log.d("<AuroraBoard>", "<Climb2Fragment><onInfoClicked> END user ID is null. Bailing out.")
            return
        }

        val climbUUID = viewModel.selectedClimbUUID
        if (climbUUID == null) {
            Log.d("<AuroraBoard>", "<Climb2Fragment><onInfoClicked> END climb UUID is null. Bailing out.")
            return
        }

        val climb = AllServices.readClimb(climbUUID)
        if (climb == null) {
            Log.d("<AuroraBoard>", "<Climb2Fragment><onBetaLinksButtonClicked> END Could not find climb. Bailing out.")
            return
        }

        val wall = viewModel.getWall2(climb)
        if (wall == null) {
            Log.d("<AuroraBoard>", "<Climb2Fragment><onInfoClicked> END Could not find wall. Bailing out.")
            return
        }

        val angle = AllServices.readCurrentAngle(wall)
        startActivity(ClimbInfoActivity.startIntent(climbUUID, angle))

    }


    /**
     * Makes the same checks as onInfoClicked and opens beta links at the current angle.
     */
    private fun onBetaLinksButtonClicked() {

        val context = this.context
        if (context == null) {
            Log.d("<AuroraBoard>", "<Climb2Fragment><onBetaLinksButtonClicked> END context is null. Bailing out.")
            return
        }

        val climbUUID = viewModel.selectedClimbUUID
        if (climbUUID == null) {
            Log.d("<AuroraBoard>", "<Climb2Fragment><onBetaLinksButtonClicked> END climb UUID is null. Bailing out.")
            return
        }

        val climb = AllServices.readClimb(climbUUID)
        if (climb == null) {
            Log.d("<AuroraBoard>", "<Climb2Fragment><onBetaLinksButtonClicked> END Could not find climb. Bailing out.")
            return
        }

        val wall = viewModel.getWall2(climb)
        if (wall == null) {
            Log.d("<AuroraBoard>", "<Climb2Fragment><onBetaLinksButtonClicked> END Could not find wall. Bailing out.")
            return
        }

        val angle = AllServices.readCurrentAngle(wall)
        startActivity(BetaLinksActivity.startIntent(climbUUID, angle))

    }


    /**
     * Does not refresh here. The screen redraws when the changed observer registered in onCreate
     * receives true.
     */
    private fun onTagClicked(tag: String) {
        // If we don't have a climbUUID, something is wrong.
        val climbUUID = viewModel.selectedClimbUUID ?: return

        viewModel.toggleTag(climbUUID, tag)
    }


    private fun onLikeClicked() {
        onTagClicked("~flag")
    }


    private fun onBlockClicked() {
        onTagClicked("~block")
    }


    /**
     * Shares the climb's deep link, built from the deep_link_host string, as plain text through
     * the system chooser.
     */
    private fun onShareClimbClicked() {
        Log.d("<AuroraBoard>", "<Climb2Fragment><onShareClimbClicked> BEGIN")

        val climbUUID = viewModel.selectedClimbUUID
        if (climbUUID == null) {
            Log.d("<AuroraBoard>", "<Climb2Fragment><onShareClimbClicked> END climb UUID is null. Bailing out.")
            return
        }

        val climb = AllServices.readClimb(climbUUID)
        if (climb == null) {
            Log.d("<AuroraBoard>", "<Climb2Fragment><onShareClimbClicked> END climb is null. Bailing out.")
            return
        }

        stopToolbox()

        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "text/plain"

        val host = getString(R.string.deep_link_host)
        val url = climb.deepLinkURL(host)
        intent.putExtra(Intent.EXTRA_TEXT, url)
        startActivity(Intent.createChooser(intent, null))

        Log.d("<AuroraBoard>", "<Climb2Fragment><onShareClimbClicked> END")
    }


    /**
     * The delist result returns under REQUEST_DELIST_CLIMB with the climb's UUID.
     */
    private fun onDelistClimbClicked() {
        Log.d("<AuroraBoard>", "<Climb2Fragment><onDelistClimbClicked> BEGIN")

        val context = this.context
        if (context == null) {
            Log.d("<AuroraBoard>", "<Climb2Fragment><onDelistClimbClicked> END context is null. Bailing out.")
            return
        }

        val climbUUID = viewModel.selectedClimbUUID
        if (climbUUID == null) {
            Log.d("<AuroraBoard>", "<Climb2Fragment><onDelistClimbClicked> END climb UUID is null. Bailing out.")
            return
        }

        val climb = AllServices.readClimb(climbUUID)
        if (climb == null) {
            Log.d("<AuroraBoard>", "<Climb2Fragment><onDelistClimbClicked> END climb is null. Bailing out.")
            return
        }

        stopToolbox()

        val intent = intentForDelistClimbActivity(context, climb.uuid, climb.getType())
        startActivityForResult(intent, REQUEST_DELIST_CLIMB)

        Log.d("<AuroraBoard>", "<Climb2Fragment><onDelistClimbClicked> END")
    }


    private fun onSetBoulderClicked() {
        segueToCreateClimb(ClimbType.Boulder)
    }


    private fun onSetRouteClicked() {
        segueToCreateClimb(ClimbType.Route)
    }


    /**
     * Starts setting a new climb of the given type. The selected climb only provides the wall and
     * product it will be set on.
     */
    private fun segueToCreateClimb(climbType: ClimbType) {
        Log.d("<AuroraBoard>", "<Climb2Fragment><segueToCreateClimb> BEGIN")

        val context = context
        if (context == null) {
            Log.d("<AuroraBoard>", "<Climb2Fragment><segueToCreateClimb> END Could not find context. Bailing out.")
            return
        }

        // If we don't have a climbUUID, something is wrong.
        val climbUUID = viewModel.selectedClimbUUID
        if (climbUUID == null) {
            Log.d("<AuroraBoard>", "<Climb2Fragment><segueToCreateClimb> END Could not climb UUID. Bailing out.")
            return
        }

        // If we don't have a climb, something is wrong.
        val climb = AllServices.readClimb(climbUUID)
        if (climb == null) {
            Log.d("<AuroraBoard>", "<Climb2Fragment><segueToCreateClimb> END Could not find climb. Bailing out.")
            return
        }

        // If we don't have a wall, something is wrong.
        val wall = viewModel.getWall2(climb)
        if (wall == null) {
            Log.d("<AuroraBoard>", "<Climb2Fragment><segueToCreateClimb> END Could not find wall. Bailing out.")
            return
        }

        stopToolbox()

        // Create the SetClimbViewModel, cache it, and send off the pending Intent.
        val initialMinCount = 2
        // Fallback limits on hold count per frame, used when the wall's product cannot be read.
        // Otherwise the product's own limits apply.
        val initialMaxCount = 35
        val product = AllServices.readProduct(wall.productId)
        val minCountInFrame = if (product != null) product.minCountInFrame else initialMinCount
        val maxCountInFrame = if (product != null) product.maxCountInFrame else initialMaxCount
        // A new climb starts with no UUID, name, description or placements, and with one frame.
        // Routes get a pace of 10000 and other types 0, and the draft flag comes from a resource.
        // A null key means caching failed and nothing is started.
        val key = ClimbsServices.cacheSetClimbViewModel(
                null,
                climbType,
                "",
                "",
                arrayListOf(),
                1,
                if (climbType == ClimbType.Route) 10000 else 0,
                resources.getBoolean(R.bool.climb_save_as_draft),
                wall,
                minCountInFrame,
                maxCountInFrame
        )

        // If the cache was successful, start up the activity.
        if (key != null) {
            // The key is remembered so that onActivityResult can clear the cached model however
            // the activity ends.
            viewModelKeysToClearOnResult.add(key)
            startActivityForResult(SetClimbHoldsActivity.newStartIntent(context, key), REQUEST_SET_CLIMB)
        } else {
            Log.d("<AuroraBoard>", "<Climb2Fragment><segueToCreateClimb> Could not cache view model. Bailing out.")
            return
        }

        Log.d("<AuroraBoard>", "<Climb2Fragment><segueToCreateClimb> END")

    }


    /**
     * Works like segueToCreateClimb, but the cached model is filled from the selected climb's
     * current fields and keyed by its UUID.
     */
    private fun onEditClimbClicked() {
        Log.d("<AuroraBoard>", "<Climb2Fragment><onEditClimbClicked> BEGIN")

        val context = context
        if (context == null) {
            Log.d("<AuroraBoard>", "<Climb2Fragment><onEditClimbClicked> END context is null. Bailing out.")
            return
        }

        // If we don't have a climbUUID, something is wrong.
        val climbUUID = viewModel.selectedClimbUUID
        if (climbUUID == null) {
            Log.d("<AuroraBoard>", "<Climb2Fragment><onEditClimbClicked> END Could not climb UUID. Bailing out.")
            return
        }

        // If we don't have a climb, something is wrong.
        val climb = AllServices.readClimb(climbUUID)
        if (climb == null) {
            Log.d("<AuroraBoard>", "<Climb2Fragment><onEditClimbClicked> END Could not find climb. Bailing out.")
            return
        }

        // If we don't have a wall, something is wrong.
        val wall = viewModel.getWall2(climb)
        if (wall == null) {
            Log.d("<AuroraBoard>", "<Climb2Fragment><onEditClimbClicked> END Could not find wall. Bailing out.")
            return
        }

        stopToolbox()

        // Placements are copied into an ArrayList, the same list type that segueToCreateClimb
        // passes.
        val climbPlacements = arrayListOf<ClimbPlacement>()
        for (climbPlacement in climb.placements) {
            climbPlacements.add(climbPlacement)
        }
        val initialMinCount = 2
        val initialMaxCount = 35
        val product = AllServices.readProduct(wall.productId)
        val minCountInFrame = if (product != null) product.minCountInFrame else initialMinCount
        val maxCountInFrame = if (product != null) product.maxCountInFrame else initialMaxCount

        // Create the SetClimbViewModel, cache it, and send off the pending Intent.
        val key = ClimbsServices.cacheSetClimbViewModel(climb.uuid, climb.getType(), climb.name, climb.description, climbPlacements, climb.framesCount, climb.framesPace, climb.isDraft, wall, minCountInFrame, maxCountInFrame)

        // If the cache was successful, start up the activity.
        if (key != null) {
            viewModelKeysToClearOnResult.add(key)
            startActivityForResult(SetClimbHoldsActivity.newStartIntent(context, key), REQUEST_SET_CLIMB)
        } else {
            Log.d("<AuroraBoard>", "<Climb2Fragment><onEditClimbClicked> Could not cache view model. Bailing out.")
            return
        }

        Log.d("<AuroraBoard>", "<Climb2Fragment><onEditClimbClicked> END")

    }


    /**
     * The Bluetooth-enable and reconfigure-wall results are handled first, because neither needs a
     * data extra. Every other request needs RESULT_OK and a non-null data intent before it is
     * matched.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Log.d("<AuroraBoard>", "<bluetooth><Climb2Fragment><onActivityResult> BEGIN")

        // Remove cached view models.
        ViewModelCache.clearCaches(viewModelKeysToClearOnResult)
        // Cleared after the keys are handed over, so the next cached model starts a fresh set.
        viewModelKeysToClearOnResult.clear()

        // If requestCode indicates that we are returning here from the bluetooth prompt.
        if (requestCode == REQUEST_ENABLE_BLUETOOTH) {

            Log.d("<AuroraBoard>", "<bluetooth><Climb2Fragment><onActivityResult> The requestCode was REQUEST_ENABLE_BLUETOOTH.")

            // If we are returning here with an "OK" signal, then continue with the LED-connect flow.
            if (resultCode == Activity.RESULT_OK) {
                Log.d("<AuroraBoard>", "<bluetooth><Climb2Fragment><onActivityResult> END The resultCode was Activity.RESULT_OK.")
                afterBluetoothEnabled()
            } else {
                Log.d("<AuroraBoard>", "<bluetooth><Climb2Fragment><onActivityResult> END The resultCode was __not__ Activity.RESULT_OK.")
            }

            return
        }


        // If requestCode indicates that we are returning here from the reconfigure-wall activity.
        if (requestCode == REQUEST_RECONFIGURE_WALL) {

            Log.d("<AuroraBoard>", "<Climb2Fragment><onActivityResult> The requestCode was REQUEST_RECONFIGURE_WALL.")
            // Only a successful reconfiguration refreshes. update then re-reads the wall through
            // getWall2.
            if (resultCode == Activity.RESULT_OK) {
                Log.d("<AuroraBoard>", "<Climb2Fragment><onActivityResult> END The resultCode was Activity.RESULT_OK.")
                update()
            } else {
                Log.d("<AuroraBoard>", "<Climb2Fragment><onActivityResult> END The resultCode was __not__ Activity.RESULT_OK.")
            }

            return
        }


        // Everything below needs both a successful result and a data intent, so a cancelled screen
        // changes nothing.
        if (resultCode != Activity.RESULT_OK) {
            Log.d("<AuroraBoard>", "<bluetooth><Climb2Fragment><onActivityResult> END The resultCode was not Activity.RESULT_OK.")
            return
        }

        if (data == null) {
            Log.d("<AuroraBoard>", "<bluetooth><Climb2Fragment><onActivityResult> END The data was null.")
            return
        }

        if (requestCode == REQUEST_ANGLE) {

            Log.d("<AuroraBoard>", "<Climb2Fragment><onActivityResult> The requestCode was REQUEST_ANGLE.")

            // If we don't have a new angle value, there is nothing we can do.
            val angle = (data.getSerializableExtra("value") as? String)?.toInt()
            if (angle == null) {
                Log.d("<AuroraBoard>", "<Climb2Fragment><onActivityResult> END No angle in bundle. Bailing out.")
                return
            }

            // If we don't have a climbUUID, something is wrong.
            val climbUUID = viewModel.selectedClimbUUID
            if (climbUUID == null) {
                Log.d("<AuroraBoard>", "<Climb2Fragment><onActivityResult> END Could not climb UUID. Bailing out.")
                return
            }

            // If we don't have a climb, something is wrong.
            val climb = AllServices.readClimb(climbUUID)
            if (climb == null) {
                Log.d("<AuroraBoard>", "<Climb2Fragment><onActivityResult> END Could not find climb. Bailing out.")
                return
            }

            // If we don't have a wall, something is wrong.
            val wall = viewModel.getWall2(climb)
            if (wall == null) {
                Log.d("<AuroraBoard>", "<Climb2Fragment><onActivityResult> END Could not find wall. Bailing out.")
                return
            }

            // The angle is saved against the wall's UUID, and update reads it back through
            // readCurrentAngle.
            AllServices.saveLocalAngle(angle, wall.uuid)
            update()
        } else if (requestCode == REQUEST_CREATE_ASCENT) {

            Log.d("<AuroraBoard>", "<Climb2Fragment><onActivityResult> The requestCode was REQUEST_CREATE_ASCENT.")

            update()

        } else if (requestCode == REQUEST_LED_CONNECT) {

            Log.d("<AuroraBoard>", "<bluetooth><Climb2Fragment><onActivityResult> The requestCode was REQUEST_LED_CONNECT.")

            // Refreshes so that the connect icon and the LEDs reflect the new connection, since
            // update also resends the placements.
            update()

        } else if (requestCode == REQUEST_SET_CLIMB) {

            Log.d("<AuroraBoard>", "<setting><Climb2Fragment><onActivityResult> A climb was set!")

            // If we don't have a climbUUID, something is wrong.
            val climbUUID = data.getSerializableExtra("climbUUID") as? String
            if (climbUUID == null) {
                Log.d("<AuroraBoard>", "<setting><Climb2Fragment><onActivityResult> END No climb UUID in bundle. Bailing out.")
                return
            }

            Log.d("<AuroraBoard>", "<setting><Climb2Fragment><onActivityResult> The climb's UUID is $climbUUID.")

            // The view model may add the new climb to its list. The screen moves to the new climb
            // only if goToClimb finds it.
            viewModel.addNewlySetClimb(climbUUID)

            // If the view model could go to the new climb, refresh.
            if (viewModel.goToClimb(climbUUID)) {
                update()
            }
        } else if (requestCode == REQUEST_PUBLISH_CLIMB) {

            Log.d("<AuroraBoard>", "<setting><Climb2Fragment><onActivityResult> A climb was published!")

            // If we don't have a climbUUID, something is wrong.
            val climbUUID = data.getSerializableExtra("climbUUID") as? String
            if (climbUUID == null) {
                Log.d("<AuroraBoard>", "<setting><Climb2Fragment><onActivityResult> END No climb UUID in bundle. Bailing out.")
                return
            }

            Log.d("<AuroraBoard>", "<setting><Climb2Fragment><onActivityResult> The published climb's UUID is $climbUUID.")

            // Reload the climb.
            viewModel.reloadClimb(climbUUID)

            update()

        } else if (requestCode == REQUEST_DELIST_CLIMB) {

            Log.d("<AuroraBoard>", "<setting><Climb2Fragment><onActivityResult> A climb delisted!")

            // If we don't have a climbUUID, something is wrong.
            val climbUUID = data.getSerializableExtra("climbUUID") as? String
            if (climbUUID == null) {
                Log.d("<AuroraBoard>", "<setting><Climb2Fragment><onActivityResult> END No climb UUID in bundle. Bailing out.")
                return
            }

            Log.d("<AuroraBoard>", "<setting><Climb2Fragment><onActivityResult> The delisted climb's UUID is $climbUUID.")

            // Remove the climb, and go back if no climb is left selected.
            viewModel.removeClimb(climbUUID)
            // When removal leaves nothing selected, the fragment leaves the screen rather than
            // showing an empty view.
            if (viewModel.selectedClimbUUID == null)
                findNavController().popBackStack()
            else
                update()

        } else if (requestCode == REQUEST_CIRCUIT_CLIMB) {

            // Any successful circuit edit refreshes the header, which lists the climb's circuits.
            update()

        } else {

            Log.d("<AuroraBoard>", "<bluetooth><Climb2Fragment><onActivityResult> No matching handler for requestCode $requestCode.")

        }

        Log.d("<AuroraBoard>", "<bluetooth><Climb2Fragment><onActivityResult> END")
    }


    private fun showToolbox() {
        toolbox.setVisibility(View.VISIBLE)
    }


    private fun hideToolbox() {
        toolbox.setVisibility(View.GONE)
    }


    /**
     * A selected UUID whose climb cannot be read also hides the toolbox, because the route check
     * fails on null.
     */
    private fun updateToolbox() {

        // If this climb UUID is null, then let's hide the toolbox.
        val climbUUID = viewModel.selectedClimbUUID
        if (climbUUID == null) {
            hideToolbox()
            return
        }

        // Only routes show the toolbox.
        val climb = AllServices.readClimb(climbUUID)
        if (climb?.isRoute() == true) {
            showToolbox()
        } else {
            hideToolbox()
        }

    }


    private fun stopToolbox() {
        Log.d("<AuroraBoard>", "<ClimbFragment><StopToolbox> BEGIN *********************")
        toolbox.stop()
        Log.d("<AuroraBoard>", "<ClimbFragment><StopToolbox> END")
    }


    /**
     * For a route, a saved pace override takes priority over the climb's framesPace, while the
     * climb's own value stays the default. Saved units are applied if present.
     */
    private fun resetToolbox() {

        // Stop the animation and rewind to the first frame.
        toolbox.stop()
        toolbox.setFrame(0)

        // Routes use their own frame settings; anything else gets a single frame.
        val climbUUID = viewModel.selectedClimbUUID
        val climb = climbUUID?.let { AllServices.readClimb(it) }
        if (climb?.isRoute() == true) {
            toolbox.setFramesCount(climb.framesCount)
            // If the user has a framesPace override for this climb, then use it.
            val framesPaceOverride = AllServices.readPreferredFramesPace(climb.uuid)
            if (framesPaceOverride != null) {
                toolbox.setFramesPace(framesPaceOverride)
            } else {
                toolbox.setFramesPace(climb.framesPace)
            }
            toolbox.setDefaultFramesPace(climb.framesPace)
            val units = AllServices.readPreferredToolboxUnits()
            if (units != null)
                toolbox.setUnits(units)
        } else {
            // A non-route is shown as a single frame with a pace of 1000.
            toolbox.setFramesCount(1)
            toolbox.setFramesPace(1000)
            toolbox.setDefaultFramesPace(1000)
        }

    }


    /**
     * Redraws only when the frame actually changes, because each redraw also resends the
     * placements to the LEDs.
     */
    override fun onFrameChanged(frame: Int) {
        if (_frame != frame) {
            _frame = frame
            update()
        }
    }


    /**
     * The override is kept only while it differs from the climb's pace. For example, with a climb
     * pace of 800, choosing 1200 saves an override, and moving back to 800 deletes it so the
     * climb's value applies again.
     */
    override fun onFramesPaceChanged(framesPace: Int) {

        // Only routes keep a framesPace override.
        val climbUUID = viewModel.selectedClimbUUID
        val climb = climbUUID?.let { AllServices.readClimb(it) }
        if (climb?.isRoute() == true) {

            // If it is the same as the default value from the climb, then delete the override.
            if (framesPace == climb.framesPace) {
                AllServices.deletePreferredFramesPace(climb.uuid)
            }
            // If it's not the default, then save it as an override.
            else {
                AllServices.savePreferredFramesPace(framesPace, climb.uuid)
            }
        }

    }


    /**
     * Units are stored as one global preference rather than per climb, and resetToolbox applies
     * them to routes.
     */
    override fun onToolboxUnitsChanged(units: ToolboxUnits) {
        AllServices.savePreferredToolboxUnits(units)
    }


}
