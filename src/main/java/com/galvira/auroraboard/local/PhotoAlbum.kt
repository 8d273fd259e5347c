/*
 * Contract for checking, loading and saving bitmaps by filename; getImage gives null when no image
 * is found.
 */
package com.galvira.auroraboard.local

import android.graphics.Bitmap

interface PhotoAlbum {
    fun imageExists(filename: String): Boolean
    fun getImage(filename: String): Bitmap?
    fun putImage(filename: String, bitmap: Bitmap)
}
