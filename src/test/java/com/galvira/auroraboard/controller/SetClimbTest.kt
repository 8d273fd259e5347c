/*
 * Robolectric tests of setting and changing climbs from a wall's climb list. Each test seeds a
 * user and a wall through AppFlow, opens the list with climbList, and walks the chain of screens.
 * next gives each started activity with its intent, tapHole places or cycles holds, and back hands
 * each result to the caller; the holds screen's result carries the climbUUID extra. Validation
 * failures and server refusals appear as alerts, which dialogText reads and answers. Saved state
 * is then checked through AllServices, in some tests after AppFlow.sync.
 */
package com.galvira.auroraboard.controller

import android.app.Activity
import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import com.galvira.auroraboard.AppFlow
import com.galvira.auroraboard.R
import com.galvira.auroraboard.Screens.back
import com.galvira.auroraboard.Screens.next
import com.galvira.auroraboard.Screens.tapHole
import com.galvira.auroraboard.Screens.toolbar
import com.galvira.auroraboard.model.ClimbDetails
import com.galvira.auroraboard.model.ClimbPlacement
import com.galvira.auroraboard.model.ClimbType
import com.galvira.auroraboard.service.AllServices
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SetClimbTest {
    @Before fun setUp() { AppFlow.server() }

    /** The walls tab of the home screen, the wall's row tapped: the climb list. */
    private fun climbList(): Home2Activity {
        // Waits for the walls list to load before tapping its first row, then for the set_boulder
        // item, which appears once the climb list is showing.
        val home = Robolectric.buildActivity(Home2Activity::class.java).setup().get()
        AppFlow.waitUntil { (home.findViewById<RecyclerView>(R.id.recycler_view)?.adapter?.itemCount ?: 0) > 0 }
        home.findViewById<RecyclerView>(R.id.recycler_view).findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        AppFlow.waitUntil { toolbar(home)?.menu?.findItem(R.id.set_boulder) != null }
        return home
    }

    /** Searches the climb list for [name] and opens its row. */
    private fun openClimb(home: Activity, name: String) {
        home.findViewById<EditText>(R.id.search_input).setText(name)
        val list = home.findViewById<RecyclerView>(R.id.recycler_view)
        // Only rendered children are scanned, so the wait also covers the filtered list being laid
        // out.
        AppFlow.waitUntil { (0 until list.childCount).any { list.getChildAt(it).findViewById<TextView>(R.id.name)?.text == name } }
        (0 until list.childCount).map { list.getChildAt(it) }.first { it.findViewById<TextView>(R.id.name)?.text == name }.performClick()
        // The detail is ready once it names the climb and its toolbar has the edit item.
        AppFlow.waitUntil { home.findViewById<TextView>(R.id.climb_name)?.text == name && toolbar(home).menu.findItem(R.id.edit_climb) != null }
    }

    /** The message of the alert shown, which is then answered with [button] or dismissed. */
    private fun dialogText(button: Int? = null): String {
        AppFlow.waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        val d = ShadowDialog.getLatestDialog() as AlertDialog
        val text = d.findViewById<TextView>(android.R.id.message)!!.text.toString()
        // A null button just dismisses the alert, for alerts the test only reads.
        if (button == null) d.dismiss() else d.getButton(button).performClick()
        AppFlow.waitUntil { true }
        return text
    }

    /** Fills in the details screen and saves. */
    private fun details(a: Activity, name: String, description: String = "", draft: Boolean? = null) {
        a.findViewById<EditText>(R.id.climb_name).setText(name)
        a.findViewById<EditText>(R.id.climb_description).setText(description)
        // A null draft leaves the switch as the screen set it; the first test shows new climbs
        // start as drafts.
        if (draft != null) a.findViewById<SwitchCompat>(R.id.climb_is_draft).isChecked = draft
        a.findViewById<Button>(R.id.save_climb).performClick()
    }

    /** A climb of three holds saved through the app's service, as the details screen saves it. */
    private fun savedClimb(name: String, isDraft: Boolean): String {
        val uuid = AppFlow.uuid()
        // These are the placement and role ids that the first test reads back after setting its
        // boulder through the screens.
        val holds = setOf(ClimbPlacement(uuid, 1, 0, 5), ClimbPlacement(uuid, 13, 0, 6), ClimbPlacement(uuid, 28, 0, 7))
        AllServices.saveClimb(ClimbDetails(uuid, 1, AllServices.readSession()!!.userId, name, "", holds, 1, 0, isDraft))!!
        return uuid
    }

    /**
     * The buttons sit in the toolbox's second row; index 1 steps one frame back, as two clicks
     * take frame 5 of 5 to frame 3.
     */
    private fun toolboxButton(a: Activity, index: Int) = (a.findViewById<ViewGroup>(R.id.toolbox).getChildAt(1) as ViewGroup).getChildAt(index)
    private fun toolboxFrames(a: Activity): String {
        // In the toolbox's first row, child 0 is the current frame and child 2 the total, joined
        // as, for example, 006/006 after five duplicates of one frame.
        val row = a.findViewById<ViewGroup>(R.id.toolbox).getChildAt(0) as ViewGroup
        return (row.getChildAt(0) as TextView).text.toString() + "/" + (row.getChildAt(2) as TextView).text
    }

    @Test
    fun setsANewBoulderFromTheClimbList() {
        AppFlow.signedUp(); AppFlow.wall()
        val home = climbList()
        // A plain user gets no set_route item.
        assertFalse(toolbar(home).menu.findItem(R.id.set_route).isVisible)
        toolbar(home).menu.performIdentifierAction(R.id.set_boulder, 0)
        val (holds, holdsIntent) = next(home, SetClimbHoldsActivity::class.java)
        assertEquals("Set Boulder", holds.title)
        tapHole(holds, 48, 64, 5)   // B3: middle, finish, foot, start, then off the board again
        tapHole(holds, 24, 16, 2)   // A1: foot, then start
        tapHole(holds, 72, 64)      // C3: middle
        tapHole(holds, 72, 136, 2)  // C6: middle, then finish
        // B3 ends up off the board after five taps, leaving A1, C3 and C6, the three placements
        // checked at the end.
        shadowOf(holds).clickMenuItem(R.id.forward)
        val (det, detIntent) = next(holds, SetClimbDetailsActivity::class.java)
        // New climbs start as drafts; this one is saved as published.
        assertTrue(det.findViewById<SwitchCompat>(R.id.climb_is_draft).isChecked)
        details(det, "First Problem", "Crimps to a jug.", draft = false)
        back(holds, det, detIntent)
        // Results go back one screen at a time, and the holds screen's result names the new climb.
        val uuid = back(home, holds, holdsIntent)!!.getStringExtra("climbUUID")!!
        AppFlow.waitUntil { home.findViewById<TextView>(R.id.climb_name)?.text == "First Problem" }
        val climb = AllServices.readClimb(uuid)!!
        assertEquals("Crimps to a jug.", climb.description)
        assertFalse(climb.isDraft)
        assertEquals(mapOf(1 to 5, 13 to 6, 28 to 7), climb.placements.associate { it.placementId to it.roleId })
    }

    @Test
    fun setsARouteWithFramesWhenAllowedTo() {
        AppFlow.signedInAsSetter(); AppFlow.wall()
        val home = climbList()
        // A setter account sees set_route and the frame toolbox.
        assertTrue(toolbar(home).menu.findItem(R.id.set_route).isVisible)
        toolbar(home).menu.performIdentifierAction(R.id.set_route, 0)
        val (holds, holdsIntent) = next(home, SetClimbHoldsActivity::class.java)
        assertEquals("Set Route", holds.title)
        assertEquals(View.VISIBLE, holds.findViewById<View>(R.id.toolbox).visibility)
        tapHole(holds, 24, 16, 2)   // A1: start
        tapHole(holds, 72, 64)      // C3: middle
        repeat(5) { shadowOf(holds).clickMenuItem(R.id.duplicate_frame) }
        // One frame plus five duplicates gives six.
        assertEquals("006/006", toolboxFrames(holds))
        assertTrue(shadowOf(holds).optionsMenu.findItem(R.id.delete_frame).isVisible)
        shadowOf(holds).clickMenuItem(R.id.delete_frame)
        // Deleting a frame asks first; confirming leaves five.
        dialogText(AlertDialog.BUTTON_POSITIVE)
        assertEquals("005/005", toolboxFrames(holds))
        tapHole(holds, 72, 136, 2)  // C6 on the last frame: finish
        shadowOf(holds).clickMenuItem(R.id.forward)
        val (det, detIntent) = next(holds, SetClimbDetailsActivity::class.java)
        details(det, "Long Haul")
        back(holds, det, detIntent)
        val uuid = back(home, holds, holdsIntent)!!.getStringExtra("climbUUID")!!
        AppFlow.waitUntil { home.findViewById<TextView>(R.id.climb_name)?.text == "Long Haul" }
        val climb = AllServices.readClimb(uuid)!!
        assertEquals(5, climb.framesCount)
        // No draft value was passed, so the default keeps the route a draft.
        assertTrue(climb.isDraft)
        // Holds placed before duplicating are copied to all five frames, numbered 0 to 4 here; C6,
        // tapped on the last frame, is only on frame 4, which the toolbox shows as 005.
        assertEquals(setOf(0, 1, 2, 3, 4), climb.placements.filter { it.roleId == 5 }.map { it.frame }.toSet())
        assertEquals(listOf(4), climb.placements.filter { it.roleId == 7 }.map { it.frame })
    }

    @Test
    fun aTapOnAWallWhoseImageNeverCameSetsNoHold() {
        AppFlow.signedUp(); AppFlow.wall()
        // With the image directory removed before the list opens, the wall image is not there.
        File(RuntimeEnvironment.getApplication().filesDir, "img").deleteRecursively()
        val home = climbList()
        toolbar(home).menu.performIdentifierAction(R.id.set_boulder, 0)
        val (boulder, _) = next(home, SetClimbHoldsActivity::class.java)
        val view = boulder.findViewById<View>(R.id.climb)
        AppFlow.waitUntil { view.width > 0 }
        val t = SystemClock.uptimeMillis()
        // A down and an up 50 ms apart at the view's centre make a plain tap.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, view.width / 2f, view.height / 2f, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, view.width / 2f, view.height / 2f, 0))
        shadowOf(boulder).clickMenuItem(R.id.forward)
        // All three hold rules fail, so the tap set no hold; the messages are joined by newlines.
        assertEquals("There must be at least 2 holds.\nThere must be at least 1 start hold.\nThere must be at least 1 finish hold.", dialogText())
    }

    @Test
    fun holdsAreCheckedBeforeTheDetailsAndDiscardingAsks() {
        AppFlow.signedInAsSetter(); AppFlow.wall()
        val home = climbList()
        toolbar(home).menu.performIdentifierAction(R.id.set_boulder, 0)
        val (boulder, _) = next(home, SetClimbHoldsActivity::class.java)
        shadowOf(boulder).clickMenuItem(R.id.forward)
        assertEquals("There must be at least 2 holds.\nThere must be at least 1 start hold.\nThere must be at least 1 finish hold.", dialogText())
        for (x in listOf(24, 48, 96)) tapHole(boulder, x, 16, 2)  // a third start is skipped on a boulder: D1 goes on to middle
        shadowOf(boulder).clickMenuItem(R.id.forward)
        // With the boulder's starts and middle hold in place, only the finish rule fails.
        assertEquals("There must be at least 1 finish hold.", dialogText())
        shadowOf(boulder).clickMenuItem(android.R.id.home)
        // Home on the holds screen asks before discarding; the negative answer keeps it open.
        assertEquals(boulder.getString(R.string.set_boulder_cancel_question), dialogText(AlertDialog.BUTTON_NEGATIVE))
        assertFalse(boulder.isFinishing)
        shadowOf(boulder).clickMenuItem(android.R.id.home)
        dialogText(AlertDialog.BUTTON_POSITIVE)
        assertTrue(boulder.isFinishing)
        // Discarding starts no other screen.
        assertNull(shadowOf(boulder).nextStartedActivity)

        toolbar(home).menu.performIdentifierAction(R.id.set_route, 0)
        val (route, _) = next(home, SetClimbHoldsActivity::class.java)
        for (x in listOf(24, 48, 96)) tapHole(route, x, 16, 2)  // three starts
        tapHole(route, 72, 64)
        shadowOf(route).clickMenuItem(R.id.forward)
        // A route is also checked for its frame count and start count; both messages show in one
        // alert.
        val first = dialogText()
        assertTrue(first, first.contains("A route must have at least 5 frames."))
        assertTrue(first, first.contains("There must be at most 2 start holds."))
        tapHole(route, 96, 16)      // D1: start to middle
        repeat(4) { shadowOf(route).clickMenuItem(R.id.duplicate_frame) }
        repeat(2) { toolboxButton(route, 1).performClick() }  // back to frame 3 of 5
        assertEquals("003/005", toolboxFrames(route))
        tapHole(route, 72, 136, 2)  // C6: finish on frame 3 only
        shadowOf(route).clickMenuItem(R.id.forward)
        // A finish hold on any frame but the last is refused, and the details screen is not
        // opened.
        assertEquals("Finish holds must be on the last frame.", dialogText())
        assertNull(shadowOf(route).nextStartedActivity)
    }

    @Test
    fun theNameMustBeFilledCleanAndFree() {
        AppFlow.signedUp(); AppFlow.wall()
        val home = climbList()
        toolbar(home).menu.performIdentifierAction(R.id.set_boulder, 0)
        val (holds, _) = next(home, SetClimbHoldsActivity::class.java)
        tapHole(holds, 24, 16, 2); tapHole(holds, 72, 136, 2)
        shadowOf(holds).clickMenuItem(R.id.forward)
        val (det, _) = next(holds, SetClimbDetailsActivity::class.java)
        // A whitespace-only name counts as blank.
        details(det, "   ")
        assertEquals("The name cannot be blank.", dialogText())
        details(det, "No Shitty Holds")
        assertEquals("The name \"No Shitty Holds\" is not allowed.", dialogText())
        details(det, "Warm Welcome", "x".repeat(256))
        // Several problems are reported together, one per line; a 256-character description is
        // over the limit.
        assertEquals("The name \"Warm Welcome\" is already in use.\nThe description is too long.", dialogText())
        details(det, "warm welcome")
        // The name check ignores case.
        assertEquals("The name \"warm welcome\" is already in use.", dialogText())
        AppFlow.server()  // the session is no longer valid there
        details(det, "Fresh Tracks")
        // Each refusal shows the same warning, and the screen stays open with Save visible for
        // another try.
        assertEquals("Could not save changes. Check your Internet connection.", dialogText())
        details(det, "Fresh Tracks")  // the warning shows again on the next refusal
        assertEquals("Could not save changes. Check your Internet connection.", dialogText())
        assertFalse(det.isFinishing)
        assertEquals(View.VISIBLE, det.findViewById<View>(R.id.save_climb).visibility)
    }

    @Test
    fun editsADraft() {
        AppFlow.signedUp(); AppFlow.wall()
        val uuid = savedClimb("Sketch", true)
        val home = climbList()
        openClimb(home, "Sketch")
        assertTrue(toolbar(home).menu.findItem(R.id.edit_climb).isVisible)
        toolbar(home).menu.performIdentifierAction(R.id.edit_climb, 0)
        val (holds, holdsIntent) = next(home, SetClimbHoldsActivity::class.java)
        assertEquals("Edit Boulder", holds.title)
        tapHole(holds, 72, 64, 4)   // C3 was middle: finish, foot, start, off
        tapHole(holds, 48, 88)      // B4: middle
        shadowOf(holds).clickMenuItem(R.id.forward)
        val (det, detIntent) = next(holds, SetClimbDetailsActivity::class.java)
        assertEquals("Sketch", det.findViewById<EditText>(R.id.climb_name).text.toString())
        details(det, "Sketch Two", "Reworked.")
        back(holds, det, detIntent)
        // Editing keeps the climb's uuid.
        assertEquals(uuid, back(home, holds, holdsIntent)?.getStringExtra("climbUUID"))
        AppFlow.waitUntil { home.findViewById<TextView>(R.id.climb_name)?.text == "Sketch Two" }
        AppFlow.sync()
        val climb = AllServices.readClimb(uuid)!!
        assertEquals("Reworked.", climb.description)
        // C3's placement 13 is gone and B4's 17 added, while 1 and 28 stay.
        assertEquals(setOf(1, 17, 28), climb.placements.map { it.placementId }.toSet())
    }

    @Test
    fun publishesADraft() {
        AppFlow.signedUp(); AppFlow.wall()
        val uuid = savedClimb("Almost There", true)
        val home = climbList()
        openClimb(home, "Almost There")
        toolbar(home).menu.performIdentifierAction(R.id.publish_climb, 0)
        val (pub, intent) = next(home, PublishClimbActivity::class.java)
        assertEquals(pub.getString(R.string.publish_boulder_question), pub.findViewById<TextView>(R.id.publish_climb_question).text)
        pub.findViewById<Button>(R.id.publish_climb).performClick()
        back(home, pub, intent)
        // After publishing, the menu drops both the publish and the edit items.
        AppFlow.waitUntil { !toolbar(home).menu.findItem(R.id.publish_climb).isVisible }
        assertFalse(toolbar(home).menu.findItem(R.id.edit_climb).isVisible)
        AppFlow.sync()
        assertFalse(AllServices.readClimb(uuid)!!.isDraft)
    }

    @Test
    fun publishingAClimbNotHereWarns() {
        AppFlow.signedUp()
        val intent = intentForPublishClimbActivity(RuntimeEnvironment.getApplication(), "0".repeat(32), ClimbType.Boulder)
        val pub = Robolectric.buildActivity(PublishClimbActivity::class.java, intent).setup().get()
        pub.findViewById<Button>(R.id.publish_climb).performClick()
        assertEquals("Could not find climb.", dialogText())
        // The publish screen stays open after the warning.
        assertFalse(pub.isFinishing)
    }

    /** [name], a new user's boulder, opened from the climb list; its uuid and the Delete screen with the intent that started it. */
    private fun delistScreen(name: String): Triple<Home2Activity, String, Pair<DelistClimbActivity, Intent>> {
        AppFlow.signedUp(); AppFlow.wall()
        val uuid = savedClimb(name, false)
        val home = climbList()
        openClimb(home, name)
        // The climb is the user's own, so delist is offered.
        assertTrue(toolbar(home).menu.findItem(R.id.delist_climb).isVisible)
        toolbar(home).menu.performIdentifierAction(R.id.delist_climb, 0)
        return Triple(home, uuid, next(home, DelistClimbActivity::class.java))
    }

    @Test
    fun delistsOwnClimb() {
        val (home, uuid, screen) = delistScreen("Short Lived")
        val (delist, intent) = screen
        assertEquals(delist.getString(R.string.delist_boulder_question), delist.findViewById<TextView>(R.id.delist_climb_question).text)
        delist.findViewById<Button>(R.id.submit_button).performClick()
        back(home, delist, intent)
        // The search still holds the delisted name and now matches nothing, so the detail closes
        // and the list is empty.
        AppFlow.waitUntil { home.findViewById<TextView>(R.id.climb_name) == null }  // nothing left in the search: back to the list
        assertEquals("Short Lived", home.findViewById<EditText>(R.id.search_input).text.toString())
        assertEquals(0, home.findViewById<RecyclerView>(R.id.recycler_view).adapter!!.itemCount)
        AppFlow.sync()
        // Delisting keeps the climb but marks it unlisted.
        assertFalse(AllServices.readClimb(uuid)!!.isListed)
    }

    @Test
    fun aRefusedDelistWarnsAndLeavesTheClimbListed() {
        val (_, uuid, screen) = delistScreen("Stays Put")
        val delist = screen.first
        AppFlow.server()  // the session is no longer valid there
        delist.findViewById<Button>(R.id.submit_button).performClick()
        assertEquals("Could not save changes. Check your Internet connection.", dialogText())
        assertFalse(delist.isFinishing)
        assertEquals(View.VISIBLE, delist.findViewById<View>(R.id.submit_button).visibility)
        // The refused delist leaves the local climb listed.
        assertTrue(AllServices.readClimb(uuid)!!.isListed)
    }

    @Test
    fun delistIsOfferedToTheSetterOrWithPermissionOnly() {
        AppFlow.signedUp(); AppFlow.wall()
        savedClimb("Mine", false)
        val home = climbList()
        openClimb(home, "Warm Welcome")
        // Warm Welcome was not set by this user, so delist is not offered.
        assertFalse(toolbar(home).menu.findItem(R.id.delist_climb).isVisible)
        AppFlow.signedInAsSetter(); AppFlow.wall("Sam Wall")
        val sam = climbList()
        openClimb(sam, "Mine")
        // The setter account is offered delist on Mine, a climb saved by the user signed up
        // earlier.
        assertTrue(toolbar(sam).menu.findItem(R.id.delist_climb).isVisible)
    }
}
