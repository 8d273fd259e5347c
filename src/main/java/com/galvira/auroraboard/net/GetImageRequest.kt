/*
 * Fetches an image from a full URL, returning status and bitmap.
 */
package com.galvira.auroraboard.net

import android.graphics.Bitmap
import java.io.IOException

interface GetImageRequest {
    @Throws(IOException::class) fun execute(url: String): Pair<Int, Bitmap?>
}
