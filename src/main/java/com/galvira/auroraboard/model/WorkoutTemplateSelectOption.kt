/*
 * Holds one integer value and its display title for a select knob, parcelled as the int followed
 * by the string.
 */
package com.galvira.auroraboard.model

import android.os.Parcel
import android.os.Parcelable

class WorkoutTemplateSelectOption(
    val value: Int,
    val title: String
) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Nothing marks where an option ends, so the knob's parcel relies on each option taking
     * exactly these two fields.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(value)
        dest.writeString(title)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<WorkoutTemplateSelectOption> =
            object : Parcelable.Creator<WorkoutTemplateSelectOption> {
                // Named arguments are evaluated in the order written, so value is read before
                // title, matching writeToParcel.
                override fun createFromParcel(parcel: Parcel): WorkoutTemplateSelectOption = WorkoutTemplateSelectOption(
                    value = parcel.readInt(),
                    title = parcel.readString()!!
                )

                override fun newArray(size: Int): Array<WorkoutTemplateSelectOption?> {
                    return arrayOfNulls(size)
                }
            }
    }
}
