/*
 * Walks the app's start-up chain under Robolectric. It opens the launcher activity, then keeps
 * opening each activity that the current one starts. When no new activity is started, it draws the
 * last screen into a bitmap and writes it as a PNG.
 */
package com.galvira.auroraboard

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import com.galvira.auroraboard.stubs.ApiServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start command (README, "Start"): the host's part of starting the app. Starts the stand-in server, launches the
 * manifest's launcher activity, follows the screens it opens, prints the one that shows and saves its picture.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class Start {
    @Test
    fun start() {
        ApiServer.start()
        val app = RuntimeEnvironment.getApplication()
        var intent: Intent? = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        var activity: Activity? = null
        while (intent != null) {
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<Activity>
            activity = Robolectric.buildActivity(type, intent).setup().get()
            println("Opened ${type.simpleName}")
            // Each screen gets at most five seconds to start another one. If none comes, or the
            // screen finishes, intent stays null and the outer loop ends on this screen.
            val end = System.currentTimeMillis() + 5000
            do {
                shadowOf(Looper.getMainLooper()).idle()
                // nextStartedActivity removes the intent it returns, so each started screen is
                // opened only once.
                intent = shadowOf(app).nextStartedActivity
                if (intent == null) Thread.sleep(50)
            } while (intent == null && !activity.isFinishing && System.currentTimeMillis() < end)
        }
        val root = activity!!.window.decorView
        // The decor view fills the configured 360x640 dp screen at xhdpi's 2x density, which is
        // 720x1280 pixels.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // robolectric.properties sits in the test resources output, and start.png is written two
        // directories above it.
        val png = File(File(javaClass.getResource("/robolectric.properties")!!.toURI()).parentFile.parentFile, "start.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen: ${activity.javaClass.simpleName}, picture: $png")
    }
}
