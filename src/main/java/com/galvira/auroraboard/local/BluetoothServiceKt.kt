@file:JvmName("BluetoothServiceKt")

package com.galvira.auroraboard.local

import android.util.Log
import com.galvira.auroraboard.model.ClimbPlacementMinimalData
import com.galvira.auroraboard.model.PlacementRole
import java.util.UUID

/* True maximum message body length for Aurora Board UART communication. */
private val messageBodyMaxLength = 255

/** IDs used for Bluetooth communications. */
internal val auroraBoardServiceUUID: UUID = UUID.fromString("4488B571-7806-4DF6-BCFF-A2897E4953FF")
/**
 * Total power budget, in watts, that computeV2Scale keeps the estimated draw within.
 */
private const val auroraBoardMaxWatts = 18.0
private const val auroraBoardMaxWattsPerLED = 0.1
internal val UARTServiceUUID: UUID = UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E")
internal val RXCharacteristicUUID: UUID = UUID.fromString("6E400002-B5A3-F393-E0A9-E50E24DCCA9E")
internal var bluetoothChunkSize = 20

/** Compute the checksum for the given [bytes]. */
private fun checksum(bytes: List<Int>) =
    bytes.fold(0) { acc, x -> (acc + x) and 0xFF }.inv() and 0xFF

/** Wrap the given [bytes] with UART framing. */
private fun wrapBytes(bytes: List<Int>): List<Int> {
    // The length is sent as a single byte, so bodies over 255 cannot be framed; the caller then
    // gets an empty list for that command.
    if (bytes.size > messageBodyMaxLength) {
        Log.d("<AuroraBoard>",
            "<bluetooth><wrapBytes> END The argument elements was too long with size ${bytes.size}. Max is $messageBodyMaxLength. Returning empty list.")
        return listOf()
    }
    // Frame layout is SOH, body length, checksum, STX, body, ETX. The checksum is the bitwise NOT
    // of the body sum mod 256: body [0x50, 0x10] sums to 0x60, giving 0x9F.
    return listOf(
        1,  // SOH = \x01 (start of header)
        bytes.size,
        checksum(bytes),
        2,  // STX = \x02 (start of text)
        *bytes.toTypedArray(),
        3,  // ETX = \x03 (end of text)
    )
}

/** Scale an integer [color] by the given [multiplier]. */
private fun scaledColor(color: Int, multiplier: Double): Int = (multiplier * color).toInt() / 64

/**
 * Compute a power scaling for Aurora Boards using V2 coding patterns.
 * Returns the largest scale whose estimated power draw stays within [auroraBoardMaxWatts], or 0.0 if none does.
 * We can call this function once before generating bytes instead of calling for every [ClimbPlacementMinimalData].
 */
private fun computeV2Scale(cpmds: List<ClimbPlacementMinimalData>, placementRoles: Map<Int/*role_id*/, PlacementRole>, ledsPerHold: Int): Double {
    // Scales are tried largest first, so the brightest one that fits the budget wins.
    for (i in listOf(1.0, 0.8, 0.6, 0.4, 0.2, 0.1, 0.05)) {
        var totalRequiredPower = 0.0
        for (cpmd in cpmds) {
            val placementRole = placementRoles[cpmd.roleId]
            if (placementRole == null) {
                Log.d("<AuroraBoard>", "<bluetooth><bug><computeV2Scale> ERROR Could not find placement role by id ${cpmd.roleId}. Will use white.")
            }
            // A missing role falls back to white, which is the highest possible draw.
            val color = placementRole?.ledColor ?: "FFFFFF"
            val red = scaledColor(color.substring(0..1).toInt(16), i)
            val green = scaledColor(color.substring(2..3).toInt(16), i)
            val blue = scaledColor(color.substring(4..5).toInt(16), i)
            // Each scaled channel is 0 to 3 (for example 255 / 64 = 3), so a white hold at scale
            // 1.0 costs 9 / 30 = 0.3.
            totalRequiredPower += (red + green + blue) / 30.0
        }
        Log.d("<AuroraBoard>", "<bluetooth><bug><computeV2Scale> scale $i requires power $totalRequiredPower watts.")
        // Example: 60 white holds with ledsPerHold 2 give 36 W at 1.0 and 24 W at 0.6, then 12 W
        // at 0.4, which fits, so the result is 0.4.
        if (ledsPerHold * totalRequiredPower <= auroraBoardMaxWatts) {
            return i
        }
    }
    Log.d("<AuroraBoard>", "<bluetooth><bug><computeV2Scale> ALL COLORS WILL BE TURNED OFF!!!")
    return 0.0
}

