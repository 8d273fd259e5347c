package com.galvira.auroraboard.model

import java.io.Serializable

// Class representing profile social data, such as number of followers.

class ProfileSocial(val followeesAccepted: Int,
                    val followersAccepted: Int,
                    val followersPending: Int) : ProfileItem, Serializable {
}
