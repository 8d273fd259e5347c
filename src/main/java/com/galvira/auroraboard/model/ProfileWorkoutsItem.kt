/*
 * A profile list item that carries one wall for a workouts entry.
 */
package com.galvira.auroraboard.model

class ProfileWorkoutsItem(val wall: Wall): ProfileItem
