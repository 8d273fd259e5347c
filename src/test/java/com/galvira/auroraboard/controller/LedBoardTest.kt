/*
 * Checks the Bluetooth LE link to an LED board, which the stub LedBoard plays. It covers
 * connecting from the climb screen and the hold editor, what gets lit, and what the server logs as
 * shown. BoardUi holds the steps shared with the settings tests. phone() sets the radio. Tapping
 * connect leads through the enable-Bluetooth prompt when the radio is off and the location
 * permission prompt when that permission is not yet granted. The LED dialog then lists boards that
 * advertise, and tapping one connects and lights the climb. The bulb icon tracks the state, and
 * BoardUi.get reads the server's /exhibits log.
 */
package com.galvira.auroraboard.controller

import android.app.Activity
import android.app.Dialog
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import com.galvira.auroraboard.AppFlow
import com.galvira.auroraboard.AppFlow.WARM_WELCOME
import com.galvira.auroraboard.R
import com.galvira.auroraboard.Screens.climbScreen
import com.galvira.auroraboard.Screens.open
import com.galvira.auroraboard.Screens.tapHole
import com.galvira.auroraboard.Screens.tapRow
import com.galvira.auroraboard.Screens.text
import com.galvira.auroraboard.Screens.toolbar
import com.galvira.auroraboard.stubs.LedBoard
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration

