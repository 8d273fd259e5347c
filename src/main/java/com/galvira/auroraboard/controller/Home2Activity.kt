/*
 * Builds a four-tab bottom navigation bar at runtime and pairs each tab with its own navigation
 * graph. The `setupWithNavController` extension takes both and returns a `LiveData` of the active
 * `NavController`. The activity keeps that `LiveData` so that up navigation goes to the current
 * tab's controller. Setup runs in `onCreate` on a fresh start and in `onRestoreInstanceState` when
 * state is restored, so it happens once per creation.
 */
package com.galvira.auroraboard.controller

import android.os.Bundle
import android.view.Menu
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.LiveData
import androidx.navigation.NavController
import com.galvira.auroraboard.R
import com.galvira.auroraboard.setupWithNavController
import com.google.android.material.bottomnavigation.BottomNavigationView

class Home2Activity : AppCompatActivity() {

    /**
     * Stays null until `setupBottomNavigationBar` runs; `onSupportNavigateUp` reads its current
     * value.
     */
    private var navController: LiveData<NavController>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)

        // With saved state, setup is left to `onRestoreInstanceState`, which Android calls only
        // when a saved bundle exists, so the bar is never built twice.
        if (savedInstanceState == null) {
            setupBottomNavigationBar()
        }
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        setupBottomNavigationBar()
    }

    /**
     * Called on first creation and when restoring state.
     */
    private fun setupBottomNavigationBar() {
        val bottomNavigationView = findViewById<BottomNavigationView>(R.id.bottom_navigation)

        val menu: Menu = bottomNavigationView.menu
        // Graph ids are added in the same order as the menu items, so index i of this list belongs
        // to the i-th tab.
        val navGraphIds = mutableListOf<Int>()

        // The news link is read and compared, but no tab depends on it
        getString(R.string.news_link) == ""

        // Every item uses order 0, so the tabs appear in the order they are added.
        menu.add(0, R.id.walls_navigation, 0, R.string.Walls).setIcon(R.drawable.ic_walls)
        navGraphIds.add(R.navigation.walls_navigation)

        menu.add(
            0,
            R.id.explore_navigation,
            0,
            R.string.Explore
        ).setIcon(R.drawable.ic_explore)
        navGraphIds.add(R.navigation.explore_navigation)

        menu.add(
            0,
            R.id.feed_navigation,
            0,
            R.string.Notifications
        ).setIcon(R.drawable.ic_bell)
        navGraphIds.add(R.navigation.feed_navigation)

        menu.add(
            0,
            R.id.profile_navigation,
            0,
            R.string.Profile
        ).setIcon(R.drawable.ic_profile)
        navGraphIds.add(R.navigation.profile_navigation)

        // Setup the bottom navigation view with a list of navigation graphs
        val controller = bottomNavigationView.setupWithNavController(
            navGraphIds = navGraphIds,
            fragmentManager = supportFragmentManager,
            containerId = R.id.navigation_container,
            intent = intent
        )

        // Store current NavController so onSupportNavigateUp can navigate up
        navController = controller
    }

    /**
     * Returns false when setup has not run yet or the `LiveData` holds no controller.
     */
    override fun onSupportNavigateUp(): Boolean = navController?.value?.navigateUp() ?: false
}
