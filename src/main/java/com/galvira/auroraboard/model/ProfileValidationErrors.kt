/*
 * Holds a profile's validation errors as separate lists for the name, email address and avatar.
 */
package com.galvira.auroraboard.model

class ProfileValidationErrors(
    val name: List<ProfileNameValidationError>,
    val emailAddress: List<ProfileEmailAddressValidationError>,
    val avatar: List<ProfileAvatarValidationError>,
)
