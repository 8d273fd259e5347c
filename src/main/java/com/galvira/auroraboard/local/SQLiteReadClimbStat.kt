/*
 * Reads per-angle statistics of a climb from climb_stats into ClimbStat objects, binding the uuid
 * and angle as query arguments. One reader fetches the row for an exact angle and one fetches
 * every angle. A third scans every angle to pick the row nearest a requested angle, breaking ties
 * by quality, then ascents, then the lower angle. Each reader closes its cursor before returning.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase
import com.galvira.auroraboard.model.ClimbStat
import kotlin.math.absoluteValue

/**
 * Returns only the first row for the exact uuid and angle, or null when none exists; no
 * nearest-angle fallback happens here.
 */
fun sqliteReadClimbStat(sqliteDatabase: SQLiteDatabase, climbUUID: String, angle: Int): ClimbStat? {
    val statement = "SELECT display_difficulty, benchmark_difficulty, ascensionist_count, difficulty_average, quality_average, fa_username, fa_at FROM climb_stats WHERE climb_uuid = ? AND angle = ?"
    val arguments = arrayOf(climbUUID, angle.toString())
    val cursor = sqliteDatabase.rawQuery(statement, arguments)

    var climbStat: ClimbStat? = null
    if (cursor.moveToFirst()) {
        // benchmark_difficulty is the only column checked for SQL NULL, giving a null
        // benchmarkDifficulty; the other columns are read directly.
        climbStat = ClimbStat(
            climbUUID = climbUUID,
            angle = angle,
            displayDifficulty = cursor.getDouble(0),
            benchmarkDifficulty = if (!cursor.isNull(1)) cursor.getDouble(1) else null,
            ascensionistCount = cursor.getInt(2),
            difficultyAverage = cursor.getDouble(3),
            qualityAverage = cursor.getDouble(4),
            faUsername = cursor.getString(5),
            faAt = cursor.getString(6)
        )
    }
    cursor.close()

    return climbStat
}

/**
 * Returns one ClimbStat per stored angle in cursor order, or an empty list when the climb has no
 * stats.
 */
fun sqliteReadClimbStats(sqliteDatabase: SQLiteDatabase, climbUUID: String): List<ClimbStat> {
    val statement = "SELECT angle, display_difficulty, benchmark_difficulty, ascensionist_count, difficulty_average, quality_average, fa_username, fa_at FROM climb_stats WHERE climb_uuid = ?"
    val arguments = arrayOf(climbUUID)
    val cursor = sqliteDatabase.rawQuery(statement, arguments)

    val climbStatList = ArrayList<ClimbStat>()
    if (cursor.moveToFirst()) {
        do {
            val climbStat = ClimbStat(
                climbUUID = climbUUID,
                angle =  cursor.getInt(0),
                displayDifficulty = cursor.getDouble(1),
                benchmarkDifficulty = if (cursor.isNull(2)) null else cursor.getDouble(2),
                ascensionistCount = cursor.getInt(3),
                difficultyAverage = cursor.getDouble(4),
                qualityAverage = cursor.getDouble(5),
                faUsername = cursor.getString(6),
                faAt = cursor.getString(7)
            )

            climbStatList.add(climbStat)
        } while (cursor.moveToNext())
    }

    cursor.close()

    return climbStatList
}

/**
 * Picks the stat row whose angle is nearest the requested one by scanning every row of the climb
 * in a single pass.
 */
fun sqliteReadClosestClimbStat(sqliteDatabase: SQLiteDatabase, climbUUID: String, angle: Int): ClimbStat? {
    val statement = "SELECT climb_stats.angle, climb_stats.display_difficulty, climb_stats.benchmark_difficulty, climb_stats.ascensionist_count, climb_stats.difficulty_average, climb_stats.quality_average, climb_stats.fa_username, climb_stats.fa_at FROM climb_stats WHERE climb_stats.climb_uuid = ?"
    val arguments = arrayOf(climbUUID)
    val cursor = sqliteDatabase.rawQuery(statement, arguments)

    var climbStatClosest: ClimbStat? = null

    if (cursor.moveToFirst()) {
        do {
            val climbStat = ClimbStat(
                climbUUID = climbUUID,
                angle = cursor.getInt(0),
                displayDifficulty = cursor.getDouble(1),
                benchmarkDifficulty = if (cursor.isNull(2)) null else cursor.getDouble(2),
                ascensionistCount = cursor.getInt(3),
                difficultyAverage = cursor.getDouble(4),
                qualityAverage = cursor.getDouble(5),
                faUsername = cursor.getString(6),
                faAt = cursor.getString(7)
            )

            // An exact angle match ends the search
            if (climbStat.angle == angle) {
                climbStatClosest = climbStat
                // No row can beat a distance of zero, so the remaining rows need not be read; the
                // cursor is still closed below.
                break
            }

            // The first row seeds the candidate. For example, requesting 40 with rows 35 (quality
            // 2.5) and 45 (quality 3.0): both are 5 away, so the higher-quality 45 replaces 35; if
            // quality and ascents also tied, the lower angle would win.
            if (climbStatClosest == null) {
                climbStatClosest = climbStat
            } else if (climbStat.angle.minus(angle).absoluteValue < climbStatClosest!!.angle.minus(angle).absoluteValue) {
                climbStatClosest = climbStat
            } else if (climbStat.angle.minus(angle).absoluteValue > climbStatClosest!!.angle.minus(angle).absoluteValue) {
                // A farther row never replaces a closer one; the comparisons below only break ties.
            } else if (climbStat.qualityAverage > climbStatClosest!!.qualityAverage) {
                climbStatClosest = climbStat
            } else if (climbStat.qualityAverage < climbStatClosest!!.qualityAverage) {
                // A lower-quality row at the same distance never replaces the candidate.
            } else if (climbStat.ascensionistCount > climbStatClosest!!.ascensionistCount) {
                climbStatClosest = climbStat
            } else if (climbStat.ascensionistCount < climbStatClosest!!.ascensionistCount) {
                // Fewer ascents at equal quality never replaces the candidate.
            } else if (climbStat.angle < climbStatClosest!!.angle) {
                climbStatClosest = climbStat
            }
        } while (cursor.moveToNext())
    }

    cursor.close()

    // Null only when the climb has no climb_stats rows at all.
    return climbStatClosest
}
