/*
 * Another empty AvatarAction, told apart from the others by type alone.
 */
package com.galvira.auroraboard.model

class AvatarDoNotChange : AvatarAction