/**
 * Return a list populated according to the Aurora Board "V2" API guidelines for programming colors.
 * It scales the color that will be displayed on the board based on power conditions.
 */
internal fun prepBytesV2(cpmds: List<ClimbPlacementMinimalData>, placementRoles: Map<Int/*role_id*/, PlacementRole>, ledsPerHold: Int): List<Int> {
    Log.d("<AuroraBoard>", "<bluetooth><prepBytesV2> BEGIN.")
    val commands = mutableListOf<MutableList<Int>>()
    var currentCommand = mutableListOf<Int>()
    val commandID = 0x4D  // 'M'
    currentCommand.add(commandID)
    val scale = computeV2Scale(cpmds, placementRoles, ledsPerHold)
    for (cpmd in cpmds) {
        // V2 has only 10 bits for a position: the low 8 bits go in their own byte and the top 2
        // bits in the color byte.
        if (cpmd.position > 0x03FF) {
            Log.d("<AuroraBoard>", "<bluetooth><prepBytesV2> Position of hold is ${cpmd.position} which requires more than 10 bits. Skipping this hold.")
            continue
        }
        // Make a new command if the current message length would be too long with the next added information.
        val holdBytesLength = 2
        // The size includes the command byte. Splitting here keeps every body within 255 bytes, so
        // wrapBytes never drops it.
        if (currentCommand.size + holdBytesLength > messageBodyMaxLength) {
            commands.add(currentCommand)
            currentCommand = mutableListOf()
            currentCommand.add(commandID)
        }
        // Encode the hold position and color into bits using the Aurora API style.
        val position = cpmd.position
        val positionByte1 = position and 0x00FF  // ---- ---- 0000 0001
        val positionByte2 = position and 0x0300  // 0000 0001 ---- ----
        val placementRole = placementRoles[cpmd.roleId]
        if (placementRole == null) {
            Log.d("<AuroraBoard>", "<bluetooth><bug><prepBytesV2> ERROR Could not find placement role by id ${cpmd.roleId}. Will use white.")
        }
        val color = placementRole?.ledColor ?: "FFFFFF"
        val red = scaledColor(color.substring(0..1).toInt(16), scale)
        val green = scaledColor(color.substring(2..3).toInt(16), scale)
        val blue = scaledColor(color.substring(4..5).toInt(16), scale)
        // Bit layout is RRGGBBPP, with PP holding position bits 9 to 8. Example: position 0x2A5 in
        // white at scale 1.0 gives bytes 0xA5 and 0xFE.
        val colorByte = (
            (positionByte2 shr 8) or
            (red shl 6) or
            (green shl 4) or
            (blue shl 2)
        )
        // Write the 2-byte sequence about where to place the hold on the board and what color to make it.
        currentCommand.add(positionByte1)
        currentCommand.add(colorByte)
    }
    // The last command is always added, so an empty hold list still yields one message that holds
    // only its command byte.
    commands.add(currentCommand)
    // Set the right prefixes if there are multiple messages.
    // Else, replace the initial 'M' with 'P'.
    if (commands.size == 1) {
        Log.d("<AuroraBoard>", "<bluetooth><prepBytesV2> Changing command to 'P'.")
        commands[0][0] = 0x50  // 'P'
    }
    else if (commands.size > 1) {
        Log.d("<AuroraBoard>", "<bluetooth><prepBytesV2> Changing command of first message to 'N' and last message to 'O'. There are a total of ${commands.size} messages.")
        commands[0][0] = 0x4E  // 'N'
        commands[commands.size - 1][0] = 0x4F  // 'O'
    }
    val answer = mutableListOf<Int>()
    // The framed messages are joined into one flat byte stream in order.
    for (each in commands) {
        val wrapped = wrapBytes(each)
        answer.addAll(wrapped)
    }
    Log.d("<AuroraBoard>", "<bluetooth><prepBytesV2> END.")
    return answer
}

