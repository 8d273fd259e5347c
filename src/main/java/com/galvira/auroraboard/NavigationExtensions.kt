package com.galvira.auroraboard

import android.content.Intent

import androidx.fragment.app.FragmentManager
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment

import com.google.android.material.bottomnavigation.BottomNavigationView

/**
 * Gives each tab its own back stack: one NavHostFragment per graph in the container, tagged by
 * position. Only the selected tab's host is attached, and it is the primary navigation fragment so
 * Back pops its stack. The menu item ids must be the graphs' ids. The returned LiveData holds the
 * selected tab's NavController.
 */
fun BottomNavigationView.setupWithNavController(
    navGraphIds: List<Int>,
    fragmentManager: FragmentManager,
    containerId: Int,
    intent: Intent
): LiveData<NavController> {
    val selectedNavController = MutableLiveData<NavController>()
    val graphIdToTag = linkedMapOf<Int, String>()

    navGraphIds.forEachIndexed { index, navGraphId ->
        val tag = "bottomNavigation#$index"
        // A host restored by the fragment manager is reused, so its back stack survives recreation.
        val navHostFragment = fragmentManager.findFragmentByTag(tag) as NavHostFragment?
            ?: NavHostFragment.create(navGraphId).also {
                fragmentManager.beginTransaction().add(containerId, it, tag).commitNow()
            }
        val graphId = navHostFragment.navController.graph.id
        graphIdToTag[graphId] = tag
        // A link in the launch intent that a graph can handle selects that graph's tab.
        if (navHostFragment.navController.handleDeepLink(intent)) {
            selectedItemId = graphId
        }
    }

    fun select(graphId: Int) {
        val selectedTag = graphIdToTag[graphId] ?: return
        val selectedFragment = fragmentManager.findFragmentByTag(selectedTag) as NavHostFragment
        fragmentManager.beginTransaction().apply {
            for (tag in graphIdToTag.values) {
                if (tag != selectedTag) {
                    fragmentManager.findFragmentByTag(tag)?.let { detach(it) }
                }
            }
            attach(selectedFragment)
            setPrimaryNavigationFragment(selectedFragment)
            setReorderingAllowed(true)
        }.commitNow()
        selectedNavController.value = selectedFragment.navController
    }

    if (!graphIdToTag.containsKey(selectedItemId)) {
        selectedItemId = graphIdToTag.keys.first()
    }
    select(selectedItemId)

    setOnItemSelectedListener { item ->
        // After onSaveInstanceState no transaction may run, so the tab stays as it is.
        if (fragmentManager.isStateSaved || !graphIdToTag.containsKey(item.itemId)) {
            false
        } else {
            select(item.itemId)
            true
        }
    }

    // Reselecting a tab pops its stack back to the graph's start destination.
    setOnItemReselectedListener { item ->
        val tag = graphIdToTag[item.itemId] ?: return@setOnItemReselectedListener
        val navController = (fragmentManager.findFragmentByTag(tag) as NavHostFragment).navController
        navController.popBackStack(navController.graph.startDestinationId, false)
    }

    return selectedNavController
}
