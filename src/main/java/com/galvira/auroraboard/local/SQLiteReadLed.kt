/*
 * Finds the LED for a hole on a product size and returns its id and position, or null when that
 * hole has no LED.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase

import com.galvira.auroraboard.model.Led

fun sqliteReadLed(sqliteDatabase: SQLiteDatabase, productSizeId: Int, holeId: Int): Led? {
    val cursor = sqliteDatabase.rawQuery(
        "SELECT id, position FROM leds WHERE product_size_id = ? AND hole_id = ?",
        arrayOf(productSizeId.toString(), holeId.toString())
    )

    var led: Led? = null
    if (cursor.moveToFirst()) {
        val id = cursor.getInt(0)
        val position = cursor.getInt(1)
        // Only the first row is used, and both keys are copied from the arguments.
        led = Led(id, productSizeId, holeId, position)
    }
    cursor.close()

    return led
}
