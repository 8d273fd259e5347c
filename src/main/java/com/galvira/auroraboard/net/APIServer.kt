/*
 * Declares the app's server calls: post and put return the status code with the response text,
 * delete returns nothing, and images return a status with a bitmap.
 */
package com.galvira.auroraboard.net

import android.graphics.Bitmap
import java.io.IOException

interface APIServer {
    @Throws(IOException::class) fun post(path: String, token: String?, contentType: String, body: String): Pair<Int, String>
    @Throws(IOException::class) fun put(path: String, token: String?, contentType: String, body: String): Pair<Int, String>
    @Throws(IOException::class) fun delete(path: String, token: String?)
    @Throws(IOException::class) fun getImage(filename: String): Pair<Int, Bitmap?>
}
