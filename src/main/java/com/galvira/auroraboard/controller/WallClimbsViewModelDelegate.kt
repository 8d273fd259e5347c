package com.galvira.auroraboard.controller

import androidx.fragment.app.Fragment

import com.galvira.auroraboard.service.ViewModelCache
import com.galvira.auroraboard.viewmodel.WallClimbsViewModel

import kotlin.reflect.KProperty

/**
 * Looks up the WallClimbsViewModel that the walls list (or a profile) cached in ViewModelCache,
 * under the key passed in the "viewModelCacheKey" argument, so the master, detail and search
 * screens share one instance.
 */
internal class WallClimbsViewModelDelegate {
    operator fun getValue(fragment: Fragment, property: KProperty<*>): WallClimbsViewModel {
        val key = fragment.arguments?.getString("viewModelCacheKey")
            ?: throw Exception("<WallClimbsViewModelDelegate><getValue> No viewModelCacheKey argument.")
        return ViewModelCache.getViewModel(key) as? WallClimbsViewModel
            ?: throw Exception("<WallClimbsViewModelDelegate><getValue> No WallClimbsViewModel cached under $key.")
    }
}
