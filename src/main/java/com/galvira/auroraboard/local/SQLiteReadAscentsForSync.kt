/*
 * Runs one query bound to the user id and maps each cursor row to an Ascent by column position.
 * The cursor is closed before the list is returned.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase

import com.galvira.auroraboard.model.Ascent

// Reads the user's ascents that have not been created on the server yet and
// were not rejected.
fun sqliteReadAscentsForSync(sqliteDatabase: SQLiteDatabase, userId: Int): List<Ascent> =
  sqliteDatabase.rawQuery(
      "SELECT uuid, wall_uuid, climb_uuid, angle, is_mirror, attempt_id, quality, difficulty, is_benchmark, comment, climbed_at, created_at, rejection_reason_code FROM ascents WHERE user_id = ? AND created_at IS NULL AND rejection_reason_code IS NULL",
      arrayOf(userId.toString()),
  ).run {
    val result = mutableListOf<Ascent>()

    // moveToFirst is false for an empty result, so the list stays empty.
    if (moveToFirst()) {
      do {
        // Indexes follow the SELECT order. The user id comes from the parameter, not from a
        // column. is_mirror is read as a string equal to "1", while is_benchmark is any nonzero
        // int. The WHERE clause means created_at and the rejection code are always null here.
        val item = Ascent(
            getString(0),
            if (isNull(1)) null else getString(1),
            getString(2),
            getInt(3),
            getString(4) == "1",
            userId,
            getInt(5),
            getInt(6),
            getInt(7),
            getInt(8) != 0,
            getString(9),
            getString(10),
            if (isNull(11)) null else getString(11),
            if (isNull(12)) null else getInt(12),
        )

        result.add(item)
      } while (moveToNext())
    }

    close()
    result
  }
