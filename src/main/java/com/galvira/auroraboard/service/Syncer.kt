/*
 * Runs sync.execute on its own background thread, both once a minute and on demand through
 * syncNow. start creates the thread and handler and must run before syncNow, because both read the
 * lateinit handler. Periodic and on-demand runs are queued on the same looper, so they never
 * overlap.
 */
package com.galvira.auroraboard.service

import android.os.Handler
import android.os.HandlerThread
import android.util.Log

import com.galvira.auroraboard.bizop.Sync

class Syncer(val sync: Sync) : LimitedSyncer {
    private lateinit var handler: Handler
    private val interval: Long = 60000 // every minute

    /**
     * Each call creates a new thread and replaces the handler, so start is meant to be called
     * once.
     */
    fun start() {
        val handlerThread = HandlerThread("Sync Thread")
        handlerThread.start()

        handler = Handler(handlerThread.looper)

        scheduleNext()
    }

    /**
     * Rescheduling in finally keeps the loop alive after an exception, and each run starts 60 s
     * after the previous one finished.
     */
    private val repeatingSync: Runnable = Runnable {
        try {
            doTask()
        } catch (exception: Exception) {
            Log.e("Syncer", "repeatingSync: Exception: $exception.")
        } finally {
            scheduleNext()
        }
    }

    private fun scheduleNext() {
        handler.postDelayed(repeatingSync, interval)
    }

    override fun syncNow(callback: (success: Boolean) -> Unit?) {
        // The callback runs on the sync thread, not the caller's thread, and gets true only when
        // doTask returned without throwing.
        handler.post {
            var success = false
            try {
                doTask()
                success = true
            } catch (exception: Exception) {
                Log.e("<AuroraBoard>", "<Syncer><syncNow> Exception: $exception.")
            } finally {
                callback(success)
            }
        }
    }

    private fun doTask() {
        Log.d("<AuroraBoard>", "<sync><doTask> this is the runnable running")
        sync.execute()
    }
}
