package com.galvira.auroraboard.view

/**
 * Internal, so the climb view and its drawing helpers (ClimbView.kt, ClimbViewKt.kt) can create and read it.
 */
internal class Circle(
	val x: Float,
	val y: Float,
	val radius: Float,
	val strokeWidth: Float,
	val roleName: String,
	val color: Int,
	val labelText: String?,
)
