/*
 * Marker interface with no members, implemented by AvatarClear, AvatarDoNotChange and
 * AvatarUpload.
 */
package com.galvira.auroraboard.model

interface AvatarAction
