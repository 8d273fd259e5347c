/*
 * Reads the hold placements of one climb that are lit in a given frame, joined with their hole
 * coordinates and LED positions for one product size. One of two joins is chosen by isMirror. Each
 * row's frames string is decoded by decompressFrames, and the row is kept only if the decoded
 * result contains the requested frame.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase
import com.galvira.auroraboard.model.ClimbPlacementMinimalData
import com.galvira.auroraboard.model.decompressFrames

fun sqliteReadClimbPlacementMinimalData(sqliteDatabase: SQLiteDatabase, climbUUID: String, productSizeId: Int, isMirror: Boolean, frame: Int ): List<ClimbPlacementMinimalData> {
    // The mirrored query goes through holes.mirrored_hole_id, so x, y and the LED position come
    // from the mirror hole rather than the placement's own hole.
    val statementMirror = "SELECT mirrored_holes.x, mirrored_holes.y, climbs_placements.frames, leds.position, placement_roles.id, placement_roles.name, placement_roles.full_name, placement_roles.led_color, placement_roles.screen_color FROM climbs_placements, placement_roles, placements, holes, holes AS mirrored_holes, leds WHERE climbs_placements.climb_uuid = ? AND climbs_placements.role_id = placement_roles.id AND climbs_placements.placement_id = placements.id AND placements.hole_id = holes.id AND holes.mirrored_hole_id = mirrored_holes.id AND mirrored_holes.id = leds.hole_id AND leds.product_size_id = ?"
    val statement = "SELECT holes.x, holes.y, climbs_placements.frames, leds.position, placement_roles.id, placement_roles.name, placement_roles.full_name, placement_roles.led_color, placement_roles.screen_color FROM climbs_placements, placement_roles, placements, holes, leds WHERE climbs_placements.climb_uuid = ? AND climbs_placements.role_id = placement_roles.id AND climbs_placements.placement_id = placements.id AND placements.hole_id = holes.id AND holes.id = leds.hole_id AND leds.product_size_id = ?"

    // productSizeId is bound as text, and rows only match LEDs of that size, so a hole with no LED
    // for this size yields no row.
    val arguments = arrayOf(climbUUID, productSizeId.toString())
    val cursor = sqliteDatabase.rawQuery(if (isMirror) statementMirror else statement, arguments)

    val climbPlacementMinimalDataList = mutableListOf<ClimbPlacementMinimalData>()

    if (cursor.moveToFirst()) {
        do {
            val frames = cursor.getString(2)
            val ledPositions = decompressFrames(frames)
            // Rows whose decoded frames lack the requested frame are skipped, so a frame no
            // placement uses gives an empty list.
            if (ledPositions.contains(frame)) {
                val climbPlacementMinimalData = ClimbPlacementMinimalData(
                    x = cursor.getInt(0),
                    y = cursor.getInt(1),
                    position = cursor.getInt(3),
                    frame = frame,
                    roleId = cursor.getInt(4)
                )

                climbPlacementMinimalDataList.add(climbPlacementMinimalData)
            }
        } while (cursor.moveToNext())
    }

    cursor.close()

    return climbPlacementMinimalDataList
}
