/*
 * Hosts a two-tab pager for gyms and walls and remembers which tab the user last selected across
 * visits. The chosen tab is stored as the item's key through AllServices, restored when the view
 * is built, and rewritten on every page change.
 */
package com.galvira.auroraboard.controller

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.galvira.auroraboard.R
import com.galvira.auroraboard.service.AllServices
import com.galvira.auroraboard.view.applyStatusBarInset
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator

class BoardsFragment : Fragment() {

    private lateinit var tabLayout: TabLayout
    private lateinit var viewPager: ViewPager2

    /**
     * Built once per fragment instance; the tab titles, pages and stored keys all index into this
     * list.
     */
    internal val items: List<Item> by lazy {
        listOf<Item>(
            GymsItem(),
            WallsItem()
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_boards, container, false)
        view.findViewById<View>(R.id.app_bar_layout).applyStatusBarInset()
        tabLayout = view.findViewById(R.id.tabs)
        viewPager = view.findViewById(R.id.view_pager)
        // Swiping is turned off, so pages change only through tab taps.
        viewPager.isUserInputEnabled = false
        viewPager.adapter = object : FragmentStateAdapter(this) {
            override fun getItemCount(): Int = items.size

            // Each position gets a fresh fragment from its item whenever the adapter needs one.
            override fun createFragment(position: Int): Fragment = items[position].getFragment()
        }
        TabLayoutMediator(tabLayout, viewPager) { tab, position ->
            tab.text = requireContext().getString(items[position].titleResourceID)
        }.attach()

        val selectedKey = AllServices.readBoardsSelectedTabKey()
        // If the stored key matches no item, indexOfFirst gives -1, so the pager stays on page 0
        // and the first item's key is saved to match it.
        val selectedPosition = items.indexOfFirst { it.key == selectedKey }
        if (selectedPosition >= 0) {
            viewPager.setCurrentItem(selectedPosition, false)
        } else {
            AllServices.saveBoardsSelectedTabKey(items[0].key)
        }

        viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                AllServices.saveBoardsSelectedTabKey(items[position].key)
                super.onPageSelected(position)
            }
        })

        return view
    }
}