/**
 * Return a list populated according to the Aurora Board "V3" API guidelines for programming colors.
 * Doesn't do anything to scale power consumption or anything like that.
 */
internal fun prepBytesV3(cpmds: List<ClimbPlacementMinimalData>, placementRoles: Map<Int/*role_id*/, PlacementRole>): List<Int> {
    Log.d("<AuroraBoard>", "<bluetooth><prepBytesV3> BEGIN.")
    val commands = mutableListOf<MutableList<Int>>()
    var currentCommand = mutableListOf<Int>()
    val commandID = 0x51  // 'Q'
    currentCommand.add(commandID)
    for (cpmd in cpmds) {
        // V3 positions take two bytes, low byte first.
        if (cpmd.position > 0xFFFF) {
            Log.d("<AuroraBoard>", "<bluetooth><prepBytesV3> Position of hold is ${cpmd.position} which requires more than 16 bits. Skipping this hold.")
            continue
        }
        // Make a new command if the current message length would be too long with the next added information.
        val holdBytesLength = 3
        if (currentCommand.size + holdBytesLength > messageBodyMaxLength) {
            commands.add(currentCommand)
            currentCommand = mutableListOf()
            currentCommand.add(commandID)
        }
        // Encode the hold position and color into bits using the Aurora API style.
        val position = cpmd.position
        val positionByte1 = position and 0x00FF  // ---- ---- 00000001
        val positionByte2 = (position and 0xFF00) shr 8  // 00000001 ---- ----
        val placementRole = placementRoles[cpmd.roleId]
        if (placementRole == null) {
            Log.d("<AuroraBoard>", "<bluetooth><bug><prepBytesV3> ERROR Could not find placement role by id ${cpmd.roleId}. Will use white.")
        }
        val color = placementRole?.ledColor ?: "FFFFFF"
        var colorByte = 0
        // Bit layout is RRRGGGBB. Example: color FF8000 gives 7 shl 5, 4 shl 2 and 0, so the byte
        // is 0xF0.
        colorByte = colorByte or (((color.substring(0..1).toInt(16))  / 32) shl  5)
        colorByte = colorByte or (((color.substring(2..3).toInt(16))  / 32) shl  2)
        colorByte = colorByte or (((color.substring(4..5).toInt(16))  / 64) shl  0)
        // Write the 3-byte sequence about where to place the hold on the board and what color to make it.
        currentCommand.add(positionByte1)
        currentCommand.add(positionByte2)
        currentCommand.add(colorByte)
    }
    commands.add(currentCommand)
    // Set the right prefixes if there are multiple messages.
    // Else, replace the initial 'Q' with 'T'.
    if (commands.size == 1) {
        Log.d("<AuroraBoard>", "<bluetooth><prepBytesV3> Changing command to 'T'.")
        commands[0][0] = 0x54  // 'T'
    } else if (commands.size > 1) {
        Log.d("<AuroraBoard>", "<bluetooth><prepBytesV3> Changing command of first message to 'R' and last message to 'S'. There are a total of ${commands.size} messages.")
        commands[0][0] = 0x52  // 'R'
        commands[commands.size - 1][0] = 0x53  // 'S'
    }
    val answer = mutableListOf<Int>()
    for (each in commands) {
        val wrapped = wrapBytes(each)
        answer.addAll(wrapped)
    }
    Log.d("<AuroraBoard>", "<bluetooth><prepBytesV3> END.")
    return answer
}
