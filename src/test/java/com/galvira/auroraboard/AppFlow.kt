package com.galvira.auroraboard

import android.os.Looper
import com.galvira.auroraboard.bizop.FullBuildWall
import com.galvira.auroraboard.model.Session
import com.galvira.auroraboard.model.SignUpDetails
import com.galvira.auroraboard.model.Wall
import com.galvira.auroraboard.model.WallDetails
import com.galvira.auroraboard.service.AllServices
import com.galvira.auroraboard.service.SyncServices
import com.galvira.auroraboard.stubs.ApiServer
import org.robolectric.Shadows.shadowOf

/**
 * Test set-up through the app's own services: the stand-in server, a signed-up user, a wall, a sync, and waiting
 * for the background threads the app starts.
 */
object AppFlow {
    private var users = 0

    /** The stand-in server, back at its initial catalogue. */
    fun server(): ApiServer = ApiServer.start().also { it.reset() }

    /** Runs the main looper until [done] holds, giving the app's own threads time to work. */
    fun waitUntil(timeoutMillis: Long = 20000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMillis
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "Timed out waiting." }
            Thread.sleep(20)
        }
    }

    /** A sync on the app's sync thread, as the sync screen runs it. */
    fun sync() {
        var result: Boolean? = null
        AllServices.syncNow { result = it }
        waitUntil { result != null }
        check(result == true) { "Sync failed." }
    }

    /** A new account, signed up and synced. */
    fun signedUp(username: String = "climber" + ++users): Session {
        val session = AllServices.signUp(SignUpDetails(username, "secret1", "$username@example.com"))
        sync()
        return session
    }

    /** A wall saved as the wizard saves it (the catalogue's open layout, full size, both hold sets), then synced. */
    fun wall(name: String = "Home Wall", layoutId: Int = 1, productSizeId: Int = 10, angle: Int = 40, adjustable: Boolean = true): Wall {
        val userId = AllServices.readSession()!!.userId
        FullBuildWall(SyncServices.syncer).execute(null, WallDetails(userId, name, 1, adjustable, angle, layoutId, productSizeId, 3, setOf(1, 2)))
        sync()
        return AllServices.readWalls().first { it.name == name }
    }
}
