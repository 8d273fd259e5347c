/*
 * Stores and loads bitmaps by filename under the pathContext prefix, reading from the writable
 * filesDir tree first and from bundled assets second, with an in-memory cache in front of reads.
 * Both imageExists and getImage check the filesDir copy before the asset copy, so a saved image
 * shadows an asset of the same name. putImage writes only to filesDir and drops the cached entry
 * for that name. I/O errors are logged and become false, null or a silent return rather than being
 * thrown.
 */
package com.galvira.auroraboard.local

import android.content.res.AssetManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import androidx.collection.LruCache
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream

class InternalPhotoAlbum(
        private val assetManager: AssetManager,
        private val filesDir: File,
        private val pathContext: String
): PhotoAlbum {

    /**
     * Uses the default per-entry size of one, so the cache holds at most ten bitmaps and evicts
     * the least recently used.
     */
    private val cache = LruCache<String, Bitmap>(10)

    private fun dynamicImageExists(filename: String) =
            File(filesDir, "$pathContext/$filename").exists()

    private fun staticImageExists(filename: String) =
            try {
                val stream: InputStream? = assetManager
                        .open("$pathContext/$filename")
                // The stream is opened only to prove the asset exists, so it is closed straight
                // away; any failure other than a missing file is logged and reported as absent.
                if (stream != null) try { stream.close() } catch (e: Exception) { Log.d("<AuroraBoard>", "<photoalbum><staticImageExists> Could not close input stream. $e") }
                true
            }
            catch (e: FileNotFoundException) { false }
            catch (e: Exception) {
                Log.d("<AuroraBoard>", "<photoalbum><staticImageExists> Exception while trying to open stream. $e")
                false
            }

    override fun imageExists(filename: String) = dynamicImageExists(filename) || staticImageExists(filename)

    private fun getDynamicImage(filename: String) =
            with(File(filesDir, "$pathContext/$filename")) {
                var stream: InputStream? = null
                // A missing file returns null without opening a stream, which lets getImage fall
                // through to the asset lookup.
                if (!exists()) null
                else try {
                    stream = FileInputStream(this)
                    // Undecodable data also yields null here, and that null likewise falls through
                    // to the asset copy.
                    BitmapFactory.decodeStream(stream)
                }
                catch (e: FileNotFoundException) { null }
                catch (e: Exception) {
                    Log.d("<AuroraBoard>", "<photoalbum><getDynamicImage> Exception while trying to read bitmap. $e")
                    null
                }
                finally {
                    // The finally block closes the stream even when decoding throws.
                    if (stream != null) try { stream.close() } catch (e: Exception) { Log.d("<AuroraBoard>", "<photoalbum><getDynamicImage> Could not close input stream. $e") }
                }
            }

    private fun getStaticImage(filename: String) =
            with("$pathContext/$filename") {
                var stream: InputStream? = null
                try {
                    stream = assetManager.open(this)
                    BitmapFactory.decodeStream(stream)
                }
                catch (e: FileNotFoundException) { null }
                catch (e: Exception) {
                    Log.d("<AuroraBoard>", "<photoalbum><getStaticImage> Exception while trying to read bitmap. $e")
                    null
                }
                finally {
                    if (stream != null) try { stream.close() } catch (e: Exception) { Log.d("<AuroraBoard>", "<photoalbum><getStaticImage> Could not close input stream. $e") }
                }
            }

    /**
     * The key is the bare filename without pathContext, so each instance keeps its own cache. Null
     * results are not stored, so a missing image is searched for again on every call.
     */
    override fun getImage(filename: String) =
            cache[filename] ?: run {
                (getDynamicImage(filename) ?: getStaticImage(filename))?.also {
                    // putImage drops the cached entry for its name, so a later write under a
                    // cached name is read again from filesDir.
                    cache.put(filename, it)
                }
            }

    override fun putImage(filename: String, bitmap: Bitmap) {
        var stream: OutputStream? = null
        try {
            val outputFile = File(filesDir, "$pathContext/$filename")
            // mkdirs creates the pathContext directory and any folders named inside filename, e.g.
            // "thumbs/a.png".
            outputFile.parentFile.mkdirs()

            stream = FileOutputStream(outputFile)

            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
            // The entry is dropped only after compress returns; if opening the file throws, the
            // old cached bitmap is kept.
            cache.remove(filename)
        }
        catch (e: Exception) {
            Log.d("<AuroraBoard>", "<photoalbum><putImage> Exception caught while trying to save the image. $e")
        }
        finally {
            if (stream != null) try { stream.close() } catch (e: Exception) { Log.d("<AuroraBoard>", "<photoalbum><putImage> Could not close output stream. $e") }
        }
    }
}
