/*
 * Robolectric tests of the logbook. Each test seeds users and ascents through AppFlow, then opens
 * the home screen with helpers inherited from SocialScreens. It reaches the logbook through a
 * profile's Logbook row and checks what it shows. The small extension helpers read back the header
 * and the difficulty chart, so assertions compare plain strings and value-count pairs. The tests
 * cover the row menu on one's own logbook versus another user's, the range tabs re-filtering
 * header and chart, and the edit and delete screens, which the test builds itself and whose
 * results it feeds back to the home activity.
 */
package com.galvira.auroraboard.controller

import android.app.Activity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.galvira.auroraboard.AppFlow
import com.galvira.auroraboard.AppFlow.CRIMP_STREET
import com.galvira.auroraboard.AppFlow.WARM_WELCOME
import com.galvira.auroraboard.R
import com.galvira.auroraboard.Screens.idle
import com.galvira.auroraboard.Screens.popupPick
import com.galvira.auroraboard.Screens.screen
import com.galvira.auroraboard.service.AllServices
import com.galvira.auroraboard.stubs.ApiServer
import com.github.mikephil.charting.charts.BarChart
import com.github.mikephil.charting.data.DataSet
import com.github.mikephil.charting.data.Entry
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Runs with native graphics on a fixed 360 by 640 dp screen, so the chart and rows lay out the
 * same way on every run.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
class LogbookTest : SocialScreens() {
    /**
     * AppFlow.server() runs before every test, ahead of any AppFlow seeding call that writes into
     * it.
     */
    @Before fun setUp() { AppFlow.server() }

    /**
     * Reads the sessions, ascents and climbs counters in that order; three ascents on two climbs
     * over three days read [3, 3, 2].
     */
    private fun Activity.header() = listOf(R.id.sessions, R.id.ascents, R.id.climbs).map { findViewById<TextView>(it).text.toString() }
    /**
     * Each chart entry as an (x, y) pair cut to ints: x is the value given as the second
     * AppFlow.ascent argument and y how many ascents have it. single() fails the test unless the
     * chart holds exactly one data set.
     */
    private fun Activity.bars() = (findViewById<BarChart>(R.id.difficulty_chart).data.dataSets.single() as DataSet<*>).entries
        .map { (it as Entry).x.toInt() to it.y.toInt() }

    /** The logbook as a user opens it: the logbook row of the profile on screen. */
    private fun logbook(home: Home2Activity, count: String) {
        // Waits for the profile row's count first, so the click opens a logbook whose data is in;
        // then waits until the master fragment's ascents counter shows the same count.
        wait(home) { home.row("Logbook")?.findViewById<TextView>(R.id.count)?.text?.toString() == count }
        home.row("Logbook")!!.performClick()
        wait(home) { home.screen is LogbookMasterFragment && home.findViewById<TextView>(R.id.ascents)?.text?.toString() == count }
    }

    @Test
    fun ownLogbookGroupsSessionsFiltersByRangeAndOpensTheClimb() {
        AppFlow.signedUp("bo.jugs")
        AppFlow.wall()
        AppFlow.ascent(CRIMP_STREET, 18, comment = "Sharp!")
        AppFlow.ascent(WARM_WELCOME, 14, daysAgo = 10, attempt = 1)
        AppFlow.ascent(WARM_WELCOME, 16, daysAgo = 100)
        val home = home(R.id.profile_navigation)
        logbook(home, "3")
        // Three ascents on three different days make three sessions; two are on Warm Welcome, so
        // only two climbs.
        assertEquals(listOf("3", "3", "2"), home.header())
        // One bar per distinct value, each counted once.
        assertEquals(listOf(14 to 1, 16 to 1, 18 to 1), home.bars())
        val sharp = home.scrollToRow("Sharp!")
        assertEquals(" @ 40° 2 tries", sharp.findViewById<TextView>(R.id.extra_info).text.toString())
        // The row menu shows on one's own ascents; the second test checks it is hidden for another
        // user.
        assertTrue(sharp.findViewById<View>(R.id.menu).isShown)

        val tabs = home.findViewById<TabLayout>(R.id.tabs)
        // Selects the five range tabs from left to right, letting the UI settle after each, and
        // records the header. The 10-day-old ascent first counts on tab 2 and the 100-day-old one
        // on tab 3, so tabs 0 and 1 see only today's ascent.
        val counts = (0..4).map { tabs.getTabAt(it)!!.select(); idle(); home.header() }
        assertEquals(listOf(listOf("1", "1", "1"), listOf("1", "1", "1"), listOf("2", "2", "2"), listOf("3", "3", "2"), listOf("3", "3", "2")), counts)
        tabs.getTabAt(2)!!.select(); idle()
        // The chart follows the range too: on tab 2 the 16 from 100 days ago drops out.
        assertEquals(listOf(14 to 1, 18 to 1), home.bars())

        // Tapping a climb row moves to the detail fragment for that climb.
        home.scrollToRow("Crimp Street").performClick()
        wait(home) { home.screen is LogbookDetailFragment && home.shown().contains("Crimp Street") }
    }

