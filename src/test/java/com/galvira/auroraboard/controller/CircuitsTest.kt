/*
 * End-to-end checks of circuits through the home screen's tabs and the screens that pick, edit and
 * delete circuits, against a reset ApiServer. Each test signs up, saves a wall and seeds circuits
 * through AppFlow. It then drives the UI with helpers that find views by the text they show, pick
 * toolbar and popup items, and replay touch gestures while advancing the main looper clock by
 * hand. Results are checked on screen, in AllServices' local data, and in the server's circuit
 * rows, including their climb order and is_listed flag. A child screen's result reaches its parent
 * only through Screens.back.
 */
package com.galvira.auroraboard.controller

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.galvira.auroraboard.AppFlow
import com.galvira.auroraboard.AppFlow.CRIMP_STREET
import com.galvira.auroraboard.AppFlow.SIDE_STEP
import com.galvira.auroraboard.AppFlow.WARM_WELCOME
import com.galvira.auroraboard.R
import com.galvira.auroraboard.Screens.back
import com.galvira.auroraboard.Screens.idle
import com.galvira.auroraboard.Screens.next
import com.galvira.auroraboard.Screens.popupPick
import com.galvira.auroraboard.Screens.screen
import com.galvira.auroraboard.Screens.text
import com.galvira.auroraboard.model.Circuit
import com.galvira.auroraboard.model.CircuitDetails
import com.galvira.auroraboard.remote.ReadCircuitCallbacks
import com.galvira.auroraboard.service.AllServices
import com.galvira.auroraboard.stubs.ApiServer
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/**
 * A circuit uuid from the server catalogue whose owner is the catalogue's setter, so the signed-up
 * user does not own it.
 */
