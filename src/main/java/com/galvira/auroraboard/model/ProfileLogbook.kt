package com.galvira.auroraboard.model

import java.io.Serializable

// Class representing a profile logbook with an entry count.

class ProfileLogbook(val count: Int) : ProfileItem, Serializable {
}
