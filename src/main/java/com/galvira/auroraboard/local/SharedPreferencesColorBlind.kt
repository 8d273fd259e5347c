/*
 * Persists a per-user color-blind flag in SharedPreferences, with the key built from the user ID;
 * a user who never saved one reads as false.
 */
package com.galvira.auroraboard.local

import android.content.SharedPreferences
import android.util.Log

/**
 * This helper is private to the file, so it does not clash with the same-named helpers in the
 * other preference files.
 */
private fun computeKey (userId: Int): String {

    return "color_blind_for_user_id_" + userId

}

fun sharedPreferencesSaveColorBlind (sharedPreferences: SharedPreferences, userId: Int, colorBlind: Boolean) {

    Log.d("<AuroraBoard>", "<sharedPreferencesSaveColorBlind>$userId $colorBlind")

    val editor = sharedPreferences.edit()

    editor.putBoolean(computeKey(userId), colorBlind)

    editor.commit()

}

fun sharedPreferencesReadColorBlind (sharedPreferences: SharedPreferences, userId: Int): Boolean {

    val colorBlind = sharedPreferences.getBoolean(computeKey(userId), false)

    Log.d("<AuroraBoard>", "<sharedPreferencesReadColorBlind>$userId $colorBlind")

    return colorBlind

}
