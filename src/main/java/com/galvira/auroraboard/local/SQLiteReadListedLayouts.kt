/*
 * Reads every layout whose is_listed flag is 1 into Layout objects, sorted by name.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase

import com.galvira.auroraboard.model.Layout

fun sqliteReadListedLayouts(sqliteDatabase: SQLiteDatabase): List<Layout> {
    // is_listed is filtered on but not selected, so the seven selected columns sit at indices 0 to
    // 6 and isListed is set to true directly.
    val cursor = sqliteDatabase.rawQuery(
        "SELECT id, product_id, name, instagram_caption, is_mirrored, password, created_at FROM layouts WHERE is_listed = 1 ORDER BY name ASC",
        emptyArray(),
    )
    val result = mutableListOf<Layout>()
    if (cursor.moveToFirst()) {
        do {
            // password is the only column checked with isNull, so a NULL in the database stays
            // null in the Layout. The other text columns are read with plain getString.
            result.add(
                Layout(
                    id = cursor.getInt(0),
                    productId = cursor.getInt(1),
                    name = cursor.getString(2),
                    instagramCaption = cursor.getString(3),
                    isMirrored = cursor.getInt(4) != 0,
                    isListed = true,
                    password = if (cursor.isNull(5)) null else cursor.getString(5),
                    createdAt = cursor.getString(6),
                ),
            )
        } while (cursor.moveToNext())
    }
    cursor.close()
    return result
}
