/*
 * Builds an Accept-Language value from up to ten device locales, weighted 1.0, 0.9 and so on, e.g.
 * "en-US;q=1.0,fr-FR;q=0.9".
 */
package com.galvira.auroraboard.remote

import android.os.LocaleList

fun acceptLanguageHeader(): String {
    val locales = LocaleList.getDefault()
    return (0 until locales.size())
        .map { locales.get(it) }
        .take(10)
        .mapIndexed { ix, it ->
            val weight: Double = (10 - ix) / 10.0
            "${it.toLanguageTag()};q=${weight}"
        }
        .joinToString(",")
}
