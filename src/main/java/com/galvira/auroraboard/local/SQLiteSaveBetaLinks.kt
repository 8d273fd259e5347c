/*
 * Writes a list of BetaLink models into beta_links in one transaction, replacing any row that
 * conflicts on a unique key, and reuses one compiled statement for every link. If any insert
 * reports failure, the function throws and the finally block ends the transaction unmarked,
 * dropping the whole list.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase

import com.galvira.auroraboard.model.BetaLink

/**
 * Save beta links in a single transaction.
 */
fun sqliteSaveBetaLinks(sqliteDatabase: SQLiteDatabase, betaLinks: List<BetaLink>) {
    if (betaLinks.size < 1) return

    val saveUpgradeStatement = sqliteDatabase.compileStatement(
        "INSERT OR REPLACE INTO beta_links (climb_uuid, " +
            "link, thumbnail, " +
            "is_listed, created_at) " +
            "VALUES (?, ?, ?, ?, ?)"
    )

    sqliteDatabase.beginTransaction()
    try {
        for (betaLink in betaLinks) {
            saveUpgradeStatement.clearBindings()
            saveUpgradeStatement.bindString(1, betaLink.climbUUID)
            saveUpgradeStatement.bindString(2, betaLink.link)
            // Copying thumbnail to a local lets the null check smart-cast it, and a null thumbnail
            // is stored as SQL NULL.
            val thumbnail = betaLink.thumbnail
            if (thumbnail == null)
                saveUpgradeStatement.bindNull(3)
            else
                saveUpgradeStatement.bindString(3, thumbnail)
            // isListed is stored as "1" or "0".
            saveUpgradeStatement.bindString(4, if (betaLink.isListed) "1" else "0")
            saveUpgradeStatement.bindString(5, betaLink.createdAt)

            val newId = saveUpgradeStatement.executeInsert()
            if (newId == -1L)
                throw RuntimeException("SQLiteSaveBetaLink: Could not save beta link.")
        }

        sqliteDatabase.setTransactionSuccessful()
    } finally {
        sqliteDatabase.endTransaction()
    }
    saveUpgradeStatement.close()
}
