/*
 * Fields common to all knob kinds; Parcelable so templates can parcel them.
 */
package com.galvira.auroraboard.model

import android.os.Parcelable

interface WorkoutTemplateKnob : Parcelable {
    val name: String
    val title: String
    val description: String
}
