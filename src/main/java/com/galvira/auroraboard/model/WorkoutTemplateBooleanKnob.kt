/*
 * Parcelable knob with a name, title, description and an Int default. writeToParcel writes the
 * three strings and then the default, and createFromParcel reads them back in that order. Kotlin
 * evaluates arguments left to right, so the reads line up with the writes.
 */
package com.galvira.auroraboard.model

import android.os.Parcel
import android.os.Parcelable

class WorkoutTemplateBooleanKnob (
    override val name: String,
    override val title: String,
    override val description: String,
    val default: Int,
) : WorkoutTemplateKnob {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(name)
        dest.writeString(title)
        dest.writeString(description)
        dest.writeInt(default)
    }

    companion object CREATOR : Parcelable.Creator<WorkoutTemplateBooleanKnob> {
        /**
         * A null string read here fails at !! with a NullPointerException.
         */
        override fun createFromParcel(parcel: Parcel): WorkoutTemplateBooleanKnob {
            return WorkoutTemplateBooleanKnob(
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readInt(),
                )
        }

        override fun newArray(size: Int): Array<WorkoutTemplateBooleanKnob?> {
            return arrayOfNulls(size)
        }
    }
}
