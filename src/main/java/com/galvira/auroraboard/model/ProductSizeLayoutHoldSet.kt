package com.galvira.auroraboard.model

// Class representing a product_sizes_layouts_holdsets record.

class ProductSizeLayoutHoldSet(val id: Int,
                               val productSizeId: Int,
                               val layoutId: Int,
                               val setId: Int,
                               val imageFilename: String,
                               val isListed: Boolean) {
}