    @Test
    fun anotherUsersLogbookComesFromTheServerWithoutTheRowMenu() {
        AppFlow.signedUp("bo.jugs")
        val home = home(R.id.explore_navigation)
        // Tab 1 of explore searches users; the wait also needs the own account's row gone, so the
        // click lands on a list already filtered by the query.
        home.findViewById<TabLayout>(R.id.tabs).getTabAt(1)!!.select()
        home.findViewById<EditText>(R.id.search_input).setText("sam")
        wait(home) { home.row("sam.setter") != null && home.row("bo.jugs") == null }
        home.row("sam.setter")!!.performClick()
        // The five ascents are the other user's, none of them seeded by this test.
        logbook(home, "5")
        assertEquals(listOf("5", "5", "4"), home.header())
        // Rows of another user's logbook carry no menu.
        assertFalse(home.scrollToRow("Fun warm-up.").findViewById<View>(R.id.menu).isShown)
        assertTrue(home.shown().contains("sam.setter"))
    }

    @Test
    fun logbookShowsTheErrorWhenTheServerRefuses() {
        AppFlow.signedUp("bo.jugs")
        val home = home(R.id.explore_navigation)
        home.findViewById<TabLayout>(R.id.tabs).getTabAt(1)!!.select()
        wait(home) { home.row("sam.setter") != null }
        home.row("sam.setter")!!.performClick()
        wait(home) { home.row("Logbook") != null }
        // endSessions, inherited from SocialScreens, is called only once the profile is open, so
        // it is the logbook request that meets the refusal.
        endSessions()
        home.row("Logbook")!!.performClick()
        // The error view may not exist yet, hence the null-safe wait.
        wait(home) { home.findViewById<View>(R.id.error)?.isShown == true }
        assertEquals("Could not load the logbook.", home.findViewById<TextView>(R.id.error).text.toString())
    }

    @Test
    fun rowMenuEditsTheAscentPrefilledOrDeletesIt() {
        val me = AppFlow.signedUp("bo.jugs")
        val keep = AppFlow.ascent(CRIMP_STREET, 18, comment = "Sharp!")
        val gone = AppFlow.ascent(WARM_WELCOME, 14, daysAgo = 3)
        val home = home(R.id.profile_navigation)
        logbook(home, "2")

        home.scrollToRow("Crimp Street").findViewById<View>(R.id.menu).performClick()
        popupPick("Edit")
        // Robolectric records the started intent instead of launching it, so the test builds
        // CreateAscentActivity from it and later hands its result back with receiveResult.
        val edit = shadowOf(home).nextStartedActivityForResult
        val create = Robolectric.buildActivity(CreateAscentActivity::class.java, edit.intent).setup().get()
        // The edit screen opens prefilled with the ascent's current comment.
        assertEquals("Sharp!", create.findViewById<EditText>(R.id.comment).text.toString())
        create.findViewById<EditText>(R.id.comment).setText("Crimpy!")
        // Menu.FIRST is the toolbar item id through which the save action is reached here.
        create.findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar).menu.performIdentifierAction(android.view.Menu.FIRST, 0)
        wait(create) { create.isFinishing }
        // The save reaches the stub server: the kept ascent's row there now holds the new comment.
        assertEquals("Crimpy!", ApiServer.rows("ascents").single { it.getString("uuid") == keep }.getString("comment"))
        shadowOf(home).receiveResult(edit.intent, Activity.RESULT_OK, shadowOf(create).resultIntent)

        home.scrollToRow("Warm Welcome").findViewById<View>(R.id.menu).performClick()
        popupPick("Delete")
        val delete = shadowOf(home).nextStartedActivityForResult
        // The home activity is paused and stopped while the delete screen runs in front, then
        // restarted and resumed once the result is delivered, as when covered by another activity.
        controller.pause().stop()
        val delist = Robolectric.buildActivity(DelistAscentActivity::class.java, delete.intent).setup().get()
        delist.findViewById<Button>(R.id.submit_button).performClick()
        wait(delist) { delist.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(delist).resultCode)
        // Deleting marks the server row unlisted instead of removing it, so first() still finds
        // it.
        assertFalse(ApiServer.rows("ascents").first { it.getString("uuid") == gone }.getBoolean("is_listed"))
        // Across both climbs, the local service now reports only the kept ascent.
        assertEquals(listOf(keep), AllServices.readAscentsOfClimb(me.userId, CRIMP_STREET).map { it.uuid } + AllServices.readAscentsOfClimb(me.userId, WARM_WELCOME).map { it.uuid })

        shadowOf(home).receiveResult(delete.intent, Activity.RESULT_OK, shadowOf(delist).resultIntent)
        controller.restart().resume()
        // After resuming, the deleted row is gone and the header drops to one session, one ascent
        // and one climb.
        wait(home) { home.row("Warm Welcome") == null && home.header() == listOf("1", "1", "1") }
        // The edited comment shows after the reload.
        assertEquals("Crimpy!", home.scrollToRow("Crimp Street").findViewById<TextView>(R.id.comment).text.toString())
    }
}
