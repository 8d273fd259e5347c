package com.galvira.auroraboard.model

// Class representing a product_sizes record.

class ProductSize(val id: Int,
                  val productId: Int,
                  val edgeLeft: Int,
                  val edgeRight: Int,
                  val edgeBottom: Int,
                  val edgeTop: Int,
                  val name: String,
                  val description: String,
                  val imageFilename: String,
                  val position: Int,
                  val isListed: Boolean) {
}
