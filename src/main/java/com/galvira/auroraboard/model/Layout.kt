/*
 * A product layout with mirroring and listing flags; hasPassword is true whenever password is
 * non-null.
 */
package com.galvira.auroraboard.model

class Layout(val id: Int, val productId: Int, val name: String,
             val instagramCaption: String, val isMirrored: Boolean,
             val isListed: Boolean, val password: String?, val createdAt: String) {
    val hasPassword: Boolean
        get() = password != null
}
