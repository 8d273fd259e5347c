/*
 * Robolectric tests for walls and their climbs, driven through the Walls and Explore tabs of
 * Home2Activity. Before each test, a user is signed up with one wall. Most tests run inside
 * with(WallsScreen()), whose methods act as a user would: openWalls, openWall and openClimb move
 * down the screens, item and click work the toolbar menu, swipe sends touch gestures to the
 * ClimbView, and drawing renders that view to a bitmap so two states can be compared pixel by
 * pixel. WallsUi reads rows by the text in a child view and finds popups and dialog lists outside
 * the activity's own view tree. Because screens replace the shown RecyclerView, list() is looked
 * up again on every call rather than kept.
 */
package com.galvira.auroraboard.controller

import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galvira.auroraboard.AppFlow
import com.galvira.auroraboard.AppFlow.uuid
import com.galvira.auroraboard.R
import com.galvira.auroraboard.Screens.idle
import com.galvira.auroraboard.Screens.start
import com.galvira.auroraboard.Screens.views
import com.galvira.auroraboard.controller.WallsUi.boulder
import com.galvira.auroraboard.controller.WallsUi.dialogList
import com.galvira.auroraboard.controller.WallsUi.row
import com.galvira.auroraboard.controller.WallsUi.texts
import com.galvira.auroraboard.controller.WallsUi.windows
import com.galvira.auroraboard.model.ClimbDetails
import com.galvira.auroraboard.model.ClimbPlacement
import com.galvira.auroraboard.model.Profile
import com.galvira.auroraboard.model.SignInDetails
import com.galvira.auroraboard.net.StdAPIServer
import com.galvira.auroraboard.net.StdDeleteRequest
import com.galvira.auroraboard.net.StdGetImageRequest
import com.galvira.auroraboard.net.StdPostRequest
import com.galvira.auroraboard.net.StdPutRequest
import com.galvira.auroraboard.remote.ReadProfileCallbacks
import com.galvira.auroraboard.remote.centralServerSaveClimb
import com.galvira.auroraboard.remote.centralServerSignIn
import com.galvira.auroraboard.service.AllServices
import com.galvira.auroraboard.view.ClimbView
import com.galvira.auroraboard.view.ToolboxUnits
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** Walls and their climbs through the Walls tab: delete, browse, angle, the climb view, share, other set-ups. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class WallsAndClimbsTest {
    /**
     * Runs before every test, so each one starts with a signed-up user and the "Home Wall" wall.
     */
    @Before
    fun signedUpWithAWall() {
        AppFlow.server()
        AppFlow.signedUp()
        AppFlow.wall()
    }

    @Test
    fun deletingAWallDropsItFromTheListAndTheNextSyncTellsTheServer() {
        AppFlow.wall("Spare")
        val walls = WallsScreen().openWalls()
        assertEquals(listOf("Home Wall", "Spare"), texts(walls, R.id.title))
        row(walls, R.id.title, "Spare").findViewById<View>(R.id.menu).performClick()
        idle()
        // The popup menu is drawn in its own window, outside the activity's views, so every window
        // is searched and the last ListView is taken as the newest popup.
        val popup = windows().flatMap { views(it, ListView::class.java) }.last()
        assertEquals(listOf("Edit", "Delete"), (0 until popup.adapter.count).map { (popup.adapter.getItem(it) as MenuItem).title.toString() })
        // Position 1 is "Delete", as the assertion above shows.
        popup.performItemClick(null, 1, 1)
        idle()
        val confirm = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Delete this wall from this device?", confirm.findViewById<TextView>(android.R.id.message)!!.text.toString())
        confirm.getButton(Dialog.BUTTON_POSITIVE).performClick()
        AppFlow.waitUntil { walls.childCount == 1 }
        assertEquals(listOf("Home Wall"), texts(walls, R.id.title))
        assertEquals(listOf("Home Wall"), AllServices.readWalls().map { it.name })
        // Deleting only removes the wall on this device, so the server keeps both walls until
        // AppFlow.sync() runs.
        assertEquals(listOf("Home Wall", "Spare"), serverWalls())
        AppFlow.sync()
        assertEquals(listOf("Home Wall"), serverWalls())
    }

    @Test
    fun aWallRowOpensItsClimbsWithNameSearchAndMenu() = with(WallsScreen()) {
        val climbs = openWall()
        assertEquals("Home Wall", home.supportActionBar!!.title)
        assertEquals(listOf("Warm Welcome", "Long Way Up", "Side Step", "Crimp Street", "Low Traverse"), names(climbs))
        assertEquals(5, climbs.adapter!!.itemCount)
        // The angle item shows the wall's angle, and Forward stays disabled until a climb has been
        // opened from this list.
        assertEquals("40°", item(R.id.angle).title)
        assertFalse(item(R.id.forward).isEnabled)
        assertTrue(item(R.id.set_boulder).isVisible)
        assertFalse(item(R.id.set_route).isVisible)

        // The stored filter is "st", so the input is trimmed. Both matches contain "St" only with
        // a capital S, so the match ignores case, and "Low Traverse" is left out because it has no
        // "st".
        home.findViewById<EditText>(R.id.search_input).setText(" st ")
        idle()
        assertEquals(listOf("Side Step", "Crimp Street"), names(climbs))
        assertEquals("st", AllServices.readWallClimbFilter(AllServices.readWalls().single().uuid).climbName)

        openClimb("Crimp Street")
        assertEquals("Crimp Street", text(R.id.climb_name))
        // Going back keeps the filter, and Forward then reopens the climb that was last viewed.
        home.onBackPressed()
        idle()
        assertEquals(listOf("Side Step", "Crimp Street"), names(list()))
        assertTrue(item(R.id.forward).isEnabled)
        click(R.id.forward)
        assertEquals("Crimp Street", text(R.id.climb_name))
    }

    @Test
    fun theAngleIsPickedInTheListAndOnAClimbAndSavedForThisUserAndWall() = with(WallsScreen()) {
        val wall = AllServices.readWalls().single()
        val climbs = openWall()
        assertTrue(item(R.id.angle).isEnabled)
        click(R.id.angle)
        // The dialog lists every angle from 20° to 50° in steps of 5°.
        assertEquals(listOf("20°", "25°", "30°", "35°", "40°", "45°", "50°"), texts(dialogList(), R.id.label))
        row(dialogList(), R.id.label, "25°").performClick()
        idle()
        assertEquals("25°", item(R.id.angle).title)
        // The picked angle is stored per wall as a local angle, apart from the wall's own angle
        // field.
        assertEquals(25, AllServices.readLocalAngle(wall.uuid))
        // The row's angle label stays 20° although 25° was picked.
        assertEquals("20°", row(climbs, R.id.name, "Warm Welcome").findViewById<TextView>(R.id.angle_project_angle).text.toString())

        openClimb("Warm Welcome")
        assertEquals("4c/V0", header(R.id.difficulty))
        assertEquals("20°", header(R.id.angle))
        click(R.id.angle)
        // The climb's angle button starts ClimbAngleActivity, which start<> builds from that
        // intent because Robolectric does not launch it.
        val request = shadowOf(home).nextStartedActivity
        val angles = start<ClimbAngleActivity>(request)
        assertEquals("Choose Angle", angles.title)
        val rows = angles.findViewById<RecyclerView>(R.id.recycler_view)
        assertEquals("FA: sam.setter, 2024-02-01", row(rows, R.id.name, "40°").findViewById<TextView>(R.id.first_ascent).text.toString())
        row(rows, R.id.name, "45°").performClick()
        assertTrue(angles.isFinishing)
        shadowOf(home).receiveResult(request, shadowOf(angles).resultCode, shadowOf(angles).resultIntent)
        idle()
        // After 45° is picked, the toolbar shows 45° while the climb header shows 40°.
        assertEquals("45°", item(R.id.angle).title)
        assertEquals("40°", header(R.id.angle))
        assertEquals(45, AllServices.readLocalAngle(wall.uuid))
        assertEquals(40, wall.angle)
    }

    @Test
    fun onAFixedWallTheAngleCannotBeChangedAndTheAnglesAreInfoOnly() {
        // A wall saved with adjustable = false keeps its angle fixed.
        AppFlow.wall("Fixed", angle = 30, adjustable = false)
        with(WallsScreen()) {
            openWall("Fixed")
            assertEquals("30°", item(R.id.angle).title)
            assertFalse(item(R.id.angle).isEnabled)
            openClimb("Side Step")
            click(R.id.angle)
            val angles = start<ClimbAngleActivity>(shadowOf(home).nextStartedActivity)
            assertEquals("Angle Info", angles.title)
            row(angles.findViewById(R.id.recycler_view), R.id.name, "40°").performClick()
            // On a fixed wall a tap on an angle row does nothing, so the activity stays open.
            assertFalse(angles.isFinishing)
        }
    }

    @Test
    fun theClimbViewDrawsFramesSwipesMirrorsAndSharesItsLink() = with(WallsScreen()) {
        openWall()
        openClimb("Long Way Up")
        assertFalse(item(R.id.reconfigure_wall).isVisible)
        val toolbox = home.findViewById<ViewGroup>(R.id.toolbox)
        assertEquals(View.VISIBLE, toolbox.visibility)
        val labels = views(toolbox, TextView::class.java)
        // The first two toolbox labels read "001" and "005" for this climb.
        assertEquals(listOf("001", "005"), labels.take(2).map { it.text.toString() })
        val frame0 = drawing()
        (toolbox.getChildAt(1) as ViewGroup).getChildAt(3).performClick()
        idle()
        assertEquals("002", labels[0].text.toString())
        assertFalse(frame0.sameAs(drawing()))
        // Tapping the label switches it to a time display, "0:04" here, and stores Seconds as the
        // preferred unit.
        labels[0].performClick()
        assertEquals("0:04", labels[0].text.toString())
        assertEquals(ToolboxUnits.Seconds, AllServices.readPreferredToolboxUnits())

        // A left swipe moves to the next climb in list order, Side Step, whose toolbox is hidden.
        // Two right swipes go back through Long Way Up to Warm Welcome, and one more leaves the
        // first climb in place.
        swipe(-300f)
        assertEquals("Side Step", text(R.id.climb_name))
        assertEquals(View.GONE, toolbox.visibility)
        swipe(300f)
        swipe(300f)
        assertEquals("Warm Welcome", text(R.id.climb_name))
        swipe(300f)
        assertEquals("Warm Welcome", text(R.id.climb_name))

        val plain = drawing()
        assertTrue(item(R.id.mirror).isVisible)
        click(R.id.mirror)
        assertFalse(plain.sameAs(drawing()))
        // Mirroring twice gives back exactly the same pixels.
        click(R.id.mirror)
        assertTrue(plain.sameAs(drawing()))

        click(R.id.share_climb)
        val chooser = shadowOf(home).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        // Share wraps an ACTION_SEND in a chooser, and its text is the climb's link on the deep
        // link host.
        assertEquals("https://localhost/climbs/a9f7e97965d6cf799a529102a973b8b9", send.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun aRoutesPaceStaysTheClimbsUntilTheUserMovesThePaceSlider() {
        AppFlow.signedInAsSetter(); AppFlow.wall("Sam Wall")
        val uuid = uuid()
        // The climb is saved locally with 2500 as its pace, the value the slider must later move
        // below.
        AllServices.saveClimb(ClimbDetails(uuid, 1, AllServices.readSession()!!.userId, "Even Pace", "", boulder, 5, 2500, false))!!
        with(WallsScreen()) {
            openWall("Sam Wall")
            home.findViewById<EditText>(R.id.search_input).setText("Even Pace")
            AppFlow.waitUntil { names(list()) == listOf("Even Pace") }
            openClimb("Even Pace")
            val toolbox = home.findViewById<ViewGroup>(R.id.toolbox)
            // Two forward presses, then a tap on the label, give "0:05" in seconds.
            repeat(2) { (toolbox.getChildAt(1) as ViewGroup).getChildAt(3).performClick() }
            val label = views(toolbox, TextView::class.java)[0]
            label.performClick()
            assertEquals("0:05", label.text.toString())
            // Nothing is stored for this climb until the user moves the slider, and the reset
            // button stays disabled.
            assertNull(AllServices.readPreferredFramesPace(uuid))
            val pace = toolbox.getChildAt(2) as ViewGroup
            assertFalse(pace.getChildAt(0).isEnabled)  // reset
            val slider = pace.getChildAt(2)
            val t = SystemClock.uptimeMillis()
            for ((i, action) in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP).withIndex())
                // The drag goes down at 50% of the slider's width, moves to 70% and lifts at 90%
                // (0.5 + 0.2·i for i = 0, 1, 2), ten milliseconds apart.
                slider.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10L, action, slider.width * (0.5f + 0.2f * i), slider.height / 2f, 0))
            idle()
            val chosen = AllServices.readPreferredFramesPace(uuid)!!
            // Dragging right stores a pace below the climb's 2500, and reset then becomes enabled.
            assertTrue(chosen < 2500)
            assertTrue(pace.getChildAt(0).isEnabled)
        }
    }

    @Test
    fun colourBlindUsersSeeShapesInsteadOfRings() = with(WallsScreen()) {
        openWall()
        openClimb("Side Step")
        val rings = drawing()
        AllServices.saveColorBlind(AllServices.readSession()!!.userId, true)
        // Swiping away and back redraws the climb after the colour-blind flag is saved.
        swipe(-300f)
        swipe(300f)
        val shapes = drawing()
        // Counts the pixels that exactly match the given colour.
        fun pixels(b: Bitmap, colour: Int) = (0 until b.width).sumOf { x -> (0 until b.height).count { y -> b.getPixel(x, y) == colour } }
        val start = 0xFF00DD00.toInt()
        assertTrue(pixels(rings, start) > 0)
        assertTrue(pixels(shapes, start) > pixels(rings, start))
    }

    @Test
    fun returningFromTheFirstClimbScrollsTheListBackToTheTop() = with(WallsScreen()) {
        val userId = AllServices.readSession()!!.userId
        // Eight extra climbs give thirteen in all, so the list scrolls.
        for (i in 1..8) AllServices.saveClimb(ClimbDetails(uuid(), 1, userId, "Extra $i", "", boulder, 1, 0, false))
        val climbs = openWall()
        climbs.scrollToPosition(12)
        idle()
        assertTrue((climbs.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition() > 0)
        openClimb(names(climbs).last())
        // Swipes right until the name stops changing, which only happens on the first climb.
        while (true) {
            val name = text(R.id.climb_name)
            swipe(300f)
            if (text(R.id.climb_name) == name) break
        }
        assertEquals("Warm Welcome", text(R.id.climb_name))
        home.onBackPressed()
        idle()
        // Going back from the first climb leaves the list scrolled to the top.
        assertEquals(0, (list().layoutManager as LinearLayoutManager).findFirstCompletelyVisibleItemPosition())
    }

    @Test
    fun aFailedSaveWarnsOnceAndNotAgainOnTheNextClimb() = with(WallsScreen()) {
        openWall()
        openClimb("Side Step")
        // After AppFlow.server() is called again with the climb already open, the like's save
        // fails.
        AppFlow.server()
        click(R.id.like)
        AppFlow.waitUntil { ShadowToast.shownToastCount() == 1 }
        assertEquals("Could not save changes. Check your Internet connection.", ShadowToast.getTextOfLatestToast())
        home.onBackPressed()
        idle()
        openClimb("Crimp Street")
        assertEquals("Crimp Street", text(R.id.climb_name))
        // Opening another climb shows no second toast, so the count stays at 1.
        assertEquals(1, ShadowToast.shownToastCount())
    }

    @Test
    fun aClimbFromExploreIsShownOnAnotherSetUpOfItsLayout() = with(WallsScreen()) {
        explore("Low Traverse")
        assertEquals("Low Traverse", text(R.id.climb_name))
        swipe(-300f)
        // A climb opened from Explore is alone in its list, so swiping does not change it.
        assertEquals("Low Traverse", text(R.id.climb_name))
        val climb = AllServices.readClimb("5a34d1edaea4e32871b6f7503ad4727e")!!
        // The wall chosen to show this climb has product size 10.
        assertEquals(10, AllServices.giveMeWallToDisplay(climb)!!.productSizeId)
        val full = drawing()
        assertTrue(item(R.id.reconfigure_wall).isVisible)
        click(R.id.reconfigure_wall)
        val request = shadowOf(home).nextStartedActivity
        val setUps = start<ReconfigureWallActivity>(request)
        val rows = views(setUps.window.decorView, RecyclerView::class.java).single()
        // The set-ups are loaded asynchronously, so the test waits until both rows are laid out.
        AppFlow.waitUntil { rows.childCount == 2 }
        assertEquals(listOf("Full", "Short"), texts(rows, R.id.label))
        assertEquals(listOf("5 x 6 holes", "5 x 3 holes"), texts(rows, R.id.description))
        row(rows, R.id.label, "Short").performClick()
        assertTrue(setUps.isFinishing)
        shadowOf(home).receiveResult(request, shadowOf(setUps).resultCode, shadowOf(setUps).resultIntent)
        assertFalse(full.sameAs(drawing()))
        // Picking "Short" redraws the climb and changes the wall used to show it to product size
        // 11.
        assertEquals(11, AllServices.giveMeWallToDisplay(climb)!!.productSizeId)
    }

    @Test
    fun aClimbTheDeviceHasNotSyncedYetIsNotFound() = with(WallsScreen()) {
        // The climb is saved straight through the server API as another user, so search finds it
        // but this device has never synced it.
        val api = StdAPIServer("https", home.getString(R.string.api_host), "img", StdPostRequest(), StdPutRequest(), StdDeleteRequest(), StdGetImageRequest())
        val sam = centralServerSignIn(api, SignInDetails("sam.setter", "climbhard"))
        centralServerSaveClimb(api, sam.token, ClimbDetails(uuid(), 1, sam.userId, "Fresh Problem", "", boulder, 1, 0, false))
        explore("Fresh Problem")
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.climb_not_found).visibility)
        assertEquals(View.GONE, home.findViewById<View>(R.id.climb_name).visibility)
        assertEquals(View.GONE, home.findViewById<View>(R.id.toolbox).visibility)
        val menu = toolbar().menu
        // When the climb is not found, its name and toolbox are hidden along with every toolbar
        // item.
        assertTrue((0 until menu.size()).none { menu.getItem(it).isVisible })
    }

    /**
     * Switches to Explore, searches for the name and opens the matching row.
     */
    private fun WallsScreen.explore(name: String) {
        home.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.explore_navigation
        idle()
        home.findViewById<EditText>(R.id.search_input).setText(name)
        // Idling for 600 ms lets the search that typing posts run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        AppFlow.waitUntil { list().childCount > 0 && texts(list(), R.id.name).contains(name) }
        row(list(), R.id.name, name).performClick()
        AppFlow.waitUntil { home.findViewById<ClimbView>(R.id.climb) != null }
    }

    /**
     * Reads the user's walls from their profile through a callback and waits for the answer. The
     * names are sorted so that the order does not depend on the server.
     */
    private fun serverWalls(): List<String> {
        var walls: List<String>? = null
        AllServices.readProfile(AllServices.readSession()!!.userId, object : ReadProfileCallbacks {
            override fun onReadProfileSuccess(profile: Profile) { walls = profile.walls!!.map { it.name } }
            override fun onReadProfileNotFound() {}
            override fun onReadProfileFailure() {}
        })
        AppFlow.waitUntil { walls != null }
        return walls!!.sorted()
    }
}

