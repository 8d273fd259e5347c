/*
 * Checks what the Application sets up at start: the SQLite database copied into filesDir with its
 * core tables, services that share single instances, and a session stored in shared preferences. A
 * second test shows how the climb stat closest to an angle is chosen.
 */
package com.galvira.auroraboard.app

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import com.galvira.auroraboard.local.StdBluetoothService
import com.galvira.auroraboard.local.sharedPreferencesSaveSession
import com.galvira.auroraboard.model.Session
import com.galvira.auroraboard.service.AllServices
import com.galvira.auroraboard.service.BluetoothServiceLocator
import com.galvira.auroraboard.service.ClimbsServices
import com.galvira.auroraboard.service.SyncServices
import com.galvira.auroraboard.service.WallWizardServices
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ApplicationTest {

    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun startsWithTheBundledDatabaseAndWiredServices() {
        assertTrue(app is Application)
        val file = File(app.filesDir, "db-189.sqlite3")
        assertTrue(file.exists())
        SQLiteDatabase.openDatabase(file.path, null, SQLiteDatabase.OPEN_READONLY).use { db ->
            db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name IN ('climbs', 'walls', 'ascents')", null).use {
                // A count of 3 means all three named tables exist in the copied file.
                assertEquals(3, it.count)
            }
        }
        assertEquals("4a/V0", AllServices.readDifficultyGrade(10)?.boulderName)
        assertTrue(BluetoothServiceLocator.bluetoothService is StdBluetoothService)
        assertSame(BluetoothServiceLocator.bluetoothService, ClimbsServices.bluetoothService)
        assertSame(AllServices.getStringResources(), WallWizardServices.stringResources)
        // Reading syncer only checks that creating it does not throw.
        SyncServices.syncer

        assertNull(AllServices.readSession())
        // Writing the session straight into the "aurora_board_app" preferences shows that
        // readSession reads that store: it returns null before the write and user id 7 after it.
        sharedPreferencesSaveSession(app.getSharedPreferences("aurora_board_app", Context.MODE_PRIVATE), Session("token-1", 7))
        assertEquals(7, AllServices.readSession()?.userId)
        assertNull(AllServices.readPreferredToolboxUnits())
    }

    @Test
    fun closestClimbStatIsTheNearestAngleNotTheBestRated() {
        fun stat(angle: Int, quality: Double) = JSONObject().put("climb_uuid", "c1").put("angle", angle)
            .put("ascensionist_count", 3).put("difficulty_average", 18.0).put("quality_average", quality)
            .put("fa_username", "ann").put("fa_at", "2024-01-01 10:00:00")
        // Three stats for one climb, at 35, 70 and 45 degrees. The best quality is at 70, and
        // neither lookup below returns it.
        AllServices.saveClimbStats(JSONArray().put(stat(35, 2.0)).put(stat(70, 2.5)).put(stat(45, 1.0)))
        // At 40 degrees, 35 and 45 are both 5 away and 35 is returned. At 50 degrees, 45 is 5 away
        // against 20 for 70, so 45 wins.
        assertEquals(35, AllServices.readClosestClimbStat("c1", 40)?.angle)
        assertEquals(45, AllServices.readClosestClimbStat("c1", 50)?.angle)
    }
}
