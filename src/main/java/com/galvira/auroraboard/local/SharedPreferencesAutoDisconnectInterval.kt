/*
 * Stores and reads a per-user, nullable auto-disconnect interval in SharedPreferences under a key
 * built from the user ID. Saving null removes the key, and reading a missing key returns null, so
 * null round-trips as absence.
 */
package com.galvira.auroraboard.local

import android.content.SharedPreferences
import android.util.Log

/**
 * Example: user ID 7 gives the key autoDisconnectInterval_for_userID_7.
 */
private fun computeKey (userID: Int): String {

    return "autoDisconnectInterval_for_userID_" + userID

}

fun sharedPreferencesSaveAutoDisconnectInterval (sharedPreferences: SharedPreferences, userID: Int, autoDisconnectInterval: Int?) {

    Log.d("<AuroraBoard>", "<sharedPreferencesSaveAutoDisconnectInterval>$userID $autoDisconnectInterval")

    val key = computeKey(userID)

    val editor = sharedPreferences.edit()

    if (autoDisconnectInterval != null) {

        editor.putInt(key, autoDisconnectInterval)

    } else {

        editor.remove(key)

    }

    // commit writes synchronously and blocks until the value is persisted.
    editor.commit()

}

fun sharedPreferencesReadAutoDisconnectInterval (sharedPreferences: SharedPreferences, userID: Int): Int? {

    // If getInt hands back this default, the result stays null, so a stored value equal to it also
    // reads as null.
    val placeHolder = -123456789

    val key = computeKey(userID)

    var autoDisconnectInterval: Int? = null

    if (sharedPreferences.contains(key)) {

        val tempAutoDisconnectInterval = sharedPreferences.getInt(key, placeHolder)

        if (tempAutoDisconnectInterval != placeHolder) {

            autoDisconnectInterval = tempAutoDisconnectInterval

        }

    }

    Log.d("<AuroraBoard>", "<sharedPreferencesReadAutoDisconnectInterval> interval: $autoDisconnectInterval, userID: $userID")

    return autoDisconnectInterval

}