/** The app from its home screen, as a user drives it: the Walls tab, a wall's climbs, a climb and its menu. */
internal class WallsScreen(val home: Home2Activity = Robolectric.buildActivity(Home2Activity::class.java).setup().get()) {
    /**
     * Builds Home2Activity through setup() unless a home activity is passed in. The methods below
     * query its views again on each call, since opening a wall or a climb replaces what is shown.
     * Waits until the walls list has laid out at least one row.
     */
    fun openWalls(): RecyclerView {
        val walls = list()
        AppFlow.waitUntil { walls.childCount > 0 }
        return walls
    }

    fun openWall(name: String = "Home Wall"): RecyclerView {
        val walls = openWalls()
        row(walls, R.id.title, name).performClick()
        // A different RecyclerView with rows means the wall's climb list has replaced the walls
        // list.
        AppFlow.waitUntil { list() != walls && list().childCount > 0 }
        return list()
    }

    fun openClimb(name: String) {
        row(list(), R.id.name, name).performClick()
        // Waits until the climb screen's ClimbView exists.
        AppFlow.waitUntil { home.findViewById<ClimbView>(R.id.climb) != null }
    }

    fun list() = home.findViewById<RecyclerView>(R.id.recycler_view)

    fun names(rows: RecyclerView) = texts(rows, R.id.name)

