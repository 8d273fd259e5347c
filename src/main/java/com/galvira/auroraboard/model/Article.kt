/*
 * A linked article paired with one image and its pixel size.
 */
package com.galvira.auroraboard.model

class Article(val link: String, val image: Image) {
    class Image(val url: String, val width: Int, val height: Int)
}
