package com.galvira.auroraboard.controller

import android.view.Menu

/** Menu item used to edit an ascent. */
private const val MENU_EDIT = Menu.FIRST
/** Menu item used to delete an ascent. */
private const val MENU_DELETE = Menu.FIRST + 1

/** View holder displays the header. */
private const val HOLDER_HEADER = 0
/** View holder displays a summary of a session. */
private const val HOLDER_SESSION_SUMMARY = 1
/** View holder displays an ascent. */
private const val HOLDER_ASCENT = 2
/** View holder displays the footer. */
private const val HOLDER_FOOTER = 3

/** Request code for editing an ascent. */
private const val REQUEST_EDIT_ASCENT = 1
/** Request code for delisting an ascent. */
private const val REQUEST_DELIST_ASCENT = 2
