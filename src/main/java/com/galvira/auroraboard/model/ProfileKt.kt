/*
 * Turns JSON objects into profile model objects and crops and scales avatar bitmaps.
 * profileFromJSONData is the entry point; it passes nested objects and arrays to the logbook,
 * circuit, social, gym and wall parsers, and converts follow state strings.
 * profileValidationErrorsFromJSONData maps error strings, per field, to enum values. The JvmName
 * annotation makes Java callers see these top-level functions as static members of ProfileKt.
 */
@file:JvmName("ProfileKt")

package com.galvira.auroraboard.model

import android.graphics.Bitmap
import org.json.JSONObject

/**
 * Returns null only when id or username is missing; every other key is optional, though a present
 * value of the wrong type makes the org.json getters throw JSONException.
 */
fun profileFromJSONData(data: JSONObject): Profile? {
    if (!(data.has("id") && data.has("username"))) {
        return null
    }

    var logbook: ProfileLogbook? = null
    // If logbook exists but has no count, logbook ends up null, just as if the key were absent.
    if (data.has("logbook")) {
        logbook = profileLogbookFromJSONData(data.getJSONObject("logbook"))
    }

    var circuits: MutableList<ProfileCircuit>? = null
    // A present array always yields a list, possibly empty, while an absent key leaves circuits
    // null. Entries that fail to parse are dropped silently.
    if (data.has("circuits")) {
        circuits = mutableListOf<ProfileCircuit>()
        val a = data.getJSONArray("circuits")
        // For an empty array, 0..-1 is an empty range, so the loop body never runs.
        for (i in 0..a.length()-1) {
            val cObject = a.getJSONObject(i)
            val c = profileCircuitFromJSONData(cObject)
            if (c != null) {
                circuits.add(c)
            }
        }
    }

    var gym: Gym? = null
    if (data.has("gym")) {
        gym = gymFromJSONData(data.getJSONObject("gym"))
    }

    var walls: MutableList<Wall>? = null
    // Walls follow the same rule as circuits: null when the key is absent, and entries that
    // wallFromJSONData rejects are skipped.
    if (data.has("walls")) {
        walls = mutableListOf<Wall>()
        val a = data.getJSONArray("walls")
        for (i in 0..a.length()-1) {
            val wObject = a.getJSONObject(i)
            val w = wallFromJSONData(wObject)
            if (w != null) {
                walls.add(w)
            }
        }
    }

    var social: ProfileSocial? = null
    if (data.has("social")) {
        social = profileSocialFromJSONData(data.getJSONObject("social"))
    }

    var followeeState = Follow.State.NONE
    // Both follow states stay NONE when their key is absent, and otherwise come from
    // followStateFromString.
    if (data.has("followee_state")) {
        val state = data.getString("followee_state")
        followeeState = followStateFromString(state)
    }

    var followerState = Follow.State.NONE
    if (data.has("follower_state")) {
        val state = data.getString("follower_state")
        followerState = followStateFromString(state)
    }

    val id = data.getInt("id")
    val username = data.getString("username")
    // isNull is true for both a missing key and a JSON null, so each of these fields becomes null
    // in either case.
    val name = if (data.isNull("name")) null else data.getString("name")
    val emailAddress = if (data.isNull("email_address")) null else data.getString("email_address")
    val avatar = if (data.isNull("avatar_image")) null else data.getString("avatar_image")
    val isPublic = if (data.isNull("is_public")) null else data.getBoolean("is_public")
    // Unlike isPublic, isVerified falls back to false, never to null.
    val isVerified = if (data.isNull("is_verified")) false else data.getBoolean("is_verified")
    val createdAt = if (data.isNull("created_at")) null else data.getString("created_at")

    return Profile(id, username, name, emailAddress,
                   avatar, isPublic, isVerified, createdAt, logbook, circuits, gym, walls,
                   social, followeeState, followerState)
}

/**
 * Each count falls back to 0 when missing or null, so this never returns null.
 */
