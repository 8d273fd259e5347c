/*
 * Base activity that hosts one fragment, built by the subclass's createFragment, in
 * fragment_container. onCreate adds it only when the container is empty, because after recreation
 * the fragment manager restores the earlier fragment and adding another would stack a duplicate.
 * The fragment property looks the container up on every read.
 */
package com.galvira.auroraboard.controller

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.galvira.auroraboard.R

abstract class SingleFragmentActivity : AppCompatActivity() {
    val fragment: Fragment?
        get() = supportFragmentManager.findFragmentById(R.id.fragment_container)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_single_fragment)
        if (fragment == null) {
            supportFragmentManager
                    .beginTransaction()
                    .add(R.id.fragment_container, createFragment())
                    .commit()
        }
    }

    protected abstract fun createFragment(): Fragment
}
