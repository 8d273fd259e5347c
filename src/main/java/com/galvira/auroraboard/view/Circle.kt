package com.galvira.auroraboard.view

/**
 * Private to this file, so only code in Circle.kt can create or read it.
 */
private class Circle(
	val x: Float,
	val y: Float,
	val radius: Float,
	val strokeWidth: Float,
	val roleName: String,
	val color: Int,
	val labelText: String?,
)
