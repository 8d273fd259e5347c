package com.galvira.auroraboard.controller

import com.galvira.auroraboard.local.LEDWall
import com.galvira.auroraboard.model.Kit

/**
 * Item displayed in the LED wall connection select view.
 * @param uuid ID of the item.
 * @param ledWall Reference to LED wall discovered via bluetooth.
 * @param kit Kit data for the wall, if any.
 */
internal class LEDConnectItem(val uuid: String, val ledWall: LEDWall, val kit: Kit?) {
    /* Returns the kit name, falling back to the wall's display name. */
    val name: String get() = kit?.name ?: ledWall.displayName
}
