/*
 * Pairs a layout id with a product size id as a Serializable value whose equality compares both
 * fields.
 */
package com.galvira.auroraboard.local

import java.io.Serializable

class WallMatchBits(
	val layoutId: Int,
	val productSizeId: Int):Serializable {

	override fun equals(other: Any?): Boolean {
		return (other is WallMatchBits && this.layoutId == other.layoutId && this.productSizeId == other.productSizeId)
	}

	override fun hashCode(): Int {
		// Consistent with equals. For example, layoutId 2 and productSizeId 5 hash to 31*2+5 = 67.
		return 31 * layoutId + productSizeId
	}

	override fun toString(): String {
		return "{layoutId: $layoutId, productSizeId: $productSizeId}"
	}
}
