package com.galvira.auroraboard.controller

import androidx.navigation.NavController

/**
 * Opens the destination unless it is already the one showing, so a repeated tap does not stack it.
 */
fun navTo(navController: NavController, destinationId: Int) {
    if (navController.currentDestination?.id != destinationId) {
        navController.navigate(destinationId)
    }
}