fun profileSocialFromJSONData(data: JSONObject): ProfileSocial {
    val fa = if (data.isNull("followees_accepted")) 0 else data.getInt("followees_accepted")
    val fra = if (data.isNull("followers_accepted")) 0 else data.getInt("followers_accepted")
    val frp = if (data.isNull("followers_pending")) 0 else data.getInt("followers_pending")
    return ProfileSocial(fa, fra, frp)
}

fun profileLogbookFromJSONData(data: JSONObject): ProfileLogbook? {
    if (data.has("count")) {
        return ProfileLogbook(data.getInt("count"))
    }
    return null
}

fun profileCircuitFromJSONData(data: JSONObject): ProfileCircuit? {
    // All nine keys are required; a single missing key returns null, and profileFromJSONData then
    // drops that circuit.
    if (data.has("uuid") && data.has("name") && data.has("description") && data.has("color") && data.has("count") && data.has("is_public") && data.has("is_listed") && data.has("user_id") && data.has("created_at")) {
        var color = data.getString("color")
        // Only the exact string "000000" is rewritten to "808080"; any other value, including
        // "#000000", passes through unchanged.
        if (color.equals("000000")) {
            color = "808080"
        }
        return ProfileCircuit(data.getString("uuid"),
                              data.getString("name"),
                              data.getString("description"),
                              color,
                              data.getInt("count"),
                              data.getBoolean("is_public"),
                              data.getBoolean("is_listed"),
                              data.getInt("user_id"),
                              data.getString("created_at"))
    } else {
        return null
    }
}

// Create a square image from an image and return a resized copy of the cropped image.

internal fun resizeAvatar(image: Bitmap, width: Int, height: Int): Bitmap {
    var cropped: Bitmap
    // Crops a centered square whose side is the shorter dimension. For 400x300 the x offset is
    // 200-150=50, giving a 300x300 crop; for 300x500 the y offset is 250-150=100.
    if (image.width >= image.height) {
        cropped = Bitmap.createBitmap(image, image.width/2-image.height/2, 0, image.height, image.height)
    } else {
        cropped = Bitmap.createBitmap(image, 0, image.height/2-image.width/2, image.width, image.width)
    }
    // The square is scaled with filtering to exactly width x height, so unequal arguments give a
    // non-square result.
    return Bitmap.createScaledBitmap(cropped, width, height, true)
}

// Return the profile validation errors struct for a JSON object.

fun profileValidationErrorsFromJSONData(data: JSONObject): ProfileValidationErrors {
    // Only "too long" is recognized for name; each string adds one entry, so order and duplicates
    // are kept.
    val nameVErrs = mutableListOf<ProfileNameValidationError>()
    if (data.has("name")) {
        val a = data.getJSONArray("name")
        for (i in 0..a.length()-1) {
            val vErr = when (a.getString(i)) {
                "too long" -> ProfileNameValidationError.TOO_LONG
                else       -> ProfileNameValidationError.UNKNOWN
            }
            nameVErrs.add(vErr)
        }
    }
    val emailAddressVErrs = mutableListOf<ProfileEmailAddressValidationError>()
    if (data.has("email_address")) {
        val a = data.getJSONArray("email_address")
        for (i in 0..a.length()-1) {
            val vErr = when (a.getString(i)) {
                "required"  -> ProfileEmailAddressValidationError.REQUIRED
                "too long"  -> ProfileEmailAddressValidationError.TOO_LONG
                "invalid"   -> ProfileEmailAddressValidationError.INVALID
                else        -> ProfileEmailAddressValidationError.UNKNOWN
            }
            emailAddressVErrs.add(vErr)
        }
    }
    val avatarVErrs = mutableListOf<ProfileAvatarValidationError>()
    if (data.has("avatar")) {
        val a = data.getJSONArray("avatar")
        for (i in 0..a.length()-1) {
            val vErr = when (a.getString(i)) {
                "too large" -> ProfileAvatarValidationError.TOO_LARGE
                "invalid"   -> ProfileAvatarValidationError.INVALID
                else        -> ProfileAvatarValidationError.UNKNOWN
            }
            avatarVErrs.add(vErr)
        }
    }
    // A field whose key is absent gets an empty list, never null.
    return ProfileValidationErrors(nameVErrs, emailAddressVErrs, avatarVErrs)
}
