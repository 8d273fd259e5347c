/*
 * Property delegate that gives a fragment the WorkoutViewModel shared by every fragment in the
 * workout navigation graph. It reads the wall and template from the fragment's arguments, throwing
 * if either is missing, and scopes the view model to that graph's back stack entry.
 */
package com.galvira.auroraboard.controller

import androidx.core.os.BundleCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController

import com.galvira.auroraboard.R
import com.galvira.auroraboard.model.Wall
import com.galvira.auroraboard.model.WorkoutTemplate

import kotlin.reflect.KProperty

internal class WorkoutViewModelDelegate {

    operator fun getValue(fragment: Fragment, property: KProperty<*>): WorkoutViewModel {
        val arguments = fragment.arguments ?:
            throw(Exception("<WorkoutViewModelDelegate><getValue> arguments is null."))
        // A "wall" entry that is null or not a Wall fails the cast and throws.
        val wall = if (arguments.containsKey("wall")) {
            arguments.getSerializable("wall") as Wall
        } else {
            throw(Exception("<WorkoutViewModelDelegate><getValue> Could not determine a wall value."))
        }
        val template = BundleCompat.getParcelable(arguments, "template", WorkoutTemplate::class.java) ?:
            throw(Exception("<WorkoutMasterFragment><onCreate> Could not determine a template value."))
        val factory = WorkoutViewModel.Factory(wall, template)
        // Throws if the fragment has no NavController or the workout navigation graph is not on
        // the back stack.
        val backStackEntry = fragment.findNavController().getViewModelStoreOwner(R.id.workout_navigation)
        val provider = ViewModelProvider(backStackEntry, factory)
        // The factory is used only when no instance exists yet; later calls return the stored view
        // model even if the arguments differ.
        return provider[WorkoutViewModel::class.java]
    }
}
