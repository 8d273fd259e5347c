package com.galvira.auroraboard.model

// Class representing a product_angles record.

class ProductAngle(val productId: Int,
                   val angle: Int) {
}
