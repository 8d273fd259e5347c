/*
 * Email error kinds; any unrecognized JSON string maps to UNKNOWN.
 */
package com.galvira.auroraboard.model

enum class ProfileEmailAddressValidationError { REQUIRED, TOO_LONG, INVALID, UNKNOWN }
