/*
 * Builds the intent that starts PublishClimbActivity, setting both extras its onCreate requires
 * under matching keys.
 */
package com.galvira.auroraboard.controller

import android.content.Context
import android.content.Intent
import com.galvira.auroraboard.model.ClimbType

internal fun intentForPublishClimbActivity(context: Context, climbUUID: String, climbType: ClimbType): Intent =
  Intent(context, PublishClimbActivity::class.java).also {
    it.putExtra("climbUUID", climbUUID)
    it.putExtra("climbType", climbType)
  }
