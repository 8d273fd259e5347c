/*
 * A profile list item that carries one wall for a wall section.
 */
package com.galvira.auroraboard.model

class ProfileWallSectionItem(val wall: Wall): ProfileItem
