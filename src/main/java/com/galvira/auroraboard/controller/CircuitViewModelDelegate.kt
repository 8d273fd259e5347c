/*
 * Property delegate that returns the CircuitViewModel scoped to the circuit_navigation graph, so
 * fragments in that graph share one instance. The uuid argument, or a fixed fallback, is used only
 * when the instance is first created.
 */
package com.galvira.auroraboard.controller

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController

import com.galvira.auroraboard.R

import kotlin.reflect.KProperty

internal class CircuitViewModelDelegate {
	operator fun getValue(fragment: Fragment, property: KProperty<*>): CircuitViewModel {
		val uuid = fragment.arguments?.getString("uuid") ?: "00000000000000000000000000000000"
		val factory: ViewModelProvider.Factory = CircuitViewModel.Factory(uuid)
		return ViewModelProvider(
			fragment.findNavController()
				.getViewModelStoreOwner(R.id.circuit_navigation),
			factory
		).get(CircuitViewModel::class.java)
	}
}
