/*
 * Callback that a host implements to learn that wall creation has finished.
 */
package com.galvira.auroraboard.controller

interface WallWizardHost {
    fun createWallCompleted()
}
