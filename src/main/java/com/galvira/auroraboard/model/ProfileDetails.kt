package com.galvira.auroraboard.model

// Class representing details of a user profile.

class ProfileDetails(val id: Int,
                     val avatarAction: AvatarAction,
                     val name: String,
                     val emailAddress: String,
                     val isPublic: Boolean) {
}
