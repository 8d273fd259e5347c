/*
 * Stores a PhotoAlbum for shared access; the photoAlbum getter throws if setPhotoAlbum has not
 * been called first.
 */
package com.galvira.auroraboard.service

import com.galvira.auroraboard.local.PhotoAlbum

object ClimbDrawingServices {
    private lateinit var _photoAlbum: PhotoAlbum

    fun setPhotoAlbum(photoAlbum: PhotoAlbum) {
        _photoAlbum = photoAlbum
    }

    val photoAlbum: PhotoAlbum get() = _photoAlbum
}
