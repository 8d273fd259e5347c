package com.galvira.auroraboard

import android.os.Looper
import com.galvira.auroraboard.bizop.FullBuildWall
import com.galvira.auroraboard.model.AscentDetails
import com.galvira.auroraboard.model.CircuitDetails
import com.galvira.auroraboard.model.Session
import com.galvira.auroraboard.model.SignInDetails
import com.galvira.auroraboard.model.SignUpDetails
import com.galvira.auroraboard.model.Wall
import com.galvira.auroraboard.model.WallDetails
import com.galvira.auroraboard.remote.SaveAscentCallbacks
import com.galvira.auroraboard.remote.SaveCircuitCallbacks
import com.galvira.auroraboard.remote.SaveCircuitClimbsCallbacks
import com.galvira.auroraboard.service.AllServices
import com.galvira.auroraboard.service.SyncServices
import com.galvira.auroraboard.stubs.ApiServer
import org.robolectric.Shadows.shadowOf
import java.util.Date
import java.util.UUID

/**
 * Test set-up through the app's own services: the stand-in server, a signed-up user or the catalogue's setter, a wall,
 * ascents, circuits, a sync, and waiting for the background threads the app starts.
 */
object AppFlow {
    /** Climbs of the stand-in's catalogue. */
    const val WARM_WELCOME = "a9f7e97965d6cf799a529102a973b8b9"
    const val CRIMP_STREET = "9ab62b5ef34a985438bfdf7ee0102229"
    const val SIDE_STEP = "0a3d72134fb3d6c024db4c510bc1605b"

    private var users = 0

    fun uuid() = UUID.randomUUID().toString().replace("-", "")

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

    /** The catalogue's setter, signed in and synced. */
    fun signedInAsSetter() {
        AllServices.signIn(SignInDetails("sam.setter", "climbhard"))
        sync()
    }

    /** An ascent the signed-in user logged at 40° [daysAgo] days ago, saved on the server and in SQLite as the app saves one; its uuid. */
    fun ascent(climbUUID: String, difficulty: Int, daysAgo: Int = 0, comment: String = "", attempt: Int = 2, quality: Int = 2, mirror: Boolean = false): String {
        val uuid = uuid()
        var done = false
        AllServices.saveAscent(AscentDetails(uuid, climbUUID, 40, mirror, AllServices.readSession()!!.userId, attempt, quality, difficulty, false, comment,
            Date(System.currentTimeMillis() - daysAgo * 86_400_000L)), object : SaveAscentCallbacks {
            override fun onSaveAscentSuccess(ascentDetails: AscentDetails) { done = true }
            override fun onSaveAscentFailure() = throw AssertionError("Ascent not saved.")
        })
        check(done)
        return uuid
    }

    /** A circuit of the signed-in user with [climbs], saved through the app's services; its uuid. */
    fun circuit(name: String, vararg climbs: String, description: String = "", color: String = "00CC00", isPublic: Boolean = true): String {
        val details = CircuitDetails(uuid(), name, description, color, isPublic)
        var done = 0
        AllServices.saveCircuit(details, object : SaveCircuitCallbacks {
            override fun onSaveCircuitSuccess(details: CircuitDetails) { done++ }
            override fun onSaveCircuitFailure() = throw AssertionError("Circuit not saved.")
        })
        AllServices.saveCircuitClimbs(details.uuid, climbs.toList(), object : SaveCircuitClimbsCallbacks {
            override fun onSaveCircuitClimbsSuccess() { done++ }
            override fun onSaveCircuitClimbsFailure() = throw AssertionError("Circuit climbs not saved.")
        })
        check(done == 2)
        return details.uuid
    }
}
