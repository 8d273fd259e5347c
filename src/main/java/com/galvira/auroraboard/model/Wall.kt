/*
 * Defines a Serializable wall with product, layout, size, angle and hold set ids, and renders it
 * as labelled text. getTechDescription resolves those ids to names through AllServices and
 * compares the stored angle with one read by the wall's uuid.
 */
package com.galvira.auroraboard.model

import com.galvira.auroraboard.service.AllServices

class Wall(
    val uuid: String,
    val userId: Int,
    val name: String,
    val productId: Int,
    val isAdjustable: Boolean,
    val angle: Int,
    val layoutId: Int,
    val productSizeId: Int,
    val hsm: Int,
    val serialNumber: String?,
    val createdAt: String?,
    val rejectionReasonCode: Int?,
    val holdSetIds: Set<Int>,
): ProfileItem, java.io.Serializable {
    /**
     * Collects label and value pairs in display order, then joins them as one "Label: value" line
     * each, separated by newlines.
     */
    fun getTechDescription(): String {
        val labels = mutableListOf<Pair<String, String>>()
        labels.add(Pair("Name", this.name))
        // The !! on each lookup throws NullPointerException when the product, product size or
        // layout is not found.
        val product = AllServices.readProduct(this.productId)!!
        labels.add(Pair("Product", "${product.name} {id: ${this.productId}}"))
        val productSize = AllServices.readProductSize(this.productSizeId)!!
        labels.add(Pair("ProductSize", "${productSize.name} {id: ${productSize.id}}"))
        val isAdjustableText = if (this.isAdjustable) "adjustable" else "non-adjustable"
        val localAngle = AllServices.readLocalAngle(this.uuid)
        // A null angle from readLocalAngle falls back to the stored angle. For example, stored 40
        // with a read value of 35 gives "Angle: 40° currently set to 35° (adjustable)".
        val currentAngle = if (localAngle == null) this.angle else localAngle
        labels.add(Pair("Angle", "${this.angle}° currently set to ${currentAngle}° ($isAdjustableText)"))
        val layout = AllServices.readLayout(this.layoutId)!!
        labels.add(Pair("Layout", "${layout.name} {id: ${this.layoutId}}"))
        val holdSets = AllServices.readHoldSets(this.holdSetIds)
        labels.add(Pair("holds", "${holdSets.map({ it.name }).joinToString(", ")} {hsm: ${this.hsm}}"))
        return labels.map { "${it.first}: ${it.second}" }.joinToString("\n")
    }
}
