/*
 * Holds the editable state of one boulder or route while it is being set: name, description, frame
 * count, pace, and a list of hold placements each tied to a frame and a role. Taps come in through
 * addPlacement, which snaps to the closest wall placement through AllServices and then either adds
 * a hold on the current frame or cycles an existing hold's role, removing the hold after the last
 * role. duplicateFrame and deleteFrame renumber placements around the current frame, whose setter
 * keeps it inside 0..framesCount-1. Two validation passes return readable error messages for holds
 * and for details, and getClimbDetails packs the result for saving.
 */
package com.galvira.auroraboard.viewmodel

import java.util.Locale
import android.util.Log
import com.galvira.auroraboard.R
import com.galvira.auroraboard.model.ClimbDetails
import com.galvira.auroraboard.model.ClimbPlacement
import com.galvira.auroraboard.model.ClimbPlacementMinimalData
import com.galvira.auroraboard.model.ClimbType
import com.galvira.auroraboard.model.CompressedClimbPlacement
import com.galvira.auroraboard.model.Hole
import com.galvira.auroraboard.model.Placement
import com.galvira.auroraboard.model.Wall
import com.galvira.auroraboard.model.compressClimbPlacements
import com.galvira.auroraboard.model.decompressFrames
import com.galvira.auroraboard.service.AllServices
import java.util.UUID

/**
 * These are the frame-count bounds for routes: validationErrorsOnHolds reports both, and
 * canDuplicateFrame stops growth at the maximum.
 */
const val magicMinNumberOfFramesInRoute = 5
const val magicMaxNumberOfFramesInRoute = 100
/**
 * These bound the number of start holds and of finish holds. addPlacement refuses a third start or
 * finish on non-route climbs, and validation reports fewer than one or more than two.
 */
const val magicStartFinishMin = 1
const val magicStartFinishMax = 2
/**
 * Returns true when every character is whitespace, so the empty string also counts as blank.
 */
fun isBlank(text: CharSequence): Boolean {
    return text.all { char ->
        char.isWhitespace()
    }
}
/**
 * Matches substrings case-insensitively against a fixed word list, lowercasing with the device's
 * default locale, so a longer word that contains a listed word is flagged too.
 */
fun isVulgar(text: String): Boolean {
    val bagOfVulgarWords = listOf("fuck", "cunt", "cocksucker", "shit")
    val lowercaseText = text.lowercase(Locale.getDefault())
    return bagOfVulgarWords.any { vulgarWord ->
        lowercaseText.contains(vulgarWord)
    }
}

