/*
 * Parcelable integer knob whose min and max bounds are optional. Each bound goes into the parcel
 * as a presence flag: 0 for null, or 1 followed by the value. For min null and max 10, the tail of
 * the parcel is 0, 1, 10.
 */
package com.galvira.auroraboard.model

import android.os.Parcel
import android.os.Parcelable

class WorkoutTemplateIntegerKnob(
    override val name: String,
    override val title: String,
    override val description: String,
    val default: Int,
    val min: Int?,
    val max: Int?,
) : WorkoutTemplateKnob {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(name)
        dest.writeString(title)
        dest.writeString(description)
        dest.writeInt(default)

        // A real min of 0 still writes flag 1, so it stays distinct from null.
        if (min == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeInt(min)
        }

        if (max == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeInt(max)
        }
    }

    companion object CREATOR : Parcelable.Creator<WorkoutTemplateIntegerKnob> {
        override fun createFromParcel(parcel: Parcel): WorkoutTemplateIntegerKnob {
            // Each flag is read before its value, and arguments evaluate left to right, so both
            // bounds decode in the order they were written.
            return WorkoutTemplateIntegerKnob(
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readInt(),
                if (parcel.readInt() == 0) { null } else { parcel.readInt() },
                if (parcel.readInt() == 0) { null } else { parcel.readInt() },
            )
        }

        override fun newArray(size: Int): Array<WorkoutTemplateIntegerKnob?> {
            return arrayOfNulls(size)
        }
    }
}
