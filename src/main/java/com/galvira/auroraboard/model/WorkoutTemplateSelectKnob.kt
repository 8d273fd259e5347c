/*
 * Serializes a select-style workout template knob, with its list of numbered options, to and from
 * an Android Parcel. writeToParcel writes the three strings, the default, the option count and
 * then each option's fields inline, and CREATOR reads them back in exactly that order, so the two
 * sides must be changed together.
 */
package com.galvira.auroraboard.model

import android.os.Parcel
import android.os.Parcelable

class WorkoutTemplateSelectKnob(
    override val name: String,
    override val title: String,
    override val description: String,
    val default: Int,
    val options: List<WorkoutTemplateSelectOption>
) : WorkoutTemplateKnob, Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(name)
        dest.writeString(title)
        dest.writeString(description)
        dest.writeInt(default)
        // The count goes first so the reader knows how many option records follow; for example,
        // two options are written as 2, then value, title, value, title.
        dest.writeInt(options.size)
        for (option in options) {
            option.writeToParcel(dest, flags)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<WorkoutTemplateSelectKnob> =
            object : Parcelable.Creator<WorkoutTemplateSelectKnob> {
                override fun createFromParcel(parcel: Parcel): WorkoutTemplateSelectKnob {
                    // The !! turns a null string read here into an exception rather than a null
                    // field.
                    val name = parcel.readString()!!
                    val title = parcel.readString()!!
                    val description = parcel.readString()!!
                    val default = parcel.readInt()
                    val optionsCount = parcel.readInt()
                    val options = mutableListOf<WorkoutTemplateSelectOption>()
                    for (i in 0 until optionsCount) {
                        val option = WorkoutTemplateSelectOption.CREATOR.createFromParcel(parcel)
                        options.add(option)
                    }
                    return WorkoutTemplateSelectKnob(name, title, description, default, options)
                }

                override fun newArray(size: Int): Array<WorkoutTemplateSelectKnob?> {
                    return arrayOfNulls(size)
                }
            }
    }
}
