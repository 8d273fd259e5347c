/*
 * Picks the next wizard page, skipping any page whose option list has exactly one entry: that
 * entry is written into the view model and the following function in the chain is called. With one
 * layout, size, angle and hold set, wallWizardScreenAfterStart returns NAME directly; otherwise
 * the chain stops on the first page that does not have a single option.
 */
@file:JvmName("WallWizardViewModelKt")

package com.galvira.auroraboard.viewmodel

import com.galvira.auroraboard.service.AllServices

/**
 * If exactly one layout is listed, it is stored and the chain continues; zero or several layouts
 * stop on LAYOUT.
 */
fun wallWizardScreenAfterStart(wallWizardViewModel: WallWizardViewModel): WallWizardScreen {
    val listedLayouts = AllServices.readListedLayouts()
    if (listedLayouts.size == 1) {
        val layout = listedLayouts[0]
        wallWizardViewModel.setLayoutId(layout.id, layout.productId)
        return wallWizardScreenAfterLayout(wallWizardViewModel)
    }
    return WallWizardScreen.LAYOUT
}

fun wallWizardScreenAfterLayout(wallWizardViewModel: WallWizardViewModel): WallWizardScreen {
    // A null product id, as before any layout is set, falls through to PRODUCT_SIZE.
    wallWizardViewModel.getProductId()?.also { productId ->
        val listedProductSizes = AllServices.readListedProductSizes(productId)
        if (listedProductSizes.size == 1) {
            wallWizardViewModel.setProductSizeId(listedProductSizes[0].id)
            return wallWizardScreenAfterSize(wallWizardViewModel)
        }
    }
    return WallWizardScreen.PRODUCT_SIZE
}

fun wallWizardScreenAfterSize(wallWizardViewModel: WallWizardViewModel): WallWizardScreen {
    wallWizardViewModel.getProductId()?.also { productId ->
        val angles = AllServices.readAngles(productId)
        // With a single angle, isAdjustable is set false and the angle is stored, skipping both
        // the ADJUSTABLE and ANGLE pages.
        if (angles.size == 1) {
            val angle = angles[0]
            wallWizardViewModel.setIsAdjustable(false)
            wallWizardViewModel.setAngle(angle)
            return wallWizardScreenAfterAngle(wallWizardViewModel)
        }
    }
    return WallWizardScreen.ADJUSTABLE
}

fun wallWizardScreenAfterAdjustable(wallWizardViewModel: WallWizardViewModel): WallWizardScreen {
    return WallWizardScreen.ANGLE
}

fun wallWizardScreenAfterAngle(wallWizardViewModel: WallWizardViewModel): WallWizardScreen {
    val productSizeId = wallWizardViewModel.getProductSizeId()
    val layoutId = wallWizardViewModel.getLayoutId()
    // Hold sets are listed by both size and layout; if either is missing, the user picks on
    // HOLD_SET.
    if (productSizeId != null && layoutId != null) {
        val listedHoldSets = AllServices.readListedHoldSets(productSizeId, layoutId)
        if (listedHoldSets.size == 1) {
            wallWizardViewModel.setHoldSetIds(setOf(listedHoldSets[0].id))
            return wallWizardScreenAfterHoldSets(wallWizardViewModel)
        }
    }
    return WallWizardScreen.HOLD_SET
}

fun wallWizardScreenAfterHoldSets(wallWizardViewModel: WallWizardViewModel): WallWizardScreen {
    return WallWizardScreen.NAME
}
