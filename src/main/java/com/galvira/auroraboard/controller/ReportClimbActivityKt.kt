/*
 * Builds an intent carrying the climb's id and type under the extra keys that ReportClimbActivity
 * reads in onCreate, then starts that activity.
 */
@file:JvmName("ReportClimbActivityKt")

package com.galvira.auroraboard.controller

import android.content.Context
import android.content.Intent

import com.galvira.auroraboard.model.ClimbType

fun startReportClimbActivity(context: Context, climbUUID: String, climbType: ClimbType) {
    val intent = Intent(context, ReportClimbActivity::class.java)
    intent.putExtra("climbUUID", climbUUID)
    intent.putExtra("climbType", climbType)
    context.startActivity(intent)
}
