/*
 * Lets a fragment get the exhibits ViewModel through a by delegate: each read takes the wall from
 * the fragment's arguments and asks the back-stack entry of the exhibits_navigation graph for the
 * ViewModel, so fragments inside that graph share one instance.
 */
package com.galvira.auroraboard.controller

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import com.galvira.auroraboard.R
import com.galvira.auroraboard.model.Wall
import kotlin.reflect.KProperty

/**
 * ExhibitsViewModelDelegate
 *
 * Provides the [ExhibitsViewModel] scoped to the exhibits navigation graph,
 * built for the [Wall] passed in the fragment arguments.
 */
internal class ExhibitsViewModelDelegate
{
  operator fun getValue (fragment: Fragment, property: KProperty<*>): ExhibitsViewModel {

    val arguments = fragment.arguments

    // Throws rather than returning null, so the property must be read only after arguments hold a
    // wall.
    if (arguments == null || !arguments.containsKey("wall"))
    {
      throw Exception("<ExhibitsViewModelDelegate><getValue> Could not determine a wall value.")
    }

    val wall = arguments.getSerializable("wall") as Wall
    val factory = ExhibitsViewModel.Factory(wall)
    // Needs the fragment to sit in a NavHost whose back stack contains the exhibits_navigation
    // graph.
    val owner = fragment.findNavController().getViewModelStoreOwner(R.id.exhibits_navigation)

    // The factory runs only when the graph's store has no ExhibitsViewModel yet; later reads
    // return the existing instance and ignore the wall just read.
    return ViewModelProvider(owner, factory).get(ExhibitsViewModel::class.java)
  }
}
