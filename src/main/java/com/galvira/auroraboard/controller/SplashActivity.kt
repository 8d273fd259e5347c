/*
 * Chooses the first screen from locally stored state. With no session it calls startAuthActivity.
 * If the session's user is not stored, it calls startSyncActivity. A user with no listed walls
 * goes to wall onboarding. Otherwise it opens Home2Activity and passes on this launch intent's
 * data URI. Each branch calls finishAffinity, so this activity and any others in its task are
 * closed.
 */
package com.galvira.auroraboard.controller

import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.galvira.auroraboard.service.AllServices

class SplashActivity : AppCompatActivity() {
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		val localSession = AllServices.readSession()
		if (localSession == null) {
			startAuthActivity(this)
			finishAffinity()
			return
		}

		val localUserId = localSession.userId
		val localUser = AllServices.readUser(localUserId)
		if (localUser == null) {
			startSyncActivity(this)
			finishAffinity()
			return
		}

		val localListedWallsCount = AllServices.readListedWalls(localUserId).count()
		val shouldShowOnboarding = localListedWallsCount < 1

		if (shouldShowOnboarding) {
			val intent = WallWizardOnboardingActivity.newStartIntent(this)
			startActivity(intent)
			finishAffinity()
		}
		else {
			val intent = Intent(this@SplashActivity, Home2Activity::class.java)
			intent.data = getIntent().data
			startActivity(intent)
			finishAffinity()
		}
	}
}