    fun text(id: Int) = home.findViewById<TextView>(id).text.toString()

    fun header(id: Int) = home.findViewById<View>(R.id.header_details_wrapper).findViewById<TextView>(id).text.toString()

    fun toolbar() = home.findViewById<Toolbar>(R.id.toolbar)

    /**
     * Idling first applies any pending menu changes, so the item's title, visibility and enabled
     * state are current.
     */
    fun item(id: Int): MenuItem {
        idle()
        return toolbar().menu.findItem(id)
    }

    fun click(id: Int) {
        // Called only for its idle(), so the menu is current before the action runs.
        item(id)
        toolbar().menu.performIdentifierAction(id, 0)
        idle()
    }

    /**
     * The gesture goes down at the view's centre and moves in five equal steps of dx/5, ten
     * milliseconds apart, then lifts at x + dx after 60 ms. A negative dx swipes left.
     */
    fun swipe(dx: Float) {
        val view = home.findViewById<ClimbView>(R.id.climb)
        val t = SystemClock.uptimeMillis()
        val x = view.width / 2f
        val y = view.height / 2f
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        for (i in 1..5) view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x + dx * i / 5, y, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x + dx, y, 0))
        idle()
    }

    /**
     * Renders the ClimbView at its laid-out size into a new ARGB_8888 bitmap, so two drawings can
     * be compared with sameAs or read pixel by pixel.
     */
    fun drawing(): Bitmap {
        idle()
        val view = home.findViewById<ClimbView>(R.id.climb)
        return Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
    }
}

