/*
 * Parcelable workout template holding a name, title, description and ordered knobs. writeToParcel
 * writes the three strings, then the knob count, then each knob as a Parcelable. createFromParcel
 * must read them back in exactly that order, and the count tells it how many knobs follow.
 */
package com.galvira.auroraboard.model

import android.os.Parcel
import android.os.Parcelable

class WorkoutTemplate (
    val name: String,
    val title: String,
    val description: String,
    val knobs: List<WorkoutTemplateKnob>,
) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(name)
        dest.writeString(title)
        dest.writeString(description)

        dest.writeInt(knobs.size)
        for (knob in knobs) {
            // writeParcelable records each knob's concrete class, so readParcelable can rebuild
            // the right knob class behind the interface type.
            dest.writeParcelable(knob, flags)
        }
    }

    companion object CREATOR : Parcelable.Creator<WorkoutTemplate> {
        override fun createFromParcel(parcel: Parcel): WorkoutTemplate {
            val name = parcel.readString()!!
            val title = parcel.readString()!!
            val description = parcel.readString()!!

            val knobsCount = parcel.readInt()
            val knobs: MutableList<WorkoutTemplateKnob> = mutableListOf()

            for (i in 0 until knobsCount) {
                // This class loader resolves the knob classes recorded above.
                val knob = parcel.readParcelable<WorkoutTemplateKnob>(WorkoutTemplate::class.java.classLoader)!!
                knobs.add(knob)
            }

            return WorkoutTemplate(
                name,
                title,
                description,
                knobs,
            )
        }

        override fun newArray(size: Int): Array<WorkoutTemplate?> {
            return arrayOfNulls(size)
        }
    }
}
