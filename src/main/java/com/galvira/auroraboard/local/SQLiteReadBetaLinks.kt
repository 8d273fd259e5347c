/*
 * Returns the listed beta links of one climb, newest created_at first.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase
import com.galvira.auroraboard.model.BetaLink

fun sqliteReadBetaLinks(sqliteDatabase: SQLiteDatabase, climbUUID: String): List<BetaLink> {
    val query = "SELECT link, thumbnail, created_at FROM beta_links WHERE is_listed = 1 AND climb_uuid = ? ORDER BY created_at DESC"
    val args = arrayOf(climbUUID)
    val cursor = sqliteDatabase.rawQuery(query, args)
    val betaLinks = mutableListOf<BetaLink>()

    if (cursor.moveToFirst()) {
        do {
            val link = cursor.getString(0)
            val thumbnail = if (!cursor.isNull(1)) cursor.getString(1) else null
            val createdAt = cursor.getString(2)
            // Rows are filtered to is_listed = 1, so the isListed field is always true here.
            // climbUUID comes from the argument rather than the row, and thumbnail may be null.
            betaLinks.add(BetaLink(climbUUID, link, thumbnail, true, createdAt))
        } while (cursor.moveToNext())
    }
    cursor.close()

    return betaLinks
}
