/*
 * Wraps a Bitmap and computes resizedImage with resizeAvatar once, on first read.
 */
package com.galvira.auroraboard.model

import android.graphics.Bitmap

class AvatarUpload(val image: Bitmap) : AvatarAction {

    val resizedImage: Bitmap by lazy {
        resizeAvatar(image, 360, 360)
    }

}
