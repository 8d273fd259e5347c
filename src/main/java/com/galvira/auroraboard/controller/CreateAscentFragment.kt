package com.galvira.auroraboard.controller

import android.view.Menu

import java.text.SimpleDateFormat

private val dateFormatter = SimpleDateFormat("yyyy-MM-dd")

private val timeFormatter = SimpleDateFormat("h:mm a")

/**
 * Request codes tell apart which dialog's result reaches onActivityResult, so they must stay
 * distinct.
 */
private const val REQUEST_DATE = 1
private const val REQUEST_TIME = 2

private const val REQUEST_ANGLE = 3
private const val REQUEST_ATTEMPT = 4
private const val REQUEST_DIFFICULTY = 5

private const val MENU_SAVE = Menu.FIRST
