package com.galvira.auroraboard.controller

import com.galvira.auroraboard.model.Wall

/**
 * One row of the walls list: the wall, how many climbs it shows and its layout's name.
 */
class WallSummary(val wall: Wall, val count: Int, val layoutName: String?) {
    val uuid: String get() = wall.uuid
    val name: String get() = wall.name
}
