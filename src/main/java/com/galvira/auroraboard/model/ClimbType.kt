/*
 * Boulder or Route, each carrying its display string as rawValue.
 */
package com.galvira.auroraboard.model

enum class ClimbType(val rawValue: String) {
    Boulder("Boulder"),
    Route("Route")
}
