/*
 * A hold's id with the ids of its hold set and shape.
 */
package com.galvira.auroraboard.model

class Hold(val id: Int, val holdSetId: Int, val shapeId: Int)
