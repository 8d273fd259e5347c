package com.galvira.auroraboard.model

// Interface implemented by classes representing items appearing in a user profile.

interface ProfileItem {
}
