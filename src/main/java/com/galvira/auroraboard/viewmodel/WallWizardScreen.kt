/*
 * Wizard pages, in the order the wallWizardScreenAfter functions step through them.
 */
package com.galvira.auroraboard.viewmodel

enum class WallWizardScreen {
    LAYOUT,

    PRODUCT_SIZE,

    ADJUSTABLE,

    ANGLE,

    HOLD_SET,

    NAME,
}
