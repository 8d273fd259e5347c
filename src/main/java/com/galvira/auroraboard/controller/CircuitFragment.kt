package com.galvira.auroraboard.controller

const val MENU_SHARE = 1
const val MENU_EDIT = 2
const val MENU_REORDER = 3
const val MENU_DELETE = 4
const val MENU_SAVE = 5

const val HOLDER_HEADER = 0
const val HOLDER_CLIMB = 1

/**
 * Request codes reuse the numbers of the MENU_ constants, so use context to tell them apart.
 */
const val REQUEST_EDIT_CIRCUIT = 1
const val REQUEST_DELIST_CIRCUIT = 2