/** Steps through the app's screens shared by the LED board and settings tests. */
internal object BoardUi {
    /**
     * Read fresh on each access, so it is always the current test's application and adapter.
     */
    val app get() = RuntimeEnvironment.getApplication()
    val adapter get() = (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter

    /** The phone: Bluetooth LE present, switched on or off. */
    fun phone(on: Boolean) {
        // The LE feature is always set present. A test that never calls phone() leaves the feature
        // off and gets the not-supported toast.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        shadowOf(adapter).setEnabled(on)
    }

    /** The drawable the connect (bulb) item shows. */
    fun bulb(a: Activity) = shadowOf((a.findViewById<Toolbar>(R.id.toolbar)?.menu ?: shadowOf(a).optionsMenu).findItem(R.id.connect).icon).createdFromResId

    /** Answers the system's location permission prompt that the LED dialog raised. */
    fun answerLocation(a: Activity, allow: Boolean) {
        // Each poll takes the next started intent off the queue, so any intents started before the
        // permission request are skipped.
        var prompt: Intent? = null
        AppFlow.waitUntil { prompt = shadowOf(a).nextStartedActivity; prompt?.action == "android.content.pm.action.REQUEST_PERMISSIONS" }
        val names = prompt!!.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")!!
        // Grants the permissions only when allowing. The result array gives every requested name
        // the same result, in the order of names.
        if (allow) shadowOf(app).grantPermissions(*names)
        val result = if (allow) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        shadowOf(a).receiveResult(prompt, Activity.RESULT_OK, Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", IntArray(names.size) { result }))
    }

    /** The LED dialog, once the [board] has answered its scan and it lists [kit]. */
    fun ledDialog(board: LedBoard, kit: String): Dialog {
        // Waits for a dialog to show, then calls board.advertise again on every poll until the
        // dialog lists kit.
        AppFlow.waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog()
        AppFlow.waitUntil { board.advertise(app); text(dialog.window!!.decorView, kit) != null }
        return dialog
    }

    /** Taps connect on [a] (Bluetooth on, location allowed), then [kit] in the list, until the [board] shows a climb. */
    fun connect(a: Activity, board: LedBoard, kit: String = "Galvira Board Home Wall") {
        shadowOf(a).clickMenuItem(R.id.connect)
        // The location prompt is answered only when the permission is not yet granted, so a second
        // connect in the same test goes straight to the dialog.
        if (app.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) answerLocation(a, true)
        tapRow(ledDialog(board, kit).window!!.decorView, kit)
        // Returns only once the board reports a connection and the bulb shows its selected icon.
        AppFlow.waitUntil { board.isConnected && bulb(a) == R.drawable.ic_bulb_selected }
    }

    /** Taps the shown alert's positive or negative button. */
    fun answer(positive: Boolean): AlertDialog {
        AppFlow.waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        val d = ShadowDialog.getLatestDialog() as AlertDialog
        d.getButton(if (positive) AlertDialog.BUTTON_POSITIVE else AlertDialog.BUTTON_NEGATIVE).performClick()
        AppFlow.waitUntil { true }
        return d
    }

    /**
     * Advances the main looper's clock by the given seconds, running every task that falls due in
     * that span.
     */
    fun idle(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /** The server's answer to GET [path] with [token]: status and body. */
    fun get(path: String, token: String): Pair<Int, String> {
        // Builds the address from the api_host resource and sends the session token as the token
        // cookie.
        val c = URL("https://" + app.getString(R.string.api_host) + path).openConnection() as HttpURLConnection
        c.setRequestProperty("Cookie", "token=$token")
        // Reads the body from inputStream below status 400 and from errorStream otherwise; a null
        // stream gives "".
        return c.responseCode to ((if (c.responseCode < 400) c.inputStream else c.errorStream)?.bufferedReader()?.readText() ?: "")
    }
}

@RunWith(RobolectricTestRunner::class)
class LedBoardTest {
    @Before fun setUp() { AppFlow.server() }

    /** Colours match at the board's colour depth (2 bits a channel at worst); the role colours differ far more. */
    private fun assertLit(expected: Map<Int, String>, lit: Map<Int, String>) {
        assertEquals(expected.keys, lit.keys)
        for ((led, colour) in expected) for (i in 0..4 step 2) {
            val (want, got) = colour.substring(i, i + 2).toInt(16) to lit[led]!!.substring(i, i + 2).toInt(16)
            assertTrue("LED $led: $colour vs ${lit[led]}", Math.abs(want - got) <= 85)
        }
    }

    // Warm Welcome on the full size: LED positions of holes B2 (start), A1 (foot), C3 and C4 (middle), C6 (finish).
    private val warmWelcome = mapOf(8 to "00FF00", 0 to "FFA500", 12 to "00FFFF", 17 to "00FFFF", 27 to "FF00FF")

    @Test
    fun connectingLightsTheShownClimbOnTheBoardUntilDisconnected() {
        // The session's token is used later to read the server's exhibit log.
        val session = AppFlow.signedUp(); AppFlow.wall()
        BoardUi.phone(on = false)
        val board = LedBoard()
        val home = climbScreen()
        assertEquals(R.drawable.ic_bulb, BoardUi.bulb(home))
        shadowOf(home).clickMenuItem(R.id.connect)
        // With Bluetooth off, connect first asks to turn it on. The radio is switched on before
        // RESULT_OK is delivered.
        val prompt = shadowOf(home).nextStartedActivity
        assertEquals(android.bluetooth.BluetoothAdapter.ACTION_REQUEST_ENABLE, prompt.action)
        BoardUi.phone(on = true)
        shadowOf(home).receiveResult(prompt, Activity.RESULT_OK, null)
        BoardUi.answerLocation(home, allow = true)
        AppFlow.waitUntil { shadowOf(BoardUi.adapter).leScanCallbacks.isNotEmpty() }
        val nameless = ShadowBluetoothDevice.newInstance("C0:FF:EE:00:00:09")  // a device nearby that shows no name
        // The nameless device goes to every registered scan callback; the dialog is still expected
        // to list the named board. toList copies the callbacks before they are called.
        shadowOf(BoardUi.adapter).leScanCallbacks.toList().forEach { it.onLeScan(nameless, -70, byteArrayOf()) }
        val dialog = BoardUi.ledDialog(board, "Galvira Board Home Wall")
        tapRow(dialog.window!!.decorView, "Galvira Board Home Wall")
        AppFlow.waitUntil { !dialog.isShowing && board.isConnected }
        assertEquals(R.drawable.ic_bulb_selected, BoardUi.bulb(home))
        assertLit(warmWelcome, board.lit)
        // Three seconds on the looper clock before the exhibit for serial GB0001 is expected to
        // list this climb.
        BoardUi.idle(3)
        AppFlow.waitUntil { BoardUi.get("/exhibits?serial_number=GB0001", session.token).second.contains(WARM_WELCOME) }

        // Tapping connect while connected asks to confirm. The negative answer keeps the link; the
        // positive one drops it and resets the bulb.
        shadowOf(home).clickMenuItem(R.id.connect)
        assertEquals(home.getString(R.string.confirm_disconnect), (BoardUi.answer(positive = false).findViewById<TextView>(android.R.id.message))!!.text)
        assertTrue(board.isConnected)
        shadowOf(home).clickMenuItem(R.id.connect)
        BoardUi.answer(positive = true)
        assertFalse(board.isConnected)
        assertEquals(R.drawable.ic_bulb, BoardUi.bulb(home))
    }

    @Test
    fun eachFrameOfARouteIsSentAsItIsShown() {
        AppFlow.signedUp(); AppFlow.wall(); BoardUi.phone(on = true)
        val board = LedBoard()
        val home = climbScreen("Long Way Up")
        BoardUi.connect(home, board)
        // Frame 0: A1 foot, B1 start; frame 1 adds C2 (middle).
        assertLit(mapOf(0 to "FFA500", 1 to "00FF00"), board.lit)
        (home.findViewById<ViewGroup>(R.id.toolbox).getChildAt(1) as ViewGroup).getChildAt(3).performClick()
        AppFlow.waitUntil { board.lit.size == 3 }
        assertLit(mapOf(0 to "FFA500", 1 to "00FF00", 7 to "00FFFF"), board.lit)
    }

    @Test
    fun aClimbOnAWallOfAnotherSizeIsNotSent() {
        // A second wall of product size 11 gives the other-size climb used below.
        AppFlow.signedUp(); AppFlow.wall(); AppFlow.wall("Short Wall", productSizeId = 11); BoardUi.phone(on = true)
        // An older board, with no "@<API level>" in its name, takes the version 2 encoding.
        val board = LedBoard("Galvira Board#GB0001")
        val home = climbScreen()
        BoardUi.connect(home, board)
        assertLit(warmWelcome, board.lit)
        // Writes are counted before two back presses and opening a climb on Short Wall. The
        // translucent bulb and the unchanged count and lights show nothing was sent for it.
        val sent = board.written.size
        repeat(2) { home.onBackPressedDispatcher.onBackPressed(); AppFlow.waitUntil { true } }
        climbScreen("Low Traverse", "Short Wall", home)
        assertEquals(R.drawable.ic_bulb_selected_translucent, BoardUi.bulb(home))
        assertEquals(sent, board.written.size)
        assertLit(warmWelcome, board.lit)
    }

    @Test
    fun connectStopsWithoutBluetoothLeOrLocationAndReportsABoardThatDoesNotAnswer() {
        AppFlow.signedUp(); AppFlow.wall()
        val home = climbScreen()
        // phone() has not been called, so connect only shows the not-supported toast and opens no
        // dialog.
        shadowOf(home).clickMenuItem(R.id.connect)
        assertEquals(home.getString(R.string.ble_not_supported), ShadowToast.getTextOfLatestToast())
        assertNull(ShadowDialog.getLatestDialog())

        BoardUi.phone(on = false)
        shadowOf(home).clickMenuItem(R.id.connect)
        // Cancelling the enable-Bluetooth prompt ends the attempt without a dialog.
        shadowOf(home).receiveResult(shadowOf(home).nextStartedActivity, Activity.RESULT_CANCELED, null)
        AppFlow.waitUntil { true }
        assertNull(ShadowDialog.getLatestDialog())

        BoardUi.phone(on = true)
        shadowOf(home).clickMenuItem(R.id.connect)
        // Denying location leaves the latest dialog not showing and registers no scan callback.
        BoardUi.answerLocation(home, allow = false)
        AppFlow.waitUntil { ShadowDialog.getLatestDialog()?.isShowing == false }
        assertTrue(shadowOf(BoardUi.adapter).leScanCallbacks.isEmpty())

        // This board does not answer. Eight seconds on the looper clock bring a new "Connection
        // Failed" alert; confirming it closes the list dialog and leaves the bulb unlit.
        val board = LedBoard(answer = false)
        shadowOf(home).clickMenuItem(R.id.connect)
        BoardUi.answerLocation(home, allow = true)
        val dialog = BoardUi.ledDialog(board, "Galvira Board Home Wall")
        tapRow(dialog.window!!.decorView, "Galvira Board Home Wall")
        BoardUi.idle(8)
        AppFlow.waitUntil { ShadowDialog.getLatestDialog() != dialog }
        assertTrue(text(ShadowDialog.getLatestDialog().window!!.decorView, "Connection Failed") != null)
        BoardUi.answer(positive = true)
        assertFalse(dialog.isShowing)
        assertEquals(R.drawable.ic_bulb, BoardUi.bulb(home))
    }

    @Test
    fun theSetClimbEditorLightsTheHoldsAsTheyAreSet() {
        val session = AppFlow.signedUp(); AppFlow.wall(); BoardUi.phone(on = true)
        val board = LedBoard()
        val home = open(Home2Activity::class.java)
        tapRow(home.window.decorView, "Home Wall")
        // The set_boulder item appears only after the wall row is chosen and loaded, hence the
        // wait.
        AppFlow.waitUntil { toolbar(home).menu.findItem(R.id.set_boulder) != null }
        toolbar(home).menu.performIdentifierAction(R.id.set_boulder, 0)
        val editor = open(SetClimbHoldsActivity::class.java, shadowOf(home).nextStartedActivity)
        BoardUi.connect(editor, board)
        // One tap on hole C3 (x 72, y 64 on the board) makes it a middle hold.
        tapHole(editor, 72, 64)
        AppFlow.waitUntil { board.lit.isNotEmpty() }
        // Only LED 12 is lit.
        assertLit(mapOf(12 to "00FFFF"), board.lit)
        // Holds being set are no climb yet: nothing is logged as shown on the board.
        BoardUi.idle(3)
        // idle only moves the main looper's clock, while the real-time sleep gives work on other
        // threads time to run before the server is read.
        Thread.sleep(500)
        // The exact empty list: setting holds never creates an exhibit for this board's serial.
        assertEquals("{\"exhibits\":[]}", BoardUi.get("/exhibits?serial_number=GB0001", session.token).second)
    }
}
