/*
 * Name error kinds; any unrecognized JSON string maps to UNKNOWN.
 */
package com.galvira.auroraboard.model

enum class ProfileNameValidationError { TOO_LONG, UNKNOWN }
