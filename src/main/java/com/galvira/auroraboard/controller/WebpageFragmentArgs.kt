package com.galvira.auroraboard.controller

import android.os.Bundle
import androidx.navigation.NavArgs

/**
 * Arguments of the web page screen, under the keys WebpageFragment reads.
 */
data class WebpageFragmentArgs(val url: String, val title: String) : NavArgs {

    fun toBundle(): Bundle {
        val result = Bundle()
        result.putString("url", url)
        result.putString("title", title)
        return result
    }
}
