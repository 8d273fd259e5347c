/*
 * Debounces exhibit saves: each saveExhibit call overwrites the stored fields and reschedules one
 * shared runnable, which sends the latest values to the central server after three seconds. State
 * lives in the four nullable fields, which saveExhibit writes and the timed runnable reads on the
 * handler thread.
 */
package com.galvira.auroraboard.service

import android.os.Handler
import android.os.HandlerThread

import com.galvira.auroraboard.remote.centralServerSaveExhibit

class ExhibitLogger {
    private var domain: String? = null
    private var token: String? = null
    private var climbUUID: String? = null
    private var serialNumber: String? = null
    /**
     * Debounce window in milliseconds: a call at 0 ms followed by one at 1000 ms moves the single
     * send to 4000 ms, carrying the second call's values.
     */
    private val delay: Long = 3000

    // Posts run on a dedicated background thread, started on first use.
    private val handler: Handler by lazy {
        HandlerThread("ExhibitLogger Thread").apply { start() }
            .let { handlerThread ->
                Handler(handlerThread.looper)
            }
    }
    /**
     * One Runnable instance is kept so that removeCallbacks can find and cancel the post that is
     * still pending.
     */
    private val runnable: Runnable = Runnable {
        runnableTimedOut() }

    fun saveExhibit(domain: String,
                    token: String,
                    climbUUID: String,
                    serialNumber: String?) {
        // Restart the delay so only the latest exhibit within it is saved.
        handler.removeCallbacks(runnable)

        this.domain = domain
        this.token = token
        this.climbUUID = climbUUID
        this.serialNumber = serialNumber

        handler.postDelayed(runnable, delay)
    }

    private fun runnableTimedOut() {
        // The fields are copied into locals so that the null checks below can smart-cast them.
        val domain = this.domain
        val token = this.token
        val climbUUID = this.climbUUID
        val serialNumber = this.serialNumber

        // serialNumber may be null, but if domain, token or climbUUID is missing, nothing is sent.
        if (domain != null && token != null && climbUUID != null) {
            centralServerSaveExhibit(
            domain,
            token,
            climbUUID,
            serialNumber
            )
        }
    }
}
