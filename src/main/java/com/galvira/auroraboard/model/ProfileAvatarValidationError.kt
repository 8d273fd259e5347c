/*
 * Avatar error kinds; any unrecognized JSON string maps to UNKNOWN.
 */
package com.galvira.auroraboard.model

enum class ProfileAvatarValidationError { TOO_LARGE, INVALID, UNKNOWN }