class SetClimbViewModel (
    uuid: String?,
    val type: ClimbType,
    name: String,
    description: String,
    climbPlacements: MutableList<ClimbPlacement>,
    framesCount: Int,
    framesPace: Int,
    isDraft: Boolean,
    val setterId: Int,
    val wall: Wall,
    private val minHoldsPerFrame: Int?,
    private val maxHoldsPerFrame: Int?,
) {
    /**
     * Set to CREATE when no uuid was passed in and EDIT otherwise; it chooses the title and
     * cancel-dialog strings below.
     */
    val mode: SetClimbMode
    /**
     * Clamps into 0..framesCount-1: with framesCount 3, assigning 5 stores 2 and assigning -1
     * stores 0. previousFrame, nextFrame and deleteFrame all go through this setter.
     */
    var frame: Int = 0
        set(value) {
            val remappedFrame = if (framesCount - 1 < value) {
                framesCount - 1
            } else {
                value
            }
            field = if (value < 0) {
                0
            } else {
                remappedFrame
            }
        }
    /**
     * Only duplicateFrame and deleteFrame change this, and they renumber placements in step with
     * it.
     */
    var framesCount: Int
        private set
    /**
     * Assignments are ignored unless the climb is a Route. The initializer stores the constructor
     * value for any type, because it bypasses the setter.
     */
    var framesPace: Int = framesPace
        set(value) {
           if (type == ClimbType.Route) {
               field = value
           }
        }
    /**
     * Holds either the uuid being edited or, when creating, a random UUID with its dashes removed
     * (32 hex characters); every new ClimbPlacement is stamped with it.
     */
    private val uuid: String
    var name: String
    var description: String
    /**
     * addPlacement mutates this list in place, while the frame operations replace it with a
     * rebuilt list. Validation requires every frame value to lie in 0 until framesCount.
     */
    private var climbPlacements: MutableList<ClimbPlacement>
    private var isDraft: Boolean

    /**
     * These are string resource IDs picked by mode and type. In EDIT mode the cancel strings are
     * shared by boulders and routes, while the title still differs by type.
     */
    val title: Int get() = if (mode == SetClimbMode.EDIT) {
        if (type == ClimbType.Boulder) R.string.edit_boulder else R.string.edit_route
    } else {
        if (type == ClimbType.Boulder) R.string.set_boulder else R.string.set_route
    }
    val cancelQuestion: Int get() = if (mode == SetClimbMode.EDIT) {
        R.string.edit_climb_cancel_question
    } else {
        if (type == ClimbType.Boulder) R.string.set_boulder_cancel_question else R.string.set_route_cancel_question
    }
    val cancelConfirm: Int get() = if (mode == SetClimbMode.EDIT) {
        R.string.edit_climb_cancel_confirm
    } else {
        if (type == ClimbType.Boulder) R.string.set_boulder_cancel_confirm else R.string.set_route_cancel_confirm
    }
    val cancelDeny: Int get() = if (mode == SetClimbMode.EDIT) {
        R.string.edit_climb_cancel_deny
    } else {
        if (type == ClimbType.Boulder) R.string.set_boulder_cancel_deny else R.string.set_route_cancel_deny
    }
    val youCanEditYourDraft: Int get() = if (type == ClimbType.Boulder) R.string.you_can_edit_your_draft_boulders else R.string.you_can_edit_your_draft_routes

    init {
        mode = if (uuid == null) SetClimbMode.CREATE else SetClimbMode.EDIT
        this.uuid = uuid ?: UUID.randomUUID().toString().replace("-", "")
        this.name = name
        this.description = description
        this.climbPlacements = climbPlacements
        this.framesCount = framesCount
        this.isDraft = isDraft
    }

    fun getUUID(): String {
        return uuid
    }

    fun getIsDraft(): Boolean {
        return isDraft
    }

    fun setIsDraft(isDraft: Boolean) {
        Log.d("<AuroraBoard>", "<SetClimbViewModel><setIsDraft> BEGIN isDraft $isDraft")
        this.isDraft = isDraft
    }

    private fun previousFrame() {
        frame -= 1
    }

    private fun nextFrame() {
        frame += 1
    }

    /**
     * Allowed only below 100 frames and only when the current frame has at least one hold.
     */
    internal fun canDuplicateFrame(): Boolean {
        return framesCount < magicMaxNumberOfFramesInRoute && climbPlacements.filter { it.frame == frame }.size > 0
    }

    internal fun duplicateFrame() {
        if (!canDuplicateFrame()) {
            return
        }

        val newClimbPlacements = mutableListOf<ClimbPlacement>()

        for (climbPlacement in climbPlacements) {
            // Placements before and on the current frame keep their frame; those on it also get a
            // copy one frame later, and those after it move up by one. With frames 0, 1, 2 and
            // frame 1 current, the result is 0, 1, a copy at 2, and the old 2 at 3.
            if (climbPlacement.frame <= frame) {
                newClimbPlacements.add(climbPlacement)
            }

            val newFrame = climbPlacement.frame + 1
            if (climbPlacement.frame >= frame) {
                newClimbPlacements.add(ClimbPlacement(climbPlacement.climbUUID, climbPlacement.placementId, newFrame, climbPlacement.roleId))
            }
        }

        climbPlacements = newClimbPlacements
        // The count grows before nextFrame so that the setter's clamp allows the new frame number;
        // the view ends on the copy.
        framesCount += 1
        nextFrame()
    }

    /**
     * Keeps at least one frame.
     */
    internal fun canDeleteFrame(): Boolean {
        return framesCount > 1
    }

    internal fun deleteFrame() {
        if (!canDeleteFrame()) {
            return
        }

        val newClimbPlacements = mutableListOf<ClimbPlacement>()

        // Drops the current frame's placements and moves later ones down by one. With frames 0..3
        // and frame 2 deleted, the old frame 3 becomes 2.
        for (climbPlacement in climbPlacements) {
            if (climbPlacement.frame < frame) {
                newClimbPlacements.add(climbPlacement)
            }

            val newFrame = climbPlacement.frame - 1
            if (climbPlacement.frame > frame) {
                newClimbPlacements.add(ClimbPlacement(climbPlacement.climbUUID, climbPlacement.placementId, newFrame, climbPlacement.roleId))
            }
        }

        climbPlacements = newClimbPlacements
        framesCount -= 1

        // Steps back to the previous frame. Deleting frame 0 gives -1 here, which the setter
        // already turns into 0.
        frame -= 1
        if (frame < 0) {
            frame = 0
        }
    }

    /**
     * Builds display data for the holds on the current frame only, resolving each placement to its
     * hole and then to the LED for this wall's product size.
     */
    fun getClimbPlacementMinimalData(): List<ClimbPlacementMinimalData> {
        Log.d("<AuroraBoard>", "<setting><touch><StdSetClimbViewModel><getClimbPlacementMinimalData> BEGIN.")

        val minimalData = mutableListOf<ClimbPlacementMinimalData>()

        for (climbPlacement in climbPlacements) {
            Log.d("<AuroraBoard>", "<setting><touch><StdSetClimbViewModel><getClimbPlacementMinimalData> Iterating over a climb placement.")

            if (climbPlacement.frame != frame) {
                continue
            }

            val placement = AllServices.readPlacement(climbPlacement.placementId)
            // A failed placement, hole or LED lookup skips only that hold, and the loop continues
            // with the rest.
            if (placement == null) {
                Log.d(
                    "<AuroraBoard>",
                    "<setting><touch><StdSetClimbViewModel><getClimbPlacementMinimalData> END placement is null. Bailing out."
                )
                continue
            }
            val hole = getHoleForPlacement(placement)
            if (hole == null) {
                Log.d("<AuroraBoard>",
                    "<setting><touch><StdSetClimbViewModel><getClimbPlacementMinimalData> END hole is null. Bailing out.")
                continue
            }
            val led = AllServices.readLed(wall.productSizeId, hole.id)
            if (led == null) {
                Log.d(
                    "<AuroraBoard>",
                    "<setting><touch><StdSetClimbViewModel><getClimbPlacementMinimalData> END led is null. Bailing out."
                )
                continue
            }

            val climbPlacementMinimalData = ClimbPlacementMinimalData(hole.x, hole.y, led.position, climbPlacement.frame, climbPlacement.roleId)
            Log.d("<AuroraBoard>", "<setting><touch><StdSetClimbViewModel><getClimbPlacementMinimalData> Adding ClimbPlacementMinimalData(x = ${climbPlacementMinimalData.x}, y = ${climbPlacementMinimalData.y}, position = ${climbPlacementMinimalData.position}, frame = ${climbPlacementMinimalData.frame}, roleId = ${climbPlacementMinimalData.roleId}).")
            minimalData.add(climbPlacementMinimalData)
        }

        Log.d("<AuroraBoard>", "<setting><touch><StdSetClimbViewModel><getClimbPlacementMinimalData> END")
        return minimalData
    }

    /**
     * Takes the mirror group of the hole under the first placement in the list, and returns null
     * when there are no placements or a lookup fails.
     */
    private fun getMirrorGroup(): Int? {
        if (climbPlacements.size < 1) {
            return null
        }
        val climbPlacement = climbPlacements[0]
        val placement = AllServices.readPlacement(climbPlacement.placementId)
        if (placement == null) {
            return null
        }
        val hole = getHoleForPlacement(placement)
        if (hole == null) {
            return null
        }
        return hole.mirrorGroup
    }

    private fun getHoleForClimbPlacement(climbPlacement: ClimbPlacement): Hole? {
        val placement = AllServices.readPlacement(climbPlacement.placementId)
        if (placement == null) {
            return null
        }
        return getHoleForPlacement(placement)
    }

    private fun getHoleForPlacement(placement: Placement): Hole? {
        return AllServices.readHole(placement.holeId)
    }

    fun addPlacement(x: Float, y: Float): ClimbPlacementMinimalData? {
        Log.d("<AuroraBoard>", "<setting><touch><StdSetClimbViewModel><addPlacement> BEGIN x = $x, y = $y")

        val mirrorGroup = getMirrorGroup()
        Log.d("<AuroraBoard>", "<setting><touch><StdSetClimbViewModel><addPlacement> mirror group = $mirrorGroup")

        // The mirror group, possibly null, is passed along with the tap position to find the
        // nearest placement.
        val closestPlacement = AllServices.readClosestPlacement(wall, mirrorGroup, x, y)
        if (closestPlacement == null) {
            Log.d("<AuroraBoard>", "<setting><touch><StdSetClimbViewModel><addPlacement> END There is no closest placement. Bailing out.")
            return null
        }

        Log.d("<AuroraBoard>", "<setting><touch><StdSetClimbViewModel><addPlacement> There is a closest placement! closestPlacement.id = ${closestPlacement.id}")

        // Rotates the role list so the placement's default role comes first while the cyclic order
        // is kept: roles [A, B, C, D] with default C become [C, D, A, B].
        var placementRoles = AllServices.readPlacementRoles(wall.productId)
        val defaultPlacementRoleId = closestPlacement.defaultPlacementRoleId
        if (defaultPlacementRoleId != null) {
            val roleIndex = placementRoles.indexOfFirst { it.id == defaultPlacementRoleId }
            if (roleIndex >= 0) {
                placementRoles = (0..placementRoles.size - 1).map { idx -> placementRoles[(roleIndex + idx) % placementRoles.size] }
            }
        }

        val closestHole = getHoleForPlacement(closestPlacement)
        if (closestHole == null) {
            Log.d("<AuroraBoard>", "<setting><touch><StdSetClimbViewModel><addPlacement> END There is no hole for the closest placement. Bailing out.")
            return null
        }

        val closestLed = AllServices.readLed(wall.productSizeId, closestHole.id)
        if (closestLed == null) {
            Log.d("<AuroraBoard>", "<setting><touch><StdSetClimbViewModel><addPlacement> END closest led is null. Bailing out.")
            return null
        }

        // Look for an existing placement. If found, that placement's role will
        // cycle through all placement roles.  Otherwise, a placement will be
        // added to the climb, with the first acceptable placement role.
        for (i in climbPlacements.indices) {
            val climbPlacement = climbPlacements[i]

            val hole = getHoleForClimbPlacement(climbPlacement)
            if (hole == null) {
                Log.d("<AuroraBoard>", "<setting><touch><StdSetClimbViewModel><addPlacement> END There is no hole for the climb placement. Continue next iteration.")
                continue
            }

            // An existing hold matches by hole coordinates on the current frame, not by placement
            // id.
            if (hole.x != closestHole.x || hole.y != closestHole.y || climbPlacement.frame != frame) {
                continue
            }


            // We found an existing placement. Cycle this placement
            // to its next placement role, if any.

            var placementRoleIdx = placementRoles.indexOfFirst { it.id == climbPlacement.roleId }
            // A role missing from the list gives -1 here, so the search starts at index 0;
            // otherwise it starts just after the current role in the rotated order.
            placementRoleIdx = placementRoleIdx + 1
            for (idx in placementRoleIdx..placementRoles.size-1) {
                val placementRole = placementRoles[idx]

                // For non-route climbs, a start or finish role already used twice anywhere in the
                // climb is skipped.
                if (type != ClimbType.Route && (placementRole.name == "start" || placementRole.name == "finish")) {
                    if (countOfPlacementRole(placementRole.name) >= magicStartFinishMax) {
                        continue
                    }
                }

                val newClimbPlacement = ClimbPlacement(uuid, closestPlacement.id, frame, placementRole.id)
                Log.d("<AuroraBoard>", "<setting><touch><StdSetClimbViewModel><addPlacement> Updating ClimbPlacement(climbUUID = ${newClimbPlacement.climbUUID}, placementId = ${newClimbPlacement.placementId}, frame = ${newClimbPlacement.frame}, roleId = ${newClimbPlacement.roleId}).")

                // The old entry is removed and the new one appended, so the edited hold moves to
                // the end of the list and takes the closest placement's id.
                climbPlacements.removeAt(i)
                climbPlacements.add(newClimbPlacement)

                return ClimbPlacementMinimalData(closestHole.x, closestHole.y, closestLed.position, frame, placementRole.id)
            }

            // We've cycled through all placement roles, so we remove this
            // placement from the climb altogether.
            Log.d("<AuroraBoard>", "<setting><touch><StdSetClimbViewModel><addPlacement> removing climb placement.")
            // Null here means the hold was removed; the earlier bail-outs also return null.
            climbPlacements.removeAt(i)
            return null
        }


        // We didn't find an existing placement. Add a placement to the climb.

        val maxHoldsPerFrame = maxHoldsPerFrame
        // The per-frame maximum is checked only when adding; cycling an existing hold's role
        // leaves the count unchanged.
        if (maxHoldsPerFrame != null) {
            val count = climbPlacements.count { it.frame == frame }
            if (count >= maxHoldsPerFrame) {
                Log.d("<AuroraBoard>", "<setting><touch><StdSetClimbViewModel><addPlacement> Max number of placement already reached. Ignoring request to add another placement to this climb.")
                return null
            }
        }

        // Picks the first acceptable role in rotated order, normally the default. For non-route
        // climbs, a start or finish role already used twice is passed over.
        val placementRole = placementRoles.firstOrNull {
            Log.d("<AuroraBoard>", "<setting><touch><StdSetClimbViewModel><addPlacement> placement role candidate = ${it.name}")
            if (type != ClimbType.Route) {
                if (it.name == "start" || it.name == "finish") {
                    if (countOfPlacementRole(it.name) >= magicStartFinishMax) {
                        false
                    } else {
                        true
                    }
                } else {
                    true
                }
            } else {
                true
            }
        }

        // The result is null when every role is rejected or the role list is empty.
        if (placementRole == null) {
            return null
        }

        Log.d("<AuroraBoard>", "<setting><touch><StdSetClimbViewModel><addPlacement> placement role candidate = ${placementRole.name} is acceptable!")

        val newClimbPlacement = ClimbPlacement(uuid, closestPlacement.id, frame, placementRole.id)
        Log.d("<AuroraBoard>", "<setting><touch><StdSetClimbViewModel><addPlacement> Adding ClimbPlacement(climbUUID = ${newClimbPlacement.climbUUID}, placementId = ${newClimbPlacement.placementId}, frame = ${newClimbPlacement.frame}, roleId = ${newClimbPlacement.roleId}).")
        climbPlacements.add(newClimbPlacement)

        return ClimbPlacementMinimalData(closestHole.x, closestHole.y, closestLed.position, frame, placementRole.id)
    }

    /**
     * Counts holds with this role across all frames, not just the current one; holds whose role
     * cannot be read are not counted.
     */
    private fun countOfPlacementRole(name: String): Int {
        var count = 0
        for (climbPlacement in climbPlacements) {
            val placementRole = AllServices.readPlacementRole(climbPlacement.roleId)
            if (placementRole != null) {
                if (placementRole.name == name) {
                    count++
                }
            }
        }
        return count
    }

    /**
     * Returns readable messages, and an empty list means the holds are valid.
     */
    fun validationErrorsOnHolds(): List<String> {
        val messages = mutableListOf<String>()


        // 1. Number of frames:

        if (type == ClimbType.Boulder) {
            if (framesCount != 1) {
                messages.add("A boulder must have exactly 1 frame.")
            }
        } else if (type == ClimbType.Route) {
            if (framesCount < magicMinNumberOfFramesInRoute) {
                messages.add("A route must have at least $magicMinNumberOfFramesInRoute frames.")
            }

            if (framesCount > magicMaxNumberOfFramesInRoute) {
                messages.add("A route must have at most $magicMaxNumberOfFramesInRoute frames.")
            }
        }


        // 2. Min and max holds per frame:

        val holdsPerFrame = Array(framesCount) { 0 }
        // Indexes by frame directly, so a placement whose frame lies outside 0 until framesCount
        // throws here.
        for (climbPlacement in climbPlacements) {
            holdsPerFrame[climbPlacement.frame] += 1
        }

        val holdsPerRouteFrameStr = if (type == ClimbType.Route) " in each frame of the route" else ""

        // Each limit is reported once, however many frames break it.
        if (minHoldsPerFrame != null) {
            var add = false
            for (i in 0..framesCount-1) {
                if (holdsPerFrame[i] < minHoldsPerFrame) {
                    add = true
                    break
                }
            }
            if (add) {
                messages.add("There must be at least $minHoldsPerFrame ${if (minHoldsPerFrame == 1) "hold" else "holds"}$holdsPerRouteFrameStr.")
            }
        }

        if (maxHoldsPerFrame != null) {
            var add = false
            for (i in 0..framesCount-1) {
                if (holdsPerFrame[i] > maxHoldsPerFrame) {
                    add = true
                    break
                }
            }
            if (add) {
                messages.add("There must be at most $maxHoldsPerFrame ${if (maxHoldsPerFrame == 1) "hold" else "holds"}$holdsPerRouteFrameStr.")
            }
        }


        // 3. Min and max start and finish holds

        var startRoleId: Int? = null
        var finishRoleId: Int? = null

        // Start and finish role IDs are found by name among the wall product's roles. If a name
        // repeats, the last one wins, and a role that is absent skips its checks.
        for(role in AllServices.readPlacementRoles(wall.productId)) {
            if (role.name == "start") {
                startRoleId = role.id
            }
            if (role.name == "finish") {
                finishRoleId = role.id
            }
        }

        // The start and finish counts below are taken over these compressed entries, not over the
        // raw per-frame placements.
        val climbPlacementsCompressed = compressClimbPlacements(climbPlacements)

        val startPlacements = mutableListOf<CompressedClimbPlacement>()
        val finishPlacements = mutableListOf<CompressedClimbPlacement>()

        for (climbPlacement in climbPlacementsCompressed) {
            if (startRoleId != null && climbPlacement.roleId == startRoleId) {
                startPlacements.add(climbPlacement)
            }
            if (finishRoleId != null && climbPlacement.roleId == finishRoleId) {
                finishPlacements.add(climbPlacement)
            }
        }

        if (startRoleId != null) {
            if (startPlacements.size < magicStartFinishMin) {
                messages.add("There must be at least $magicStartFinishMin start ${if (magicStartFinishMin == 1) "hold" else "holds"}.")
            }
            if (startPlacements.size > magicStartFinishMax) {
                messages.add("There must be at most $magicStartFinishMax start ${if (magicStartFinishMax == 1) "hold" else "holds"}.")
            }
        }

        if (finishRoleId != null) {
            if (finishPlacements.size < magicStartFinishMin) {
                messages.add("There must be at least $magicStartFinishMin finish ${if (magicStartFinishMin == 1) "hold" else "holds"}.")
            }
            if (finishPlacements.size > magicStartFinishMax) {
                messages.add("There must be at most $magicStartFinishMax finish ${if (magicStartFinishMax == 1) "hold" else "holds"}.")
            }
        }


        // 4. Start and finish holds must be confined to the start
        // and finish frames, for that type of climb.

        if (type == ClimbType.Route) {
            for(startPlacement in startPlacements) {
                val frames = decompressFrames(startPlacement.frames)

                // Highest frame this start hold is on.
                val maxFrame = frames.fold<Int, Int?>(null) { maxFrame, frame ->
                    if (maxFrame == null || maxFrame < frame) {
                        frame
                    } else {
                        maxFrame
                    }
                }

                if (maxFrame == null) {
                    messages.add("A start hold is on no frames.")
                    break
                }

                // A start hold must cover frames 0 through its highest frame: frames 0, 1, 2 give
                // 3 = 2-0+1 and pass, while frames 1, 2 give 2 against 3 and fail. break keeps
                // each message to one.
                if (frames.size != (maxFrame - 0 + 1)) {
                    messages.add("Start holds must be on the first frame.")
                    break
                }
            }

            for(finishPlacement in finishPlacements) {
                val frames = decompressFrames(finishPlacement.frames)

                // Lowest frame this finish hold is on.
                val minFrame = frames.fold<Int, Int?>(null) { minFrame, frame ->
                    if (minFrame == null || minFrame > frame) {
                        frame
                    } else {
                        minFrame
                    }
                }

                if (minFrame == null) {
                    messages.add("A finish hold is on no frames.")
                    break
                }

                // A finish hold must run from its lowest frame to the last frame: with 5 frames,
                // frames 3, 4 give 2 = 5-3 and pass, while frame 3 alone gives 1 and fails.
                if (frames.size != (framesCount - minFrame)) {
                    messages.add("Finish holds must be on the last frame.")
                    break
                }
            }
        }

        return messages
    }

    fun validationErrorsOnDetails(): List<String> {
        val messages = mutableListOf<String>()

        // Name rules are checked in order, and only the first failure is reported. The limits
        // count UTF-8 bytes, so 40 three-byte characters (120 bytes) exceed the 100-byte name
        // limit.
        if (isBlank(name)) {
            messages.add("The name cannot be blank.")
        } else if (isVulgar(name)) {
            messages.add("The name \"$name\" is not allowed.")
        } else if (name.toByteArray(Charsets.UTF_8).size > 100) {
            messages.add("The name is too long.")
        } else if (AllServices.climbExistsWithName(name, uuid)) {
            messages.add("The name \"$name\" is already in use.")
        }

        // The description may be blank; only its 255-byte UTF-8 length and then vulgarity are
        // checked.
        if (description.toByteArray(Charsets.UTF_8).size > 255) {
            messages.add("The description is too long.")
        } else if (isVulgar(description)) {
            messages.add("The description is not allowed.")
        }

        return messages
    }

    /**
     * Taking no parameters, this member does not shadow the one-argument top-level isBlank, so the
     * calls inside reach that function. It is true only when name and description are whitespace
     * and there are no holds.
     */
    fun isBlank(): Boolean {
        return isBlank(name) && isBlank(description) && climbPlacements.size < 1
    }

    /**
     * Readiness depends only on a non-blank name and the hold rules; vulgarity, length and
     * duplicate-name checks are left to validationErrorsOnDetails.
     */
    fun isReadyToSave(): Boolean {
        return !isBlank(name) && validationErrorsOnHolds().size < 1
    }

    /**
     * Copies placements into a new LinkedHashSet in list order, so later edits to this model's
     * list do not change the returned set, and entries that are equal appear once.
     */
    fun getClimbDetails(): ClimbDetails {
        val copyOfClimbPlacements = LinkedHashSet<ClimbPlacement>()
        for (climbPlacement in climbPlacements) {
            copyOfClimbPlacements.add(climbPlacement)
        }
        return ClimbDetails(uuid, wall.layoutId, setterId, name, description, copyOfClimbPlacements, framesCount, framesPace, isDraft)
    }
}
