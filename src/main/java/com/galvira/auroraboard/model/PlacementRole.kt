package com.galvira.auroraboard.model

// Class representating a PlacementRole record.

class PlacementRole(val id: Int,
                    val productId: Int,
                    val position: Int,
                    val name: String,
                    val fullName: String,
                    val ledColor: String,
                    val screenColor: String) {
}
