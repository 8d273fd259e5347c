/*
 * Builds the intent that starts SetClimbDetailsActivity, carrying the cache key it requires under
 * "viewModelCacheKey".
 */
@file:JvmName("SetClimbDetailsActivityKt")

package com.galvira.auroraboard.controller

import android.content.Context
import android.content.Intent

fun intentForSetClimbDetailsActivity(
    context: Context,
    viewModelCacheKey: String
): Intent {
    val intent = Intent(context, SetClimbDetailsActivity::class.java)
    intent.putExtra("viewModelCacheKey", viewModelCacheKey)
    return intent
}
