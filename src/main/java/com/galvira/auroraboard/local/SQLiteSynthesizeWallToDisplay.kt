/*
 * Builds candidate walls for a climb from the product sizes of its layout and keeps those that can
 * show it. sqliteSynthesizeWallsToDisplay reads the layout and walks its product sizes in position
 * order. For each size it derives the hold set IDs and an HSM mask, picks an angle, and keeps the
 * wall if it passes sqliteCanWallDisplayClimb. sqliteSynthesizeWallToDisplay returns the first
 * wall from that list, or null. The walls exist only in memory with fresh UUIDs and are not saved
 * here.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase
import android.util.Log
import com.galvira.auroraboard.model.Climb
import com.galvira.auroraboard.model.Wall
import java.util.UUID

/**
 * Returns true only when three checks pass: the layouts match, the wall's HSM bitmask covers every
 * bit of the climb's, and the product size's edges strictly enclose the climb's edges.
 */
fun sqliteCanWallDisplayClimb(sqliteDatabase: SQLiteDatabase, wall: Wall, climb: Climb): Boolean {

    if (wall.layoutId != climb.layoutId) {

        Log.d ("<AuroraBoard>", "<determineWall><sqliteCanWallDisplayClimb> END The layout is not correct. Return false.")

        return false

    }

    // Example: a climb hsm of 5 (binary 101) with a wall hsm of 7 gives 5 and passes; a wall hsm
    // of 3 gives 1 and fails because bit 4 is missing.
    if ((wall.hsm and climb.hsm) != climb.hsm) {

        Log.d ("<AuroraBoard>", "<determineWall><sqliteCanWallDisplayClimb> END The wall's hold set HSM is not enough. Return false.")

        return false

    }

    val productSize = sqliteReadProductSize(sqliteDatabase, wall.productSizeId)

    if (productSize == null) {

        Log.d ("<AuroraBoard>", "<determineWall><sqliteCanWallDisplayClimb> END Product size not found. Return false.")

        return false

    } else {

        // The comparisons are strict, so a climb whose edge equals the product size's edge is
        // rejected.
        if (productSize.edgeLeft < climb.edgeLeft &&
            productSize.edgeRight > climb.edgeRight &&
            productSize.edgeBottom < climb.edgeBottom &&
            productSize.edgeTop > climb.edgeTop) {

            Log.d ("<AuroraBoard>", "<determineWall><sqliteCanWallDisplayClimb> END All looks ok for the wall to display the climb. Return true.")

            return true

        } else {

            Log.d("<AuroraBoard>", "<determineWall><sqliteCanWallDisplayClimb> END This product size is not large enough. Return false.")

            return false

        }

    }

}

fun sqliteSynthesizeWallsToDisplay(sqliteDatabase: SQLiteDatabase, climb: Climb, userID: Int): List<Wall> {

    Log.d ("<AuroraBoard>", "<determineWall><sqliteSynthesizeWallsToDisplay> BEGIN")

    val layout = sqliteReadLayout(sqliteDatabase, climb.layoutId)

    if (layout == null) {

        Log.d ("<AuroraBoard>", "<determineWall><sqliteSynthesizesWallToDisplay> END Could not read layout. Return empty list.")

        return emptyList()

    }

    val productSizes = sqliteReadProductSizes(sqliteDatabase, layout.productId)

    // Sorting by position makes the returned list, and therefore the wall picked by
    // sqliteSynthesizeWallToDisplay, follow product size order.
    val productSizesOrdered = productSizes.sortedWith(compareBy { it.position })

    val walls: MutableList<Wall> = mutableListOf()

    for (productSize in productSizesOrdered) {

        val productSizeLayoutHoldSets = sqliteReadProductSizeLayoutHoldSets(sqliteDatabase, productSize.id, climb.layoutId)

        val holdSetIds = productSizeLayoutHoldSets.map { it.setId }.toSet()

        val hsm = sqliteReadHSM(sqliteDatabase, holdSetIds)

        val angles = sqliteReadAngles(sqliteDatabase, layout.productId)

        // A product with no angles yields no walls at all, because every size is skipped.
        if (angles.size < 1) {

            continue

        }

        // Example: the four angles [20, 30, 45, 50], which lack 40, give index 2 and angle 45;
        // with [30, 40, 50] the angle stays 40. The clamps keep the index between 0 and size minus
        // one.
        var index = angles.size / 2

        if (index > (angles.size - 1)) {

            index = angles.size - 1

        }

        if (index < 0) {

            index = 0

        }

        // Prefer 40 degrees, otherwise fall back to the middle angle of the product
        var angle = 40

        if (!angles.contains(angle)) {

            angle = angles[index]

        }

        val wallUUID = UUID.randomUUID().toString().replace("-", "")

        // createdAt and the two fields after it are null, and isAdjustable is true.
        val wall = Wall(wallUUID, userID, productSize.name, layout.productId, true, angle, climb.layoutId, productSize.id, hsm, null, null, null, holdSetIds)

        if (sqliteCanWallDisplayClimb(sqliteDatabase, wall, climb)) {

            walls.add(wall)

        }

    }

    Log.d ("<AuroraBoard>", "<determineWall><sqliteSynthesizesWallToDisplay> END Return ${walls.size} walls.")

    return walls

}

/**
 * Returns the first wall in position order that passes sqliteCanWallDisplayClimb, or null when no
 * product size fits the climb.
 */
fun sqliteSynthesizeWallToDisplay(sqliteDatabase: SQLiteDatabase, climb: Climb, userID: Int): Wall? {

    Log.d ("<AuroraBoard>", "<determineWall><sqliteSynthesizeWallToDisplay> BEGIN")

    sqliteSynthesizeWallsToDisplay(sqliteDatabase, climb, userID).forEach {

        if (sqliteCanWallDisplayClimb(sqliteDatabase, it, climb)) {

            Log.d ("<AuroraBoard>", "<determineWall><sqliteSynthesizeWallToDisplay> END Return wall.")

            return it

        }

    }

    Log.d ("<AuroraBoard>", "<determineWall><sqliteSynthesizeWallToDisplay> END Return null.")

    return null

}