private const val SAMS = "b637b17af08aced8850c18cccde915da"

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CircuitsTest {
    @Before fun setUp() { AppFlow.server() }

    private fun shows(a: Activity, text: String) = text(a.window.decorView, text) != null

    /**
     * Waits until the text shows, then walks up the parents to the first clickable view, since the
     * text may sit inside a clickable row. Idling afterwards runs the work the click posted.
     */
    private fun click(a: Activity, text: String) {
        var v: View? = null
        AppFlow.waitUntil { v = text(a.window.decorView, text); v != null }
        while (!v!!.isClickable) v = v!!.parent as View
        v!!.performClick()
        idle()
    }

    /** Picks the toolbar menu item titled [title]; false when it is disabled. */
    private fun menu(a: Activity, title: String): Boolean {
        idle()
        val m = a.findViewById<Toolbar>(R.id.toolbar).menu
        // single fails the test if no menu item, or more than one, has that title.
        return m.performIdentifierAction((0 until m.size()).map { m.getItem(it) }.single { it.title == title }.itemId, 0)
    }

    private fun menuTitles(a: Activity): List<String> {
        idle()
        val m = a.findViewById<Toolbar>(R.id.toolbar).menu
        return (0 until m.size()).map { m.getItem(it).title.toString() }
    }

    /**
     * Only a dialog that is still showing counts, so an alert dismissed earlier returns null.
     */
    private fun alert(): String? = (ShadowDialog.getLatestDialog() as? androidx.appcompat.app.AlertDialog)
        ?.takeIf { it.isShowing }?.findViewById<TextView>(android.R.id.message)?.text?.toString()

    /**
     * Returns the controller rather than the activity, so a test can pause and resume the home
     * screen around a child screen.
     */
    private fun home() = Robolectric.buildActivity(Home2Activity::class.java).setup()

    private fun tab(home: Activity, id: Int) {
        home.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = id
        idle()
    }

    /**
     * Reads the fragment in the selected tab's nav host, or null while a different screen is
     * shown.
     */
    private inline fun <reified T : Fragment> fragment(home: Home2Activity): T? {
        idle()
        return home.screen as? T
    }

    /**
     * The NavController of the home screen's top nav host, used to open a circuit directly by
     * uuid.
     */
    private fun nav(home: Home2Activity) = androidx.navigation.fragment.NavHostFragment.findNavController(home.supportFragmentManager.primaryNavigationFragment!!)

    /** Opens one of my circuits from its row on my profile. */
    private fun openMine(name: String, uuid: String): Pair<Home2Activity, CircuitFragment> {
        val home = home().get()
        tab(home, R.id.profile_navigation)
        click(home, name)
        // The fragment can appear before its data loads, so the wait also requires the circuit's
        // name on screen.
        AppFlow.waitUntil { fragment<CircuitFragment>(home)?.let { shows(home, name) } == true }
        return home to fragment<CircuitFragment>(home)!!
    }

    private fun rows(f: CircuitFragment): List<String> {
        idle()
        val rv = f.requireView().findViewById<RecyclerView>(R.id.recycler_view)
        // Only rows that are currently attached children of the RecyclerView are read.
        return (0 until rv.childCount).mapNotNull { rv.getChildAt(it).findViewById<TextView>(R.id.name)?.text?.toString() }
    }

    private fun touch(v: View, down: Long, action: Int, x: Float, y: Float) {
        // Every event in one gesture shares the same down time, as one MotionEvent stream
        // requires, and uses the current uptime as its event time.
        val e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0)
        v.dispatchTouchEvent(e)
        e.recycle()
    }

    /** A finger put down at (x, y), moved to (toX, toY) in steps, then lifted; a long press first when [hold]. */
    private fun gesture(v: View, x: Float, y: Float, toX: Float, toY: Float, hold: Boolean) {
        val down = SystemClock.uptimeMillis()
        touch(v, down, MotionEvent.ACTION_DOWN, x, y)
        // Holding for 800 ms of looper time passes the system's long-press timeout, which the
        // reorder list needs before a drag starts.
        if (hold) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800))
        // Ten moves, each after 16 ms of looper time, give handlers a gradual path. From x 250 to
        // 50, for example, each step moves 20 px.
        for (i in 1..10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            touch(v, down, MotionEvent.ACTION_MOVE, x + (toX - x) * i / 10, y + (toY - y) * i / 10)
        }
        touch(v, down, MotionEvent.ACTION_UP, toX, toY)
        // Two seconds of looper time let fling and settle animations finish before the result is
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
    }

    /**
     * Expects the name TextView to be a direct child of the row and the row's first child to be
     * its CheckBox.
     */
    private fun ticked(a: Activity, name: String) = ((text(a.window.decorView, name)!!.parent as ViewGroup).getChildAt(0) as CheckBox).isChecked

    /** Picks [item] from the more menu of the circuit row [name]. */
    private fun more(a: Activity, name: String, item: String) {
        val row = text(a.window.decorView, name)!!.parent as ViewGroup
        // The row's third child opens the popup menu that popupPick then reads.
        row.getChildAt(2).performClick()
        idle()
        popupPick(item)
    }

    /**
     * Returns the circuit's climb uuids sorted by their position field, so order checks do not
     * depend on the server's array order.
     */
    private fun serverClimbs(uuid: String) = ApiServer.rows("circuits").single { it.getString("uuid") == uuid }
        .getJSONArray("climbs").let { a -> (0 until a.length()).map { a.getJSONObject(it) }.sortedBy { it.getInt("position") }.map { it.getString("uuid") } }

    @Test
    fun putsAClimbIntoCircuits() {
        AppFlow.signedUp(); AppFlow.wall()
        // Evening starts out holding Crimp Street, and Old starts out empty.
        val evening = AppFlow.circuit("Evening", CRIMP_STREET)
        val old = AppFlow.circuit("Old")
        val home = home().get()
        click(home, "Home Wall")
        click(home, "Crimp Street")
        assertTrue(menu(home, "Add to Circuits"))
        val (pick, request) = next(home, CircuitClimbActivity::class.java)
        AppFlow.waitUntil { shows(pick, "Old") }
        // The pick screen ticks exactly the circuits that already hold the climb.
        assertTrue(ticked(pick, "Evening") && !ticked(pick, "Old"))
        // Clicking Evening unticks it.
        click(pick, "Evening")
        more(pick, "Evening", "Edit")
        val (rename, renameRequest) = next(pick, EditCircuitActivity::class.java)
        assertEquals("Edit Circuit", rename.findViewById<TextView>(R.id.title).text.toString())
        rename.findViewById<EditText>(R.id.name_input).setText("Evenings")
        assertTrue(menu(rename, "Save"))
        back(pick, rename, renameRequest)
        // The tick is still off after the rename, so the pick screen keeps its pending choices
        // across the edit screen.
        assertFalse(ticked(pick, "Evenings"))
        more(pick, "Old", "Delete")
        val (delist, delistRequest) = next(pick, DelistCircuitActivity::class.java)
        delist.findViewById<Button>(R.id.submit_button).performClick()
        back(pick, delist, delistRequest)
        assertFalse(shows(pick, "Old"))
        pick.findViewById<FloatingActionButton>(R.id.fab).performClick()
        val (create, createRequest) = next(pick, EditCircuitActivity::class.java)
        assertEquals("Create Circuit", create.findViewById<TextView>(R.id.title).text.toString())
        create.findViewById<EditText>(R.id.name_input).setText("Projects")
        assertTrue(menu(create, "Save"))
        back(pick, create, createRequest)
        // A circuit created from the pick screen comes back already ticked.
        assertTrue(ticked(pick, "Projects"))
        assertTrue(menu(pick, "Save"))
        back(home, pick, request)
        // Locally only Projects holds Crimp Street. On the server Evening has no climbs left, and
        // Old stays as a row with is_listed false.
        assertEquals(listOf("Projects"), AllServices.readCircuitDetails(CRIMP_STREET).map { it.name })
        assertEquals(listOf("Evenings", "Projects"), AllServices.readCircuitDetails().map { it.name }.sorted())
        assertEquals(emptyList<String>(), serverClimbs(evening))
        assertFalse(ApiServer.rows("circuits").single { it.getString("uuid") == old }.getBoolean("is_listed"))
        // The climb screen's circuit list shows one entry, the climb's only circuit.
        assertEquals(1, home.findViewById<ViewGroup>(R.id.circuit_list).childCount)
    }

    @Test
    fun createsACircuitFromTheProfileMenu() {
        AppFlow.signedUp(); AppFlow.wall()
        val home = home()
        tab(home.get(), R.id.profile_navigation)
        assertTrue(menu(home.get(), "Create Circuit"))
        val (edit, _) = next(home.get(), EditCircuitActivity::class.java)
        // Pausing home while the editor is in front lets the resume at the end show that the
        // profile reloads its circuits.
        home.pause()
        // Save is refused while the name is empty.
        assertFalse(menu(edit, "Save"))
        val name = edit.findViewById<EditText>(R.id.name_input)
        name.setText("x".repeat(60))
        // The name input keeps only 50 of the 60 typed characters.
        assertEquals(50, name.text.length)
        name.setText("Warm-ups")
        edit.findViewById<EditText>(R.id.description_input).setText("Easy ones first.")
        val colours = edit.findViewById<RadioGroup>(R.id.color_group)
        assertEquals(7, (0 until colours.childCount).count { colours.getChildAt(it) is android.widget.RadioButton })
        // Index 8 counts every child of the group, including children that are not radio buttons.
        // It picks the colour that is saved as 0000FF.
        colours.getChildAt(8).performClick()
        // Toggling the switch saves the circuit with isPublic false.
        edit.findViewById<SwitchCompat>(R.id.is_private).performClick()
        assertTrue(menu(edit, "Save"))
        AppFlow.waitUntil { edit.isFinishing }
        val saved = AllServices.readCircuitDetails().single()
        assertEquals(listOf("Warm-ups", "Easy ones first.", "0000FF", "false"), listOf(saved.name, saved.description, saved.color, saved.isPublic.toString()))
        home.resume()
        AppFlow.waitUntil { shows(home.get(), "Warm-ups") }
    }

    @Test
    fun opensACircuitAndClimbsThroughIt() {
        AppFlow.signedUp(); AppFlow.wall()
        val home = home().get()
        tab(home, R.id.explore_navigation)
        // The search narrows the explore list so the catalogue circuit's row can be clicked.
        home.findViewById<EditText>(R.id.search_input).setText("Picks")
        click(home, "Sam's Picks")
        AppFlow.waitUntil { shows(home, "Side Step") }
        assertTrue(shows(home, "sam.setter") && shows(home, "Three to start with."))
        click(home, "Crimp Street")
        AppFlow.waitUntil { home.findViewById<TextView>(R.id.climb_name)?.text?.toString() == "Crimp Street" }
        val board = home.findViewById<View>(R.id.climb)
        // A leftward swipe across the board, from x 250 to 50, moves from Crimp Street to the next
        // climb in the circuit.
        gesture(board, 250f, 150f, 50f, 150f, false)
        assertEquals("Side Step", home.findViewById<TextView>(R.id.climb_name).text.toString())
        // Another swipe from the last climb stays on Side Step, so moving through the circuit does
        // not wrap around.
        gesture(board, 250f, 150f, 50f, 150f, false)
        assertEquals("Side Step", home.findViewById<TextView>(R.id.climb_name).text.toString())
    }

    @Test
    fun managesMyCircuit() {
        AppFlow.signedUp(); AppFlow.wall()
        val uuid = AppFlow.circuit("Evening", WARM_WELCOME, CRIMP_STREET)
        val (home, _) = openMine("Evening", uuid)
        // The owner of a circuit with two climbs gets all four actions.
        assertEquals(listOf("Share", "Edit Details", "Reorder Climbs", "Delete"), menuTitles(home))
        assertTrue(menu(home, "Share"))
        // Share starts a chooser, and the intent it wraps as EXTRA_INTENT carries the circuit link
        // in EXTRA_TEXT.
        val share = shadowOf(home).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("https://localhost/circuits/$uuid", share.getStringExtra(Intent.EXTRA_TEXT))

        assertTrue(menu(home, "Edit Details"))
        val (edit, editRequest) = next(home, EditCircuitActivity::class.java)
        assertEquals("Evening", edit.findViewById<EditText>(R.id.name_input).text.toString())
        edit.findViewById<EditText>(R.id.name_input).setText("Late Evening")
        assertTrue(menu(edit, "Save"))
        back(home, edit, editRequest)
        AppFlow.waitUntil { shows(home, "Late Evening") }
        // The new name reaches both the screen and the server row.
        assertEquals("Late Evening", ApiServer.rows("circuits").single { it.getString("uuid") == uuid }.getString("name"))

        assertTrue(menu(home, "Delete"))
        val (delist, delistRequest) = next(home, DelistCircuitActivity::class.java)
        delist.findViewById<Button>(R.id.submit_button).performClick()
        back(home, delist, delistRequest)
        // Deleting leaves the circuit screen for the profile. Locally the circuit is gone, while
        // on the server it is only unlisted.
        AppFlow.waitUntil { fragment<ProfileFragment>(home) != null && shows(home, "Home Wall") }
        assertFalse(shows(home, "Late Evening"))
        assertTrue(AllServices.readCircuitDetails().isEmpty())
        assertFalse(ApiServer.rows("circuits").single { it.getString("uuid") == uuid }.getBoolean("is_listed"))
    }

    @Test
    fun reorderingDragsAndSwipesThenSavesTheOrder() {
        AppFlow.signedUp(); AppFlow.wall()
        val uuid = AppFlow.circuit("Morning", WARM_WELCOME, CRIMP_STREET, SIDE_STEP, description = "Three in a row.")
        val (home, circuit) = openMine("Morning", uuid)
        assertTrue(menu(home, "Reorder Climbs"))
        // In reorder mode the toolbar offers Save and nothing else.
        assertEquals(listOf("Save"), menuTitles(home))
        val rv = circuit.requireView().findViewById<RecyclerView>(R.id.recycler_view)
        fun rowOf(name: String) = (0 until rv.childCount).map { rv.getChildAt(it) }.first { it.findViewById<TextView>(R.id.name)?.text?.toString() == name }
        val side = rowOf("Side Step"); val warm = rowOf("Warm Welcome")
        // A long press on Side Step, then a drag up to just below Warm Welcome's top edge, moves
        // Side Step into first place.
        gesture(rv, 100f, side.top + side.height / 2f, 100f, warm.top + 2f, true)
        assertEquals(listOf("Side Step", "Warm Welcome", "Crimp Street"), rows(circuit))
        val crimp = rowOf("Crimp Street")
        // A horizontal swipe from x 300 to 10, without a hold, removes Crimp Street from the
        // circuit.
        gesture(rv, 300f, crimp.top + crimp.height / 2f, 10f, crimp.top + crimp.height / 2f, false)
        assertEquals(listOf("Side Step", "Warm Welcome"), rows(circuit))
        assertTrue(menu(home, "Save"))
        // Delete coming back to the menu shows that the save finished and reorder mode ended.
        AppFlow.waitUntil { menuTitles(home).contains("Delete") }
        assertEquals(listOf(SIDE_STEP, WARM_WELCOME), serverClimbs(uuid))
        AllServices.readCircuit(uuid, object : ReadCircuitCallbacks {
            // A fresh read must succeed with the saved order; not-found or failure fails the test.
            override fun onReadCircuitSuccess(circuit: Circuit) = assertEquals(listOf(SIDE_STEP, WARM_WELCOME), circuit.climbs.map { it.uuid })
            override fun onReadCircuitNotFound() = fail()
            override fun onReadCircuitFailure() = fail()
        })
    }

    @Test
    fun onlyTheOwnerManagesACircuitAndReorderingNeedsTwoClimbs() {
        AppFlow.signedUp(); AppFlow.wall()
        val (home, _) = openMine("Solo", AppFlow.circuit("Solo", WARM_WELCOME))
        // With only one climb, the owner's menu has no Reorder Climbs.
        assertEquals(listOf("Share", "Edit Details", "Delete"), menuTitles(home))
        nav(home).popBackStack()
        nav(home).navigate(R.id.circuit_action, CircuitFragmentArgs(SAMS).toBundle())
        AppFlow.waitUntil { shows(home, "sam.setter") }
        // For a circuit the user does not own, the menu offers Share only.
        assertEquals(listOf("Share"), menuTitles(home))
    }

    @Test
    fun failuresAreReported() {
        AppFlow.signedUp(); AppFlow.wall()
        AppFlow.circuit("Secret", WARM_WELCOME)
        val home = home().get()
        tab(home, R.id.profile_navigation)
        val nav = nav(home)
        nav.navigate(R.id.circuit_action, CircuitFragmentArgs(CircuitDetails().uuid).toBundle())
        // The server has no circuit for this uuid, so the screen shows the not-found alert.
        AppFlow.waitUntil { alert() == "Circuit not found." }
        // The pick screen, opened directly from its startIntent for Crimp Street, still lists the
        // user's circuit while the session is valid.
        val pick = Robolectric.buildActivity(CircuitClimbActivity::class.java, CircuitClimbActivity.startIntent(CRIMP_STREET)).setup().get()
        AppFlow.waitUntil { shows(pick, "Secret") }
        // The server has forgotten the session: saves and reads fail.
        AppFlow.server()
        click(pick, "Secret")
        assertTrue(menu(pick, "Save"))
        AppFlow.waitUntil { alert() == "Could not save data." }
        // A failed save keeps the pick screen open and writes nothing to local data.
        assertFalse(pick.isFinishing)
        assertTrue(AllServices.readCircuitDetails(CRIMP_STREET).isEmpty())
        nav.popBackStack()
        // With the session forgotten, even the catalogue's circuit fails to load, which shows the
        // load-error alert.
        nav.navigate(R.id.circuit_action, CircuitFragmentArgs(SAMS).toBundle())
        AppFlow.waitUntil { alert() == "Could not load data." }
    }
}
