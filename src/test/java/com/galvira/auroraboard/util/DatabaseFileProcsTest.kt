/*
 * Checks under Robolectric that createOrUpgradeDatabaseFile names its file from base name, version
 * and extension, deletes the earlier version's file, and yields a readable SQLite database holding
 * the grade data.
 */
package com.galvira.auroraboard.util

import android.database.sqlite.SQLiteDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DatabaseFileProcsTest {

    @Test
    fun copiesTheBundledDatabaseAndDeletesOlderVersions() {
        val context = RuntimeEnvironment.getApplication()
        // Only the deletion of this older file is checked, so its text content needs no database
        // format.
        val older = File(context.filesDir, "db-188.sqlite3").apply { writeText("old") }
        val file = DatabaseFileProcs.createOrUpgradeDatabaseFile(context, "db", 189, "sqlite3")
        assertEquals("db-189.sqlite3", file.name)
        assertFalse(older.exists())
        SQLiteDatabase.openDatabase(file.path, null, SQLiteDatabase.OPEN_READONLY).use { db ->
            db.rawQuery("SELECT boulder_name FROM difficulty_grades WHERE difficulty = 10", null).use {
                it.moveToFirst()
                assertEquals("4a/V0", it.getString(0))
            }
        }
    }
}
