package com.galvira.auroraboard.controller

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.galvira.auroraboard.AppFlow
import com.galvira.auroraboard.R
import com.galvira.auroraboard.Screens
import com.galvira.auroraboard.Screens.idle
import com.galvira.auroraboard.Screens.texts
import com.galvira.auroraboard.model.Session
import com.galvira.auroraboard.service.AllServices
import com.galvira.auroraboard.stubs.ApiServer
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** Screen helpers shared by the social and logbook tests: the home tabs, list rows and dialogs. */
abstract class SocialScreens {
    lateinit var controller: ActivityController<Home2Activity>

    /** Home2Activity as the splash screen starts it, on the bottom tab [tab]. */
    fun home(tab: Int): Home2Activity {
        controller = Robolectric.buildActivity(Home2Activity::class.java).setup()
        return controller.get().also {
            it.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = tab
            idle()
        }
    }

    fun Activity.shown(): List<String> = window.decorView.texts().filter { it.isShown }.map { it.text.toString() }

    /** The shown list row holding the text [text], or null. */
    fun Activity.row(text: String): View? = Screens.row(window.decorView, text)

    /** Scrolls the list on screen until the row holding [text] shows, and returns it. */
    fun Activity.scrollToRow(text: String): View {
        val list = findViewById<RecyclerView>(R.id.recycler_view)
        for (i in 0 until list.adapter!!.itemCount) { row(text)?.let { return it }; list.scrollToPosition(i); idle() }
        return row(text)!!
    }

    fun wait(a: Activity, done: () -> Boolean) = try {
        AppFlow.waitUntil(15000) { later(20); done() }
    } catch (e: IllegalStateException) {
        throw IllegalStateException("Timed out; the screen shows ${a.shown()}, last dialog: ${dialogMessage()}", e)
    }

    fun later(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** The message of the dialog shown last. */
    fun dialogMessage(): String? = ShadowDialog.getLatestDialog()?.findViewById<TextView>(android.R.id.message)?.text?.toString()

    /** Ends every session on the stand-in server, so the app's next call is refused. */
    fun endSessions() = ApiServer.reset()

    fun use(session: Session) = AllServices.saveSessionLocally(session)
}
