/*
 * The validation errors the server reports; parsing maps unrecognised messages to UNKNOWN.
 */
package com.galvira.auroraboard.model

enum class ServerValidationError {
    REQUIRED,
    TOO_LONG,
    TOO_LARGE,
    OUT_OF_RANGE,
    INVALID,
    UNKNOWN
}
