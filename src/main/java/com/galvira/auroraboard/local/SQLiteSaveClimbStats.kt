/*
 * Writes climb statistics into climb_stats, either from typed ClimbStat models or from a server
 * JSON batch, with each batch in one transaction. Both paths use INSERT OR REPLACE, replacing any
 * row that conflicts on a unique key. The JSON path also removes local rows: a stat that names a
 * climb and angle but lacks any of its count, average or first-ascent fields is deleted instead of
 * saved. In both paths a failed insert throws, so the transaction ends unmarked and the whole
 * batch is discarded, and statements are closed only after the transaction ends.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase
import android.util.Log

import com.galvira.auroraboard.model.ClimbStat
import org.json.JSONArray

/**
 * Save climb stats as given, replacing the rows of the same climb and angle, all in one transaction.
 */
fun sqliteSaveClimbStats(sqliteDatabase: SQLiteDatabase, climbStats: List<ClimbStat>) {
    if (climbStats.isEmpty()) return
    val statement = sqliteDatabase.compileStatement(
        "INSERT OR REPLACE INTO climb_stats (climb_uuid, angle, display_difficulty, benchmark_difficulty, " +
        "ascensionist_count, difficulty_average, quality_average, fa_username, fa_at) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)"
    )
    sqliteDatabase.beginTransaction()
    try {
        for (climbStat in climbStats) {
            statement.clearBindings()
            statement.bindString(1, climbStat.climbUUID)
            // This path binds numbers with bindLong and bindDouble, whereas the JSON path binds
            // them as text.
            statement.bindLong(2, climbStat.angle.toLong())
            statement.bindDouble(3, climbStat.displayDifficulty)
            val benchmarkDifficulty = climbStat.benchmarkDifficulty
            // benchmarkDifficulty is optional, and a null value is stored as SQL NULL.
            if (benchmarkDifficulty == null) statement.bindNull(4) else statement.bindDouble(4, benchmarkDifficulty)
            statement.bindLong(5, climbStat.ascensionistCount.toLong())
            statement.bindDouble(6, climbStat.difficultyAverage)
            statement.bindDouble(7, climbStat.qualityAverage)
            statement.bindString(8, climbStat.faUsername)
            statement.bindString(9, climbStat.faAt)
            // A result of -1 means the insert failed; throwing skips setTransactionSuccessful, so
            // every stat in the list is rolled back.
            if (statement.executeInsert() == -1L) throw RuntimeException("SQLiteSaveClimbStat: Could not save climb stat.")
        }
        sqliteDatabase.setTransactionSuccessful()
    } finally {
        sqliteDatabase.endTransaction()
    }
    statement.close()
}

/**
 * Save climb stats from a JSON batch. Incomplete stats are deleted locally.
 */
fun sqliteSaveClimbStats2(sqliteDatabase: SQLiteDatabase, climbStats: JSONArray) {
    if (climbStats.length() < 1) return

    val saveUpgradeStatement = sqliteDatabase.compileStatement(
        "INSERT OR REPLACE INTO " +
        "climb_stats (climb_uuid, angle, " +
        "display_difficulty, benchmark_difficulty, " +
        "ascensionist_count, difficulty_average, " +
        "quality_average, fa_username, " +
        "fa_at) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)"
    )

    val deleteStatement = sqliteDatabase.compileStatement(
        "DELETE FROM climb_stats WHERE climb_uuid = ? " +
        "AND angle = ?"
    )

    sqliteDatabase.beginTransaction()
    try {
        for (i in 0..<climbStats.length()) {
            val climbStat = climbStats.getJSONObject(i)

            // isNull is true for a missing key as well as for a JSON null, so both cases yield
            // null.
            val climbUUID = if (climbStat.isNull("climb_uuid")) null else climbStat.getString("climb_uuid")
            val angle = if (climbStat.isNull("angle")) null else climbStat.getInt("angle")
            val ascensionistCount = if (climbStat.isNull("ascensionist_count")) null else climbStat.getInt("ascensionist_count")
            val benchmarkDifficulty = if (climbStat.isNull("benchmark_difficulty")) null else climbStat.getDouble("benchmark_difficulty")
            val difficultyAverage = if (climbStat.isNull("difficulty_average")) null else climbStat.getDouble("difficulty_average")
            val qualityAverage = if (climbStat.isNull("quality_average")) null else climbStat.getDouble("quality_average")
            val faUsername = if (climbStat.isNull("fa_username")) null else climbStat.getString("fa_username")
            val faAt = if (climbStat.isNull("fa_at")) null else climbStat.getString("fa_at")

            // Without both key fields the row cannot be identified, so the record is ignored and
            // nothing is written or deleted.
            if (climbUUID == null || angle == null)
                continue

            // benchmark_difficulty is not part of this check, so a stat is still saved when it is
            // absent.
            if (ascensionistCount == null || difficultyAverage == null ||
                qualityAverage == null || faUsername == null || faAt == null
            ) {
                // Delete local value if null received and upsert skipped.
                deleteStatement.clearBindings()
                deleteStatement.bindString(1, climbUUID)
                deleteStatement.bindString(2, angle.toString())
                deleteStatement.executeUpdateDelete()
                Log.d(
                    "<AuroraBoard>",
                    "<sqliteSaveClimbStats2> Deleted climb stat for climb_uuid: $climbUUID, angle: $angle"
                )
                continue
            }

            saveUpgradeStatement.clearBindings()
            saveUpgradeStatement.bindString(1, climbUUID)
            saveUpgradeStatement.bindString(2, angle.toString())
            // display_difficulty takes benchmark_difficulty when present and difficulty_average
            // otherwise. For example, a benchmark of 21.0 with an average of 20.4 stores "21.0",
            // while a null benchmark with an average of 20.4 stores "20.4".
            saveUpgradeStatement.bindString(3, benchmarkDifficulty?.toString() ?: difficultyAverage.toString())
            if (benchmarkDifficulty == null)
                saveUpgradeStatement.bindNull(4)
            else
                saveUpgradeStatement.bindString(4, benchmarkDifficulty.toString())
            saveUpgradeStatement.bindString(5, ascensionistCount.toString())
            saveUpgradeStatement.bindString(6, difficultyAverage.toString())
            saveUpgradeStatement.bindString(7, qualityAverage.toString())
            saveUpgradeStatement.bindString(8, faUsername)
            saveUpgradeStatement.bindString(9, faAt)
            val newId = saveUpgradeStatement.executeInsert()
            // A failed upsert throws, and the finally block then ends the transaction without
            // success, which also undoes the deletes made earlier in this batch.
            if (newId == -1L) throw RuntimeException("SQLiteSaveClimbStat: Could not save climb stat.")
        }

        // This is reached only when every record was saved, deleted or skipped without an
        // exception.
        sqliteDatabase.setTransactionSuccessful()
    } finally {
        sqliteDatabase.endTransaction()
    }
    saveUpgradeStatement.close()
    deleteStatement.close()
}
