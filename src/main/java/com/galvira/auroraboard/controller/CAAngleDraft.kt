/*
 * Immutable value holding a single angle, usable wherever a CAItem is expected.
 */
package com.galvira.auroraboard.controller

internal data class CAAngleDraft(val angle: Int) : CAItem
