/*
 * A hold set's id and name, plus its hsm value.
 */
package com.galvira.auroraboard.model

class HoldSet(val id: Int, val name: String, val hsm: Int)
