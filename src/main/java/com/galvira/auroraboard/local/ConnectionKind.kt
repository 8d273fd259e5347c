package com.galvira.auroraboard.local

/**
 * A value to indicate the smartphone's Bluetooth connection status to some LED wall.
 */
enum class ConnectionKind {
    /** The app is not connected to any board. */
    DISCONNECTED,
    /** Connected, with unmatched bytes for the board. */
    CONNECTED_DOES_NOT_MATCH,
    /** Connected, with bytes matching the board. */
    CONNECTED_DOES_MATCH,
}
