/*
 * Holds only file-private integer codes: three HOLDER_ values starting at 0 and three MENU_ values
 * starting at 1.
 */
package com.galvira.auroraboard.controller

private const val HOLDER_SUMMARY = 0
private const val HOLDER_SECTION = 1
private const val HOLDER_CLIMB = 2

private const val MENU_ANGLE = 1
private const val MENU_KNOBS = 2
private const val MENU_REFRESH = 3
