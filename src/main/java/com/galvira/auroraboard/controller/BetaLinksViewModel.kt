/*
 * Keeps the climb UUID and angle across configuration changes and reads the climb's beta links
 * only once, the first time betaLinks is accessed.
 */
package com.galvira.auroraboard.controller

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.galvira.auroraboard.model.BetaLink
import com.galvira.auroraboard.service.AllServices

internal class BetaLinksViewModel(
    val climbUUID: String,
    val angle: Int,
) : ViewModel() {

    val betaLinks: List<BetaLink> by lazy {
        AllServices.readBetaLinks(climbUUID)
    }

    class Factory(
        val climbUUID: String,
        val angle: Int,
    ) : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // Reflection needs a constructor taking String and primitive int, matching
            // BetaLinksViewModel's parameters.
            return modelClass.getConstructor(String::class.java, Int::class.java).newInstance(climbUUID, angle)
        }
    }
}
