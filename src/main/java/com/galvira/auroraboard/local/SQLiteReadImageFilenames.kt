/*
 * Collects the image file names used by product sizes and by product size, layout and set rows
 * into one list.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase

fun sqliteReadImageFilenames(sqliteDatabase: SQLiteDatabase): List<String> {
    // UNION, unlike UNION ALL, drops duplicates, so a name used in both tables appears once. The
    // query sets no order on the results.
    val cursor = sqliteDatabase.rawQuery(
        "" +
                "SELECT image_filename FROM product_sizes " +
                "UNION " +
                "SELECT image_filename FROM product_sizes_layouts_sets" +
                "",
        arrayOf()
    )

    val imageFilenames: ArrayList<String> = arrayListOf()
    if (cursor.moveToFirst()) {
        do {
            val imageFilename = cursor.getString(0)
            imageFilenames.add(imageFilename)
        } while (cursor.moveToNext())
    }
    cursor.close()
    return imageFilenames
}
