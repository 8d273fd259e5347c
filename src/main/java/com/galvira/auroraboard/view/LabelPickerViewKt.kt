@file:JvmName("LabelPickerViewKt")

package com.galvira.auroraboard.view

// Options menu item ids
private val MENU_EDIT: Int = 1
/**
 * Must differ from MENU_EDIT so the two items stay distinguishable.
 */
private val MENU_DELETE: Int = 2
