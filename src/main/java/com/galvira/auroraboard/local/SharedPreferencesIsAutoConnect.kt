/*
 * Saves and reads a per-user auto-connect flag in SharedPreferences, keyed by user ID and
 * committed synchronously on save.
 */
package com.galvira.auroraboard.local

import android.content.SharedPreferences
import android.util.Log

private fun computeKey (userId: Int): String {

    return "is_auto_connect_for_user_id_" + userId

}

fun sharedPreferencesSaveIsAutoConnect (sharedPreferences: SharedPreferences, userId: Int, isAutoConnect: Boolean) {

    Log.d("<AuroraBoard>", "<sharedPreferencesSaveIsAutoConnect>$userId $isAutoConnect")

    val editor = sharedPreferences.edit()

    editor.putBoolean(computeKey(userId), isAutoConnect)

    editor.commit()

}

fun sharedPreferencesReadIsAutoConnect (sharedPreferences: SharedPreferences, userId: Int): Boolean {

    // The default is true, so auto-connect counts as on for any user who has never saved a choice.
    val isAutoConnect = sharedPreferences.getBoolean(computeKey(userId), true)

    Log.d("<AuroraBoard>", "<sharedPreferencesReadIsAutoConnect>$userId $isAutoConnect")

    return isAutoConnect

}
