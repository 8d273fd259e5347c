package com.galvira.auroraboard.local

import java.io.Serializable

class WallMatchBits(
	val layoutId: Int,
	val productSizeId: Int):Serializable {

	/**
	 * Two instances match when both layoutId and productSizeId are equal.
	 */
	fun equals(other: WallMatchBits): Boolean {
		return (this.layoutId == other.layoutId && this.productSizeId == other.productSizeId)
	}

	override fun toString(): String {
		return "{layoutId: $layoutId, productSizeId: $productSizeId}"
	}
}
