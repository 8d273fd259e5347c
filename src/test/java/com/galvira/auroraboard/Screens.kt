package com.galvira.auroraboard

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.galvira.auroraboard.controller.Home2Activity
import com.galvira.auroraboard.service.AllServices
import com.galvira.auroraboard.service.ClimbDrawingServices
import com.galvira.auroraboard.view.ClimbView
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Driving the app's screens as a user does: starting them, finding views and rows, menus, popups and taps. */
object Screens {
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun <T : Activity> open(type: Class<T>, intent: Intent? = null): T = Robolectric.buildActivity(type, intent).setup().get()

    /** The activity [intent] names, started with it. */
    @Suppress("UNCHECKED_CAST")
    fun <T : Activity> start(intent: Intent): T = open(Class.forName(intent.component!!.className) as Class<T>, intent)

    /** The next activity the app starts, waited for. */
    fun next(): Intent {
        var intent: Intent? = null
        AppFlow.waitUntil { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity?.also { intent = it } != null }
        return intent!!
    }

    /** The next screen [from] started, checked to be a [type] and run with the intent it sent. */
    fun <T : Activity> next(from: Activity, type: Class<T>): Pair<T, Intent> {
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(type.name, intent.component?.className)
        return open(type, intent) to intent
    }

    /** Hands [child]'s result back to [parent], which started it with [request]; the result's intent. */
    fun back(parent: Activity, child: Activity, request: Intent): Intent? {
        AppFlow.waitUntil { child.isFinishing }
        shadowOf(parent).receiveResult(request, shadowOf(child).resultCode, shadowOf(child).resultIntent)
        idle()
        return shadowOf(child).resultIntent
    }

    fun <T : View> views(view: View, type: Class<T>): List<T> =
        if (type.isInstance(view)) listOf(type.cast(view)!!)
        else if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it), type) } else emptyList()

    fun View.texts(): List<TextView> = views(this, TextView::class.java)

    /** The first shown TextView under [v] that reads [text], or null. */
    fun text(v: View, text: String): TextView? = v.texts().firstOrNull { it.isShown && it.text.toString() == text }

    /** The shown list row under [v] holding the text [text], or null. */
    fun row(v: View, text: String): View? = v.texts().filter { it.isShown && it.text.toString() == text }.firstNotNullOfOrNull {
        var row: View? = it
        while (row != null && row.parent !is RecyclerView) row = row.parent as? View
        row
    }

    /** Taps the list row under [v] that shows [text], once it shows. */
    fun tapRow(v: View, text: String) {
        AppFlow.waitUntil { row(v, text) != null }
        row(v, text)!!.performClick()
    }

    fun toolbar(a: Activity): Toolbar = a.findViewById(R.id.toolbar)

    /** The destination shown in the home screen's selected tab. */
    val Home2Activity.screen: Fragment?
        get() = supportFragmentManager.primaryNavigationFragment?.childFragmentManager?.primaryNavigationFragment

    /** The home screen's walls tab, [wall]'s row, then [climb]'s row: the climb screen. */
    fun climbScreen(climb: String = "Warm Welcome", wall: String = "Home Wall", home: Home2Activity = open(Home2Activity::class.java)): Home2Activity {
        tapRow(home.window.decorView, wall)
        tapRow(home.window.decorView, climb)
        AppFlow.waitUntil { home.findViewById<TextView>(R.id.climb_name)?.text == climb && toolbar(home).menu.findItem(R.id.connect) != null }
        return home
    }

    /** Picks [title] in the popup menu shown last. */
    fun popupPick(title: String) {
        val list = views(shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView, ListView::class.java).first()
        val at = (0 until list.adapter.count).first { (list.adapter.getItem(it) as MenuItem).title.toString() == title }
        list.performItemClick(list, at, list.adapter.getItemId(at))
        idle()
    }

    /** Taps the board picture of [a] where the hole at board coordinates ([x], [y]) of the full size is drawn, [times] times. */
    fun tapHole(a: Activity, x: Int, y: Int, times: Int = 1) {
        val view = a.findViewById<ClimbView>(R.id.climb)
        AppFlow.waitUntil { view.width > 0 }
        val size = AllServices.readProductSize(10)!!
        val bitmap = ClimbDrawingServices.photoAlbum.getImage(size.imageFilename)!!
        val fit = minOf(view.width.toFloat() / bitmap.width, view.height.toFloat() / bitmap.height)
        val w = bitmap.width * fit; val h = bitmap.height * fit
        val sx = (view.width - w) / 2 + (x - size.edgeLeft) * w / (size.edgeRight - size.edgeLeft)
        val sy = (view.height + h) / 2 - (y - size.edgeBottom) * h / (size.edgeTop - size.edgeBottom)
        repeat(times) {
            val t = SystemClock.uptimeMillis()
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, sx, sy, 0))
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, sx, sy, 0))
        }
    }
}
