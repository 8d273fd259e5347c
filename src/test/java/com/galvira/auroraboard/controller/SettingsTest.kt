/*
 * Tests the settings screen with Robolectric, reached the way a user reaches it: the home screen's
 * profile tab, then the toolbar's settings item, whose started intent is replayed to build
 * SettingsActivity. Each test starts from a server reset in setUp and signs up first. The tests
 * check that the toggles and the auto-disconnect choice survive reopening, that the interval ends
 * a board connection, and that auto-connect stops joining a board once it is off. They also check
 * that colour-blind mode changes the climb drawing's pixels, and that sign-out either completes or
 * leaves the user signed in when cancelled or failing.
 */
package com.galvira.auroraboard.controller

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import com.galvira.auroraboard.AppFlow
import com.galvira.auroraboard.R
import com.galvira.auroraboard.Screens.climbScreen
import com.galvira.auroraboard.Screens.tapRow
import com.galvira.auroraboard.Screens.text
import com.galvira.auroraboard.Screens.toolbar
import com.galvira.auroraboard.service.AllServices
import com.galvira.auroraboard.stubs.LedBoard
import com.galvira.auroraboard.view.ClimbView
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/**
 * Native graphics mode makes ClimbView draw real pixels into a Bitmap, which the colour-blind test
 * compares before and after the switch.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SettingsTest {
    /**
     * This runs before every test and is the same call that, mid-test below, makes the server
     * forget every session, so no sign-up or session carries over between tests.
     */
    @Before fun setUp() { AppFlow.server() }

    /** The home screen's profile tab, its settings item: the settings screen, started with the intent the tab sent. */
    private fun settings(home: Activity): SettingsActivity {
        // The settings item appears only once the profile tab has settled, so the wait must come
        // before performIdentifierAction, which would otherwise find no item.
        home.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.profile_navigation
        AppFlow.waitUntil { toolbar(home).menu.findItem(R.id.settings) != null }
        toolbar(home).menu.performIdentifierAction(R.id.settings, 0)
        // Robolectric only records the started intent on the shadow and does not launch it, so the
        // activity is built from that intent and driven to resumed with setup().
        return Robolectric.buildActivity(SettingsActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
    }

    private fun SettingsActivity.switch(id: Int) = findViewById<SwitchCompat>(id)
    /**
     * findViewById returns the first view with R.id.value, so this reads the auto-disconnect label
     * only while no earlier view on the screen uses that id.
     */
    private fun SettingsActivity.interval() = findViewById<TextView>(R.id.value).text.toString()

    /** Picks [name] in the auto-disconnect picker. */
    private fun SettingsActivity.pickInterval(name: String) {
        // The picker is a dialog with its own window, so its row is tapped in the dialog's decor
        // view rather than the activity's, and the final wait makes sure the label shows the
        // choice before the caller reads it.
        findViewById<View>(R.id.auto_disconnect_list_item).performClick()
        AppFlow.waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        tapRow(ShadowDialog.getLatestDialog().window!!.decorView, name)
        AppFlow.waitUntil { interval() == name }
    }

    private fun Activity.home() = findViewById<BottomNavigationView>(R.id.bottom_navigation).apply { selectedItemId = R.id.walls_navigation }

    @Test
    fun settingsShowTheUserAndKeepTheirChoices() {
        // A fresh account starts with auto-connect on, auto-disconnect "Off" and colour-blind off;
        // the second settings instance, built after finish(), proves the flipped values were
        // stored and not just held by the first activity.
        AppFlow.signedUp("setter.of.things")
        val home = Robolectric.buildActivity(Home2Activity::class.java).setup().get()
        val s = settings(home)
        assertEquals("setter.of.things", s.findViewById<TextView>(R.id.username).text)
        assertTrue(s.switch(R.id.auto_connect_value).isChecked)
        assertEquals("Off", s.interval())
        assertFalse(s.switch(R.id.color_blind_value).isChecked)
        s.switch(R.id.auto_connect_value).performClick()
        s.switch(R.id.color_blind_value).performClick()
        s.pickInterval("5 seconds")
        s.finish()
        val again = settings(home)
        assertFalse(again.switch(R.id.auto_connect_value).isChecked)
        assertEquals("5 seconds", again.interval())
        assertTrue(again.switch(R.id.color_blind_value).isChecked)
    }

    @Test
    fun theAutoDisconnectIntervalEndsTheConnection() {
        // The interval is picked before the climb screen or the board connection exist, so it must
        // be read back from storage when the connection is made.
        AppFlow.signedUp(); AppFlow.wall(); BoardUi.phone(on = true)
        val home = Robolectric.buildActivity(Home2Activity::class.java).setup().get()
        settings(home).apply { pickInterval("5 seconds"); finish() }
        home.home()
        climbScreen(home = home)
        val board = LedBoard()
        BoardUi.connect(home, board)
        // With the interval set to "5 seconds", the board must still be connected after idle(4)
        // and gone after a further idle(2), with the bulb icon back to ic_bulb.
        BoardUi.idle(4)
        AppFlow.waitUntil { true }
        assertTrue(board.isConnected)
        BoardUi.idle(2)
        AppFlow.waitUntil { !board.isConnected && BoardUi.bulb(home) == R.drawable.ic_bulb }
    }

    @Test
    fun anAutoConnectBoardJoinsByItselfOnlyWhileAutoConnectIsOn() {
        AppFlow.signedUp(); AppFlow.wall(); BoardUi.phone(on = true)
        val board = LedBoard("Galvira Board#GB0002@3")
        val home = climbScreen()
        shadowOf(home).clickMenuItem(R.id.connect)
        BoardUi.answerLocation(home, allow = true)
        // advertise is called inside the polled condition, so the board keeps announcing itself on
        // every poll until the app has joined it and closed its dialog.
        AppFlow.waitUntil { board.advertise(BoardUi.app); board.isConnected && ShadowDialog.getLatestDialog()?.isShowing == false }
        shadowOf(home).clickMenuItem(R.id.connect)
        BoardUi.answer(positive = true)

        // Auto-connect starts on, so one click turns it off; the connect attempt that follows must
        // then leave the board unconnected, even after it is picked in the LED dialog and time
        // passes.
        settings(home).apply { switch(R.id.auto_connect_value).performClick(); finish() }
        home.home()
        // Waiting for the climb name makes sure the home screen shows the climb again before its
        // toolbar menu is used.
        AppFlow.waitUntil { home.findViewById<TextView>(R.id.climb_name)?.text == "Warm Welcome" }
        shadowOf(home).clickMenuItem(R.id.connect)
        BoardUi.ledDialog(board, "Galvira Board Gym Wall")
        BoardUi.idle(1)
        AppFlow.waitUntil { true }
        assertFalse(board.isConnected)
    }

    @Test
    fun colourBlindModeChangesTheClimbDrawing() {
        AppFlow.signedUp(); AppFlow.wall()
        // The controller is kept so home can be paused and stopped while settings is in front and
        // then restarted, the lifecycle in which the new colour-blind value has to take effect.
        val controller = Robolectric.buildActivity(Home2Activity::class.java).setup()
        val home = climbScreen(home = controller.get())
        // Renders ClimbView into an ARGB_8888 bitmap of its own size and returns every pixel row
        // by row; a 100 by 50 view gives 5000 values, so any colour change makes the lists differ.
        fun drawing(): List<Int> {
            val view = home.findViewById<ClimbView>(R.id.climb)
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            return IntArray(view.width * view.height).also { bitmap.getPixels(it, 0, view.width, 0, 0, view.width, view.height) }.toList()
        }
        val plain = drawing()
        val s = settings(home)
        controller.pause().stop()
        s.switch(R.id.color_blind_value).performClick()
        s.finish()
        controller.restart().start().resume()
        home.home()
        AppFlow.waitUntil { true }
        // Checking the stored flag first separates a setting that was not saved from a drawing
        // that ignores it.
        assertTrue(AllServices.readColorBlind())
        assertTrue(plain != drawing())
    }

    @Test
    fun signOutDisconnectsEndsTheSessionAndReturnsToSignUp() {
        // The session token is kept so that, after sign-out, a request made with it can show that
        // the server now refuses it.
        val session = AppFlow.signedUp(); AppFlow.wall(); BoardUi.phone(on = true)
        val board = LedBoard()
        val home = climbScreen()
        BoardUi.connect(home, board)
        val s = settings(home)
        s.findViewById<View>(R.id.sign_out_button).performClick()
        BoardUi.answer(positive = true)
        AppFlow.waitUntil { s.isFinishing }
        assertEquals(SignUpActivity::class.java.name, shadowOf(s).nextStartedActivity.component!!.className)
        assertEquals(null, AllServices.readSession())
        assertFalse(board.isConnected)
        // A 401 for the old token proves that the session ended on the server and not only on the
        // device.
        assertEquals(401, BoardUi.get("/exhibits?serial_number=GB0001", session.token).first)
    }

    @Test
    fun aCancelledOrFailedSignOutKeepsTheUserSignedIn() {
        val session = AppFlow.signedUp()
        val s = settings(Robolectric.buildActivity(Home2Activity::class.java).setup().get())
        s.findViewById<View>(R.id.sign_out_button).performClick()
        BoardUi.answer(positive = false)
        // The same token still gets 200, so a cancelled sign-out never reached the server.
        assertEquals(200, BoardUi.get("/exhibits?serial_number=GB0001", session.token).first)

        AppFlow.server() // the server forgets every session
        s.findViewById<View>(R.id.sign_out_button).performClick()
        BoardUi.answer(positive = true)
        // The failing sign-out shows a dialog titled "Alert"; it is found by that title inside the
        // dialog's own window, and its message must start with "Unexpected Exception: ".
        AppFlow.waitUntil { ShadowDialog.getLatestDialog()?.let { it.isShowing && text(it.window!!.decorView, "Alert") != null } == true }
        val message = ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString()
        assertTrue(message, message.startsWith("Unexpected Exception: "))
        BoardUi.answer(positive = true)
        // After the alert is dismissed the screen stays open, the local session remains, and the
        // button returns with its progress hidden, so the user can try again.
        assertFalse(s.isFinishing)
        assertNotNull(AllServices.readSession())
        assertEquals(View.VISIBLE, s.findViewById<View>(R.id.sign_out_button).visibility)
        assertEquals(View.GONE, s.findViewById<View>(R.id.sign_out_progress).visibility)
    }
}
