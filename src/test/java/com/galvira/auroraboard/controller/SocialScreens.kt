package com.galvira.auroraboard.controller

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.galvira.auroraboard.AppFlow
import com.galvira.auroraboard.R
import com.galvira.auroraboard.model.AscentDetails
import com.galvira.auroraboard.model.Session
import com.galvira.auroraboard.remote.SaveAscentCallbacks
import com.galvira.auroraboard.service.AllServices
import com.galvira.auroraboard.stubs.ApiServer
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration
import java.util.Date
import java.util.UUID

/** Screen helpers shared by the social and logbook tests: the home tabs, list rows, popups, dialogs and screenshots. */
abstract class SocialScreens {
    lateinit var controller: ActivityController<Home2Activity>

    fun shot(a: Activity, name: String) {
        val v = a.window.decorView
        val b = Bitmap.createBitmap(v.width.coerceAtLeast(1), v.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        v.draw(Canvas(b))
        File("target-f/shots").mkdirs()
        File("target-f/shots/$name.png").outputStream().use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /** Home2Activity as the splash screen starts it, on the bottom tab [tab]. */
    fun home(tab: Int): Home2Activity {
        controller = Robolectric.buildActivity(Home2Activity::class.java).setup()
        return controller.get().also {
            it.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = tab
            idle()
        }
    }

    /** The destination fragment shown in the selected tab. */
    val Home2Activity.screen: Fragment?
        get() = supportFragmentManager.primaryNavigationFragment?.childFragmentManager?.primaryNavigationFragment

    fun View.texts(): List<TextView> = when (this) {
        is TextView -> listOf(this)
        is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).texts() }
        else -> emptyList()
    }

    fun Activity.shown(): List<String> = window.decorView.texts().filter { it.isShown }.map { it.text.toString() }

    /** The shown list row holding the text [text], or null. */
    fun Activity.row(text: String): View? = window.decorView.texts().filter { it.isShown && it.text.toString() == text }.firstNotNullOfOrNull {
        var v: View? = it
        while (v != null && v.parent !is RecyclerView) v = v.parent as? View
        v
    }

    /** Scrolls the list on screen until the row holding [text] shows, and returns it. */
    fun Activity.scrollToRow(text: String): View {
        val list = findViewById<RecyclerView>(R.id.recycler_view)
        for (i in 0 until list.adapter!!.itemCount) { row(text)?.let { return it }; list.scrollToPosition(i); idle() }
        return row(text)!!
    }

    fun wait(a: Activity, done: () -> Boolean) = try {
        AppFlow.waitUntil(15000) { later(20); done() }
    } catch (e: IllegalStateException) {
        shot(a, "timeout"); throw IllegalStateException("Timed out; the screen shows ${a.shown()}, last dialog: ${dialogMessage()}", e)
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()
    fun later(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Picks [title] in the popup menu shown last. */
    fun popupPick(title: String) {
        val list = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView.let { v ->
            generateSequence(listOf(v)) { vs -> vs.flatMap { (it as? ViewGroup)?.let { g -> (0 until g.childCount).map(g::getChildAt) } ?: emptyList() }.ifEmpty { null } }
                .flatten().filterIsInstance<ListView>().first()
        }
        val at = (0 until list.adapter.count).first { (list.adapter.getItem(it) as MenuItem).title.toString() == title }
        list.performItemClick(list, at, list.adapter.getItemId(at))
        idle()
    }

    /** The message of the dialog shown last. */
    fun dialogMessage(): String? = ShadowDialog.getLatestDialog()?.findViewById<TextView>(android.R.id.message)?.text?.toString()

    /** Ends every session on the stand-in server, so the app's next call is refused. */
    fun endSessions() = ApiServer.reset()

    /** An ascent the signed-in user logged [daysAgo] days ago, saved on the server and in SQLite as the app saves one. */
    fun ascent(climbUUID: String, difficulty: Int, daysAgo: Int = 0, comment: String = "", attempt: Int = 2): String {
        val uuid = UUID.randomUUID().toString().replace("-", "")
        var done = false
        AllServices.saveAscent(AscentDetails(uuid, climbUUID, 40, false, AllServices.readSession()!!.userId, attempt, 2, difficulty, false, comment,
            Date(System.currentTimeMillis() - daysAgo * 86_400_000L)), object : SaveAscentCallbacks {
            override fun onSaveAscentSuccess(ascentDetails: AscentDetails) { done = true }
            override fun onSaveAscentFailure() = throw AssertionError("Ascent not saved.")
        })
        check(done)
        return uuid
    }

    fun use(session: Session) = AllServices.saveSessionLocally(session)

    companion object {
        const val WARM_WELCOME = "a9f7e97965d6cf799a529102a973b8b9"
        const val CRIMP_STREET = "9ab62b5ef34a985438bfdf7ee0102229"
    }
}
