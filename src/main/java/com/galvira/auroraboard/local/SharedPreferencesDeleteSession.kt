/*
 * Removes the stored session entry from the given SharedPreferences and commits the change
 * synchronously.
 */
package com.galvira.auroraboard.local

import android.content.SharedPreferences

fun sharedPreferencesDeleteSession (sharedPreferences: SharedPreferences) {

    val editor = sharedPreferences.edit()

    editor.remove("session")

    editor.commit()

}