/** Helpers for driving the views of these screens. */
internal object WallsUi {
    /** Holds of a small boulder on layout 1: a start, a middle and a finish hold. */
    val boulder get() = mapOf(6 to 5, 11 to 6, 26 to 7).map { (placement, role) -> ClimbPlacement("", placement, 0, role) }.toSet()

    /**
     * Reads the mViews list of the hidden WindowManagerGlobal by reflection, so popups and dialogs
     * can be searched, and copies the list so later window changes do not affect the result.
     */
    @Suppress("UNCHECKED_CAST")
    fun windows(): List<View> {
        val global = Class.forName("android.view.WindowManagerGlobal")
        val field = global.getDeclaredField("mViews").also { it.isAccessible = true }
        return (field.get(global.getMethod("getInstance").invoke(null)) as List<View>).toList()
    }

    /**
     * Takes the only RecyclerView in the newest dialog, and fails if there are none or several.
     */
    fun dialogList(): RecyclerView = views(ShadowDialog.getLatestDialog().window!!.decorView, RecyclerView::class.java).single()

    /**
     * Rows without a TextView of that id are skipped, not returned as null.
     */
    fun texts(rows: RecyclerView, id: Int) = (0 until rows.childCount).mapNotNull { rows.getChildAt(it).findViewById<TextView>(id)?.text?.toString() }

    /**
     * Returns the first laid-out row whose TextView of that id shows the text exactly, and throws
     * if no row does.
     */
    fun row(rows: RecyclerView, id: Int, text: String): View = (0 until rows.childCount).map { rows.getChildAt(it) }.first { it.findViewById<TextView>(id)?.text?.toString() == text }
}
