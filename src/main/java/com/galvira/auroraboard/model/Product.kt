package com.galvira.auroraboard.model

// Class representing a Product record.

class Product(val id: Int,
              val name: String,
              val isListed: Boolean,
              val minCountInFrame: Int?,
              val maxCountInFrame: Int?) {
}
