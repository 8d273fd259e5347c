/*
 * Drives the climb screen and the screens it opens (log an ascent, climb info, beta links, report)
 * under Robolectric against the stub API server. Each test checks what is shown and what the
 * server rows and the local store hold afterwards. Every test starts with AppFlow.server(), a
 * signed-in user and a wall, in that order, then opens the climb screen. Child screens are reached
 * by handing the intent the climb screen started to open. The failure tests call AppFlow.server()
 * a second time right before the step they expect to fail. Private helpers find rows by their
 * shown text, choose an option in a picker dialog and tap the save item.
 */
package com.galvira.auroraboard.controller

import android.app.Activity
import android.app.Dialog
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.drawable.BitmapDrawable
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.TimePicker
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.galvira.auroraboard.AppFlow
import com.galvira.auroraboard.AppFlow.SIDE_STEP
import com.galvira.auroraboard.AppFlow.WARM_WELCOME
import com.galvira.auroraboard.R
import com.galvira.auroraboard.Screens.climbScreen
import com.galvira.auroraboard.Screens.idle
import com.galvira.auroraboard.Screens.open
import com.galvira.auroraboard.Screens.text
import com.galvira.auroraboard.Screens.texts
import com.galvira.auroraboard.Screens.toolbar
import com.galvira.auroraboard.service.AllServices
import com.galvira.auroraboard.stubs.ApiServer
import com.github.mikephil.charting.charts.BarChart
import com.github.mikephil.charting.data.DataSet
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ClimbActionsTest {
    /**
     * True when some view under this one shows the given text, going by whether Screens.text finds
     * a match or returns null.
     */
    private fun View.has(text: String) = text(this, text) != null
    private fun Activity.has(text: String) = window.decorView.has(text)
    /**
     * Starts at the first text view whose text equals the label exactly and climbs parents until
     * the parent is a RecyclerView or the view with id list. The result is the whole clickable
     * row, not just its label. first throws NoSuchElementException when no text matches.
     */
    private fun View.row(text: String): View {
        var v: View = texts().first { it.text.toString() == text }
        while (v.parent !is RecyclerView && (v.parent as View).id != R.id.list) v = v.parent as View
        return v
    }
    /**
     * Always the most recently shown dialog, so after a new dialog opens every call sees that one,
     * even if the earlier one is still open.
     */
    private fun dialog(): Dialog = ShadowDialog.getLatestDialog()
    private fun Activity.menu(): Menu = toolbar(this).menu
    /**
     * Takes the next started intent off the shadow's queue, so two calls return two different
     * intents, or null once the queue is empty.
     */
    private fun Activity.next(): Intent = shadowOf(this).nextStartedActivity

    /**
     * Opens the picker behind the row labelled with label and waits until the dialog lists option.
     * It then taps that option's row and idles so the choice reaches the form before the caller
     * goes on.
     */
    private fun pick(label: String, option: String, screen: Activity) {
        screen.window.decorView.row(label).performClick()
        AppFlow.waitUntil { dialog().window!!.decorView.has(option) }
        dialog().window!!.decorView.row(option).performClick()
        idle()
    }

    /**
     * Idles first so the save item's enabled state reflects the latest input. Menu.FIRST is the
     * save item's id, and the assert fails if the menu does not perform it.
     */
    private fun save(screen: Activity) {
        idle()
        assertTrue(screen.menu().performIdentifierAction(Menu.FIRST, 0))
    }

    @Test
    fun logsAnAscentFromTheClimbScreen() {
        AppFlow.server(); val me = AppFlow.signedUp(); AppFlow.wall()
        val home = climbScreen()
        val header = home.findViewById<View>(R.id.header_details_wrapper)
        // No checkmark before this user has logged the climb; it appears at the end once the
        // result comes back.
        assertNull(header.findViewById<ImageView>(R.id.checkmark).drawable)
        assertTrue(home.menu().findItem(R.id.create_ascent).isVisible)
        home.menu().performIdentifierAction(R.id.create_ascent, 0)
        // The started intent is kept so the result can be delivered back to the climb screen after
        // the ascent is saved.
        val started = shadowOf(home).peekNextStartedActivityForResult().intent
        val screen = open(CreateAscentActivity::class.java, home.next())
        val list = screen.findViewById<View>(R.id.list)
        // Seeds: the climb, the user, the wall's angle, and the benchmark grade; attempts and stars still open.
        assertTrue(list.has("Warm Welcome") && list.has(AllServices.readUser(me.userId)!!.username) && list.has("40°"))
        assertTrue(list.has(AllServices.readDifficultyGrade(14)!!.boulderName))
        assertTrue(list.has("?"))
        // A regular signed-up user gets no Benchmark option; the setter test below shows it with
        // the permission.
        assertFalse(list.has(screen.getString(R.string.Benchmark)))
        pick(screen.getString(R.string.Attempts), "Flash", screen)
        // The second star gives quality 2, which is checked on the stored ascent below.
        list.findViewById<View>(R.id.second_star).performClick()
        list.findViewById<TextView>(R.id.time).performClick()
        AppFlow.waitUntil { dialog().window!!.decorView.findViewById<TimePicker>(R.id.dialog_time_picker) != null }
        // 7:30 on the picker, confirmed with the positive button, shows as "7:30 AM" and reaches
        // the server as a time containing " 07:30:".
        dialog().window!!.decorView.findViewById<TimePicker>(R.id.dialog_time_picker).apply { hour = 7; minute = 30 }
        (dialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        AppFlow.waitUntil { list.has("7:30 AM") }
        list.findViewById<TextView>(R.id.comment).text = "Nice one"
        save(screen)
        AppFlow.waitUntil { screen.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)

        // single also asserts the server holds exactly one ascent row for this user.
        val sent = ApiServer.rows("ascents").single { it.getInt("user_id") == me.userId }
        assertEquals("Nice one", sent.getString("comment"))
        assertTrue(sent.getString("climbed_at").contains(" 07:30:"))
        val local = AllServices.readMostRecentAscent(WARM_WELCOME, 40, me.userId)!!
        // Flash is stored as attempt id 1, the second star as quality 2, and the difficulty is
        // grade 14, the grade the form was seeded with above.
        assertEquals(1, local.attemptId); assertEquals(2, local.quality); assertEquals(14, local.difficulty)
        // The climb's info screen counts one ascent before this test runs; this user's ascent
        // brings the stat to 2.
        assertEquals(2, AllServices.readClimbStat(WARM_WELCOME, 40)!!.ascensionistCount)

        // Delivering RESULT_OK to the climb screen makes it refresh its header, which then shows
        // the checkmark.
        shadowOf(home).receiveResult(started, Activity.RESULT_OK, Intent())
        AppFlow.waitUntil { header.findViewById<ImageView>(R.id.checkmark).drawable != null }
    }

    @Test
    fun saveStaysDisabledUntilAttemptsQualityAndGradeAreSet() {
        AppFlow.server(); AppFlow.signedUp(); AppFlow.wall()
        val home = climbScreen("Crimp Street")
        home.menu().performIdentifierAction(R.id.create_ascent, 0)
        val screen = open(CreateAscentActivity::class.java, home.next())
        // A lambda, so each call reads the item's current enabled state.
        val save = { screen.menu().findItem(Menu.FIRST).isEnabled }
        assertFalse(save())
        pick(screen.getString(R.string.Attempts), "2 tries", screen)
        assertFalse(save())
        screen.findViewById<View>(R.id.third_star).performClick()
        idle()
        assertFalse(save())
        pick(screen.getString(R.string.Difficulty), AllServices.readListedDifficultyGrades().first().boulderName, screen)
        assertTrue(save())
    }

    @Test
    fun aLongCommentOrAServerRefusalShowsCouldNotSaveData() {
        AppFlow.server(); val me = AppFlow.signedUp(); AppFlow.wall()
        val home = climbScreen()
        home.menu().performIdentifierAction(R.id.create_ascent, 0)
        val screen = open(CreateAscentActivity::class.java, home.next())
        pick(screen.getString(R.string.Attempts), "Flash", screen)
        screen.findViewById<View>(R.id.first_star).performClick()
        val comment = screen.findViewById<TextView>(R.id.comment)
        comment.text = "x".repeat(256)
        save(screen)
        AppFlow.waitUntil { dialog().window!!.decorView.has("Could not save data.") }
        assertFalse(screen.isFinishing)
        assertTrue(ApiServer.rows("ascents").none { it.getInt("user_id") == me.userId })

        // Dismissing lets the next wait tell the new alert apart from this one, since both show
        // the same text.
        dialog().dismiss()
        comment.text = "x".repeat(255)
        AppFlow.server()
        save(screen)
        // isShowing rules out the dismissed alert, which still holds the same text.
        AppFlow.waitUntil { dialog().isShowing && dialog().window!!.decorView.has("Could not save data.") }
        assertFalse(screen.isFinishing)
        assertNull(AllServices.readMostRecentAscent(WARM_WELCOME, 40, me.userId))
    }

    @Test
    fun benchmarkIsOfferedWithThePermissionAndConfirmedBeforeSaving() {
        // Only the setter's permission makes the benchmark slider available.
        AppFlow.server(); AppFlow.signedInAsSetter(); AppFlow.wall()
        val home = climbScreen("Side Step")
        home.menu().performIdentifierAction(R.id.create_ascent, 0)
        val screen = open(CreateAscentActivity::class.java, home.next())
        // The setter's own latest ascent here seeds attempts, stars and grade.
        screen.findViewById<View>(R.id.slider).performClick()
        // With the slider on, saving first asks to confirm the benchmark; nothing finishes until
        // the positive button is tapped.
        save(screen)
        AppFlow.waitUntil { dialog().window!!.decorView.has(screen.getString(R.string.confirm_benchmark)) }
        (dialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        AppFlow.waitUntil { screen.isFinishing }
        val mine = ApiServer.rows("ascents").filter { it.getString("climb_uuid") == SIDE_STEP }
        // Two rows for this climb: the setter's earlier ascent and the new one. The newest by
        // created_at carries is_benchmark.
        assertEquals(2, mine.size)
        assertTrue(mine.maxBy { it.getString("created_at") }.getBoolean("is_benchmark"))
        // The local climb stat gains a benchmark difficulty once the benchmark ascent is saved.
        assertNotNull(AllServices.readClimbStat(SIDE_STEP, 40)!!.benchmarkDifficulty)
    }

    @Test
    fun climbInfoShowsDetailsChartAndAscents() {
        AppFlow.server(); AppFlow.signedUp(); AppFlow.wall()
        val home = climbScreen()
        home.findViewById<View>(R.id.climb_info_button).performClick()
        val info = open(ClimbInfoActivity::class.java, home.next())
        // The title joins "Info @ " with the wall's angle, 40 here.
        assertEquals("Info @ 40°", info.title.toString())
        val list = info.findViewById<RecyclerView>(R.id.recycler_view)
        // Scrolling to position 1 binds the second item, so its texts become findable.
        list.scrollToPosition(1)
        AppFlow.waitUntil { list.has("sam.setter") }
        assertTrue(list.has("Name: Warm Welcome") && list.has("Setter: sam.setter") && list.has("Ascents: 1"))
        assertTrue(list.has("Description: Big holds all the way."))
        assertTrue(list.has("Fun warm-up.") && list.has("Flash\u26A1") && list.has("2024-02-01"))
        assertEquals(2, list.adapter!!.itemCount)
        val chart = list.findViewById<BarChart>(R.id.difficulty_chart)
        assertTrue(chart.isShown)
        // One data set with one bar: x is grade 14 and y is 1, the climb's single ascent at that
        // grade.
        val bar = (chart.data.dataSets.single() as DataSet<*>).entries.single()
        assertEquals(14f, bar.x); assertEquals(1f, bar.y)
        // The spinner is hidden once the info has loaded.
        assertFalse(list.findViewById<View>(R.id.spinner).isShown)
    }

    @Test
    fun climbInfoFailureShowsAnAlert() {
        AppFlow.server(); AppFlow.signedUp(); AppFlow.wall()
        val home = climbScreen()
        home.findViewById<View>(R.id.climb_info_button).performClick()
        // Set up again between the tap and the screen opening, so the screen's info request fails.
        // The alert appears while the locally stored details still fill the list.
        AppFlow.server()
        val info = open(ClimbInfoActivity::class.java, home.next())
        AppFlow.waitUntil { ShadowDialog.getLatestDialog()?.window?.decorView?.has("Could not load climb info.") == true }
        // The local details still show.
        assertTrue(info.findViewById<View>(R.id.recycler_view).has("Name: Warm Welcome"))
    }

    @Test
    fun betaLinksShowTheLinksAndCopyTheCaption() {
        AppFlow.server(); AppFlow.signedUp(); AppFlow.wall()
        val home = climbScreen()
        assertTrue(home.findViewById<View>(R.id.beta_links_button).isShown)
        home.findViewById<View>(R.id.beta_links_button).performClick()
        val beta = open(BetaLinksActivity::class.java, home.next())
        val list = beta.findViewById<RecyclerView>(R.id.recycler_view)
        // Two items: the caption item and one link tile at child index 1.
        assertEquals(2, list.adapter!!.itemCount)
        assertTrue(list.has("Warm Welcome @ 40°"))
        val tile = list.getChildAt(1)
        // The thumbnail loads asynchronously; the tile's progress bar is hidden once a bitmap is
        // in place.
        AppFlow.waitUntil { tile.findViewById<ImageView>(R.id.beta_link_thumbnail).drawable is BitmapDrawable }
        assertFalse(tile.findViewById<View>(R.id.progress_bar).isShown)
        tile.performClick()
        // Tapping a tile starts an ACTION_VIEW intent for the link's address.
        val view = beta.next()
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("https://localhost/beta/warm-welcome", view.dataString)

        // The button always copies the caption to the clipboard first. Without the other app
        // installed, it then shows the not-installed alert and starts nothing.
        beta.findViewById<View>(R.id.launch_instagram_button).performClick()
        val clip = (beta.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertEquals("Warm Welcome @ 40°", clip.getItemAt(0).text.toString())
        AppFlow.waitUntil { dialog().window!!.decorView.has(beta.getString(R.string.instagram_not_installed)) }
        assertNull(shadowOf(beta).nextStartedActivity)

        // Once the other app is installed, the same button opens it.
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.instagram.android")
        // Registering a launcher activity for the package makes the package manager resolve it, so
        // the same button now starts that app.
        shadowOf(beta.packageManager).addResolveInfoForIntent(launcher, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "com.instagram.android"; name = "com.instagram.android.Main" }
        })
        beta.findViewById<View>(R.id.launch_instagram_button).performClick()
        assertEquals("com.instagram.android", beta.next().component?.packageName)
    }

    @Test
    fun likeAndBlockToggleTagsAndHeaderIcons() {
        AppFlow.server(); val me = AppFlow.signedUp(); AppFlow.wall()
        val home = climbScreen()
        val menu = home.menu()
        val header = home.findViewById<View>(R.id.header_details_wrapper)
        // The menu title toggles between Like and Unlike. The header's liked icon exists only
        // while the climb has the "~flag" tag.
        assertEquals("Like", menu.findItem(R.id.like).title.toString())
        assertNull(header.findViewById<View>(R.id.liked))
        menu.performIdentifierAction(R.id.like, 0)
        AppFlow.waitUntil { header.findViewById<View>(R.id.liked)?.isShown == true }
        assertTrue(AllServices.readEntityHasTagWithName(WARM_WELCOME, "~flag"))
        assertEquals("Unlike", home.menu().findItem(R.id.like).title.toString())
        // Blocking adds its own header icon and turns the item's title to Unblock, independently
        // of the like.
        home.menu().performIdentifierAction(R.id.block, 0)
        AppFlow.waitUntil { header.findViewById<View>(R.id.blocked)?.isShown == true }
        // A second Like removes both the icon and the local tag.
        home.menu().performIdentifierAction(R.id.like, 0)
        AppFlow.waitUntil { header.findViewById<View>(R.id.liked) == null }
        assertFalse(AllServices.readEntityHasTagWithName(WARM_WELCOME, "~flag"))
        // The server keeps both tag rows and records the unlike as is_listed false. associate keys
        // by name, so a repeated name keeps only its last row.
        val tags = ApiServer.rows("tags").filter { it.getInt("user_id") == me.userId }.associate { it.getString("name") to it.getBoolean("is_listed") }
        assertEquals(mapOf("~flag" to false, "~block" to true), tags)
        assertEquals("Unblock", home.menu().findItem(R.id.block).title.toString())
    }

    @Test
    fun aTagTheServerRefusesShowsTheWarningAndChangesNothing() {
        AppFlow.server(); AppFlow.signedUp(); AppFlow.wall()
        val home = climbScreen()
        // Set up again before the tap, so the server refuses the tag: the toast shows, and neither
        // the local tag nor the header icon changes.
        AppFlow.server()
        home.menu().performIdentifierAction(R.id.like, 0)
        AppFlow.waitUntil { ShadowToast.getTextOfLatestToast() == "Could not save changes. Check your Internet connection." }
        assertFalse(AllServices.readEntityHasTagWithName(WARM_WELCOME, "~flag"))
        assertNull(home.findViewById<View>(R.id.header_details_wrapper).findViewById<View>(R.id.liked))
    }

    @Test
    fun reportAClimbNeedsAReason() {
        AppFlow.server(); val me = AppFlow.signedUp(); AppFlow.wall()
        val home = climbScreen()
        assertTrue(home.menu().findItem(R.id.report_climb).isVisible)
        home.menu().performIdentifierAction(R.id.report_climb, 0)
        val report = open(ReportClimbActivity::class.java, home.next())
        assertEquals("Report Boulder", report.title.toString())
        // Submitting with no reason chosen shows an alert and keeps the screen open.
        report.findViewById<View>(R.id.submit_button).performClick()
        AppFlow.waitUntil { dialog().window!!.decorView.has("Select a reason.") }
        assertFalse(report.isFinishing)
        // The click goes to the text's parent, the row that takes the click.
        report.findViewById<ViewGroup>(R.id.message_list).texts().first { it.text == "Spam" }.let { (it.parent as View).performClick() }
        report.findViewById<View>(R.id.submit_button).performClick()
        // The screen finishes at once; the report reaches the server afterwards, hence the wait
        // for its row.
        assertTrue(report.isFinishing)
        AppFlow.waitUntil { ApiServer.rows("climb_reports").isNotEmpty() }
        val sent = ApiServer.rows("climb_reports").single()
        // The report row carries the climb's uuid, the reporting user and the chosen reason as its
        // message.
        assertEquals(listOf(WARM_WELCOME, me.userId, "Spam"), listOf(sent.getString("climb_uuid"), sent.getInt("user_id"), sent.getString("message")))
    }
}
