/*
 * Supplies the fragment's SimpleClimbViewModel through property delegation. Each read takes "uuid"
 * from the fragment arguments, or a fixed fallback string when it is absent, and asks a
 * fragment-scoped ViewModelProvider with a factory bound to that uuid. The provider returns the
 * cached instance on later reads, so the uuid only matters at first creation.
 */
package com.galvira.auroraboard.controller

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.galvira.auroraboard.viewmodel.SimpleClimbViewModel
import kotlin.reflect.KProperty

internal class SimpleClimbViewModelDelegate() {
    operator fun getValue(fragment: Fragment, property: KProperty<*>): SimpleClimbViewModel {
        val uuid = fragment.arguments?.getString("uuid") ?: "00000000000000000000000000000000"
        val factory = SimpleClimbViewModel.Factory(uuid)
        return ViewModelProvider(fragment, factory).get(SimpleClimbViewModel::class.java)
    }
}
