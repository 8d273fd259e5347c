/*
 * Selects which ascents apply: none, regular, mirror or both.
 */
package com.galvira.auroraboard.model

enum class WhichAscents {
    NONE, REGULAR, MIRROR, BOTH
}
