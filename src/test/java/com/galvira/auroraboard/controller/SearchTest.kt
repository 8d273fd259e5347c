/*
 * Robolectric tests of the climb search screen opened from a wall's climb list, for a signed-up
 * user and a wall that count five climbs. openSearch taps the list's search button and starts
 * SearchActivity from the recorded intent. backToList leaves through the home item, passes the
 * result back with that same intent, and reads the names the list shows. In between, rowOf finds a
 * setting's row by its label, and detail, switch and pick read or change that row; pick waits for
 * the UI to settle so the live count is current. randomPositions checks the random order against
 * positions stored in the app's database file.
 */
package com.galvira.auroraboard.controller

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import com.galvira.auroraboard.AppFlow
import com.galvira.auroraboard.AppFlow.CRIMP_STREET
import com.galvira.auroraboard.AppFlow.SIDE_STEP
import com.galvira.auroraboard.AppFlow.uuid
import com.galvira.auroraboard.R
import com.galvira.auroraboard.Screens.idle
import com.galvira.auroraboard.Screens.start
import com.galvira.auroraboard.Screens.views
import com.galvira.auroraboard.controller.WallsUi.boulder
import com.galvira.auroraboard.controller.WallsUi.dialogList
import com.galvira.auroraboard.controller.WallsUi.row
import com.galvira.auroraboard.controller.WallsUi.texts
import com.galvira.auroraboard.model.ClimbDetails
import com.galvira.auroraboard.service.AllServices
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** The search screen of a wall's climb list: its live count, pickers, clear and sort, and the filter rules. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SearchTest {
    /**
     * Built by the first openSearch of a test and reused after it, so a second search returns to
     * the same list; JUnit makes a new instance for each test, so every test opens its own wall.
     */
    private lateinit var screen: WallsScreen
    /**
     * The intent that started the current search; backToList passes this same one to receiveResult
     * so the home screen matches the result to its request.
     */
    private lateinit var request: Intent
    private lateinit var search: SearchActivity

    @Before
    fun signedUpWithAWall() {
        AppFlow.server()
        AppFlow.signedUp("ann.climber")
        AppFlow.wall()
    }

    @Test
    fun theSearchScreenCountsLiveClearsAndARandomSortReshuffles() {
        openSearch()
        // With nothing set: five climbs in the Best order.
        assertEquals("5", detail(R.string.Climbs))
        assertEquals("Best", detail(R.string.Order))
        switch(R.string.IncludeRoutes).performClick()
        // Turning routes off leaves four, so one of the five climbs is a route.
        assertEquals("4", detail(R.string.Climbs))
        pick(R.string.Order, "Random")
        assertEquals("Random", detail(R.string.Order))

        // Clear restores every default, routes switched back on included.
        shadowOf(search).clickMenuItem(R.id.clear)
        assertEquals("5", detail(R.string.Climbs))
        assertEquals("Best", detail(R.string.Order))
        assertTrue(switch(R.string.IncludeRoutes).isChecked)

        switch(R.string.IncludeRoutes).performClick()
        pick(R.string.Order, "Random")
        val order = backToList()
        val positions = randomPositions()
        // Sorting every stored climb by its position and keeping only the shown ones must give
        // exactly the list order, so the list follows the stored random positions in ascending
        // order.
        assertEquals(positions.keys.sortedBy { positions[it] }.filter { it in order }, order)
        assertEquals(4, order.size)

        openSearch()
        backToList()
        // The test expects a second return with Random order to write fresh positions.
        assertNotEquals(positions, randomPositions())
    }

    @Test
    fun theSetterPickerSearchesSettersAndNarrowsTheListToOne() {
        val me = AllServices.readSession()!!.userId
        // The user's single own climb, so the picker later counts one for ann.climber.
        AllServices.saveClimb(ClimbDetails(uuid(), 1, me, "My First", "", boulder, 1, 0, false))
        openSearch()
        assertEquals("None", detail(R.string.Username))
        rowOf(R.string.Username).performClick()
        val pickerRequest = shadowOf(search).nextStartedActivity
        val picker = start<SinglePickerActivity>(pickerRequest)
        val options = picker.findViewById<RecyclerView>(R.id.recycler_view)
        // The picker lists each setter by name, with their climb count in the right column.
        assertEquals(listOf("ann.climber", "sam.setter"), texts(options, R.id.label))
        assertEquals(listOf("1", "5"), texts(options, R.id.right))
        // The uppercase query still finds ann.climber, so matching ignores case.
        picker.findViewById<EditText>(R.id.search_input).setText("ANN")
        idle()
        assertEquals(listOf("ann.climber"), texts(options, R.id.label))
        row(options, R.id.label, "ann.climber").performClick()
        // Picking a setter ends the picker at once; the circuit picker instead returns through its
        // home item.
        assertTrue(picker.isFinishing)
        shadowOf(search).receiveResult(pickerRequest, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        idle()
        assertEquals("ann.climber", detail(R.string.Username))
        // The setter filter keeps only the climb saved above.
        assertEquals("1", detail(R.string.Climbs))
        assertEquals(listOf("My First"), backToList())
    }

    @Test
    fun aGradeRangeKeepsProjectsAndItsBoundsClearApart() {
        openSearch()
        // Grade options carry both scales on two lines, and pick matches the whole text.
        pick(R.string.MinDifficulty, "6a/V3\n6a/5.10c")
        assertEquals("4", detail(R.string.Climbs))
        pick(R.string.MaxDifficulty, "6b/V4\n6b/5.11a")
        assertEquals("6b/V4\n6b/5.11a", detail(R.string.MaxDifficulty))
        // Adding the upper bound takes the count from four to three.
        assertEquals("3", detail(R.string.Climbs))
        assertEquals(setOf("Side Step", "Crimp Street", "Low Traverse"), backToList().toSet())

        openSearch()
        rowOf(R.string.MinDifficulty).performClick()
        idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(Dialog.BUTTON_NEUTRAL).performClick()
        idle()
        assertEquals("None", detail(R.string.MinDifficulty))
        assertEquals("4", detail(R.string.Climbs))
    }

    @Test
    fun onAMirroredLayoutAClimbCountsAsClimbedOnlyWhenSentBothWays() {
        // Side Step is sent both plain and mirrored, Crimp Street only plain.
        AppFlow.ascent(SIDE_STEP, 16, attempt = 1, quality = 3, mirror = false)
        AppFlow.ascent(SIDE_STEP, 16, attempt = 1, quality = 3, mirror = true)
        AppFlow.ascent(CRIMP_STREET, 16, attempt = 1, quality = 3, mirror = false)
        openSearch()
        switch(R.string.IncludeUnclimbedClimbs).performClick()
        // With unclimbed climbs hidden only Side Step is left, so a one-way send does not make a
        // climb climbed.
        assertEquals("1", detail(R.string.Climbs))
        switch(R.string.IncludeUnclimbedClimbs).performClick()
        switch(R.string.IncludeClimbedClimbs).performClick()
        // Hiding climbed climbs instead leaves the other four, Crimp Street among them.
        assertEquals("4", detail(R.string.Climbs))
        assertTrue("Crimp Street" in backToList())
    }

    @Test
    fun circuitPickersKeepTheClimbsInAnyOfTheCircuitsOrInNone() {
        AppFlow.circuit("Project List", SIDE_STEP, CRIMP_STREET, color = "00AA00", isPublic = false)
        openSearch()
        pickCircuit(R.string.Any_of)
        // The circuit holds Side Step and Crimp Street, so Any of keeps two, and the row lists the
        // circuit's name.
        assertEquals("2", detail(R.string.Climbs))
        assertEquals(listOf("Project List"), views(rowOf(R.string.Any_of).findViewById(R.id.circuit_list), TextView::class.java).map { it.text.toString() })
        // Picking the same circuit again deselects it under Any of; None of then drops those two,
        // leaving three of five.
        pickCircuit(R.string.Any_of)
        pickCircuit(R.string.None_of)
        assertEquals("3", detail(R.string.Climbs))
        assertEquals(setOf("Warm Welcome", "Long Way Up", "Low Traverse"), backToList().toSet())
    }

    /**
     * Opens the circuit picker and waits for its single circuit row to load. It toggles that row,
     * leaves through the home item, and hands the result to the search screen with the intent that
     * started the picker.
     */
    private fun pickCircuit(label: Int) {
        rowOf(label).performClick()
        val pickerRequest = shadowOf(search).nextStartedActivity
        val picker = start<CircuitPickerActivity>(pickerRequest)
        val rows = views(picker.window.decorView, RecyclerView::class.java).single()
        AppFlow.waitUntil { rows.childCount == 1 }
        assertTrue(views(rows, TextView::class.java).any { it.text == "Project List" })
        rows.getChildAt(0).performClick()
        shadowOf(picker).clickMenuItem(android.R.id.home)
        shadowOf(search).receiveResult(pickerRequest, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        idle()
    }

    private fun openSearch() {
        // Each call reads the newest started intent, so request always belongs to the search now
        // open.
        if (!::screen.isInitialized) screen = WallsScreen().also { it.openWall() }
        screen.home.findViewById<View>(R.id.search_button).performClick()
        request = shadowOf(screen.home).nextStartedActivity
        search = start(request)
    }

    private fun backToList(): List<String> {
        // The home item must finish the search with RESULT_OK; the list is read only after the
        // result is applied and the UI has settled.
        shadowOf(search).clickMenuItem(android.R.id.home)
        assertTrue(search.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(search).resultCode)
        shadowOf(screen.home).receiveResult(request, shadowOf(search).resultCode, shadowOf(search).resultIntent)
        idle()
        return screen.names(screen.list())
    }

    /**
     * The row is the parent of the label TextView whose text equals the label string; first()
     * fails the test when no such label is rendered.
     */
    private fun rowOf(label: Int): View = views(search.findViewById(R.id.list), TextView::class.java)
        .first { it.id == R.id.label && it.text == search.getString(label) }.parent as View

    private fun detail(label: Int) = rowOf(label).findViewById<TextView>(R.id.detail).text.toString()

    private fun switch(label: Int) = rowOf(label).findViewById<SwitchCompat>(R.id.slider)

    private fun pick(label: Int, option: String) {
        rowOf(label).performClick()
        idle()
        val options = dialogList()
        // The dialog list binds only the rows it shows, so it scrolls half its height at a time,
        // settling between steps, until the option is rendered.
        while (texts(options, R.id.label).none { it == option }) options.scrollBy(0, options.height / 2).also { idle() }
        row(options, R.id.label, option).performClick()
        idle()
    }

    private fun randomPositions(): Map<String, Long> {
        // Opens the app's database file read-only and keys each stored random position by climb
        // name through the join with climbs; two climbs sharing a name keep only the later row.
        // Returning inside use still closes both cursor and database.
        val file = File(RuntimeEnvironment.getApplication().filesDir, "db-189.sqlite3")
        SQLiteDatabase.openDatabase(file.path, null, SQLiteDatabase.OPEN_READONLY).use { db ->
            db.rawQuery("SELECT name, position FROM climb_random_positions JOIN climbs ON climbs.uuid = climb_uuid", null).use {
                val positions = mutableMapOf<String, Long>()
                while (it.moveToNext()) positions[it.getString(0)] = it.getLong(1)
                return positions
            }
        }
    }
}
