/*
 * Contract for one sync round, which may fail with I/O or JSON errors.
 */
package com.galvira.auroraboard.bizop

import java.io.IOException
import org.json.JSONException

interface Sync {
    @Throws(IOException::class, JSONException::class)
    fun execute()
}
