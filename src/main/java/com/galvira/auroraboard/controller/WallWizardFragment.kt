/*
 * Hosts a step-by-step wall creation wizard whose state lives in a view model scoped to the host
 * activity. It initialises that view model with the wall UUID from its arguments and the build
 * services. It then reacts to the view model's live values. Each change of the current screen
 * swaps the single child fragment in the container. Changes to the next and previous flags
 * invalidate the options menu, so onPrepareOptionsMenu reads the flags again. Menu taps and the
 * public previous() call hand navigation to the view model, and an unexpected error message is
 * shown in an alert.
 */
package com.galvira.auroraboard.controller

import android.os.Bundle
import android.content.DialogInterface
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import com.galvira.auroraboard.R
import com.galvira.auroraboard.service.WallWizardServices
import com.galvira.auroraboard.viewmodel.StdWallWizardViewModel
import com.galvira.auroraboard.viewmodel.WallWizardScreen
import com.galvira.auroraboard.viewmodel.WallWizardViewModel

class WallWizardFragment : Fragment() {

    companion object {
        /**
         * A null UUID is stored as null, so onCreate leaves wallUUID null.
         */
        fun newInstance(wallUUID: String?): Fragment {
            val fragment = WallWizardFragment()

            val bundle = Bundle()
            bundle.putSerializable("wallUUID", wallUUID)
            fragment.arguments = bundle

            return fragment
        }
    }

    private lateinit var viewModel: WallWizardViewModel
    private var wallUUID: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        (arguments?.getSerializable("wallUUID") as? String)?.let { wallUUID = it }
        super.onCreate(savedInstanceState)

        // Without this, onCreateOptionsMenu and onPrepareOptionsMenu are not called for this
        // fragment.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.activity_single_fragment, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        val fa = activity ?: return
        // Scoping to the activity rather than to this fragment means any component that asks the
        // same activity for this class gets this instance.
        viewModel = ViewModelProvider(fa).get(StdWallWizardViewModel::class.java)
        this.viewModel.init(wallUUID, WallWizardServices.getBuildWall(), WallWizardServices.stringResources)

        // The observers are tied to this fragment's lifecycle. Both enabled flags only trigger a
        // menu refresh, because onPrepareOptionsMenu reads the current flags from the view model
        // instead of using the observed value.
        this.viewModel.observeNextEnabled(this, object : Observer<Boolean> {
            override fun onChanged(nextEnabled: Boolean) {
                updateMenu()
            }
        })

        this.viewModel.observePreviousEnabled(this, object : Observer<Boolean> {
            override fun onChanged(previousEnabled: Boolean) {
                updateMenu()
            }
        })

        this.viewModel.observePagerCurrent(this, object : Observer<WallWizardScreen> {
            override fun onChanged(pagerCurrent: WallWizardScreen) {
                updatePager()
            }
        })

        this.viewModel.observeUnexpectedErrorMessage(this, object : Observer<String?> {
            override fun onChanged(message: String?) {
                updateUnexpectedErrorMessage(message)
            }
        })
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.fragment_wall_wizard, menu)
    }

    private fun updatePager() {
        val newFragment = getPagerFragment(viewModel.getPagerCurrent())
        // Removing every existing child and adding the new one in one transaction keeps exactly
        // one screen in the container. For example, a change to PRODUCT_SIZE replaces whatever is
        // shown with a WallWizardProductSizeFragment.
        childFragmentManager.beginTransaction().apply {
            setupCurrentFragmentForRemoval(childFragmentManager, this)
            add(R.id.fragment_container, newFragment)
            commit()
        }
    }

    private fun setupCurrentFragmentForRemoval(childFragmentManager: FragmentManager, transaction: FragmentTransaction) {
        val currentFragments = childFragmentManager.fragments
        for (currentFragment in currentFragments) {
            transaction.remove(currentFragment)
        }
    }

    /**
     * The when is used as an expression, so it must cover every WallWizardScreen value; a new
     * screen value will not compile until a branch is added here.
     */
    private fun getPagerFragment(screen: WallWizardScreen): Fragment =
        when (screen) {
            WallWizardScreen.LAYOUT -> WallWizardLayoutFragment.newInstance()
            WallWizardScreen.PRODUCT_SIZE -> WallWizardProductSizeFragment.newInstance()
            WallWizardScreen.ADJUSTABLE -> WallWizardAdjustableFragment.newInstance()
            WallWizardScreen.ANGLE -> WallWizardAngleFragment.newInstance()
            WallWizardScreen.HOLD_SET -> WallWizardHoldSetFragment.newInstance()
            WallWizardScreen.NAME -> WallWizardNameFragment.newInstance()
        }

    private fun updateMenu() {
        // Invalidation makes the framework call onPrepareOptionsMenu again, where the enabled
        // state is applied.
        activity?.invalidateOptionsMenu()
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)

        val previousItem = menu.findItem(R.id.previous)
        if (viewModel.getPreviousEnabled()) {
            enableMenuItem(previousItem)
        } else {
            disableMenuItem(previousItem)
        }

        val nextItem = menu.findItem(R.id.next)
        if (viewModel.getNextEnabled()) {
            enableMenuItem(nextItem)
        } else {
            disableMenuItem(nextItem)
        }
    }

    private fun enableMenuItem(item: MenuItem) {
        item.setEnabled(true)
    }

    private fun disableMenuItem(item: MenuItem) {
        item.setEnabled(false)
    }

    /**
     * Returning true marks the tap as handled; other item ids go to the default handling.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.getItemId()) {
            R.id.next -> { viewModel.next(); true }
            R.id.previous -> { viewModel.previous(); true }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Gives callers outside the fragment the view model's result for stepping back.
     */
    fun previous(): Boolean = viewModel.previous()

    private fun updateUnexpectedErrorMessage(message: String?) {
        // A null message means there is no error to show.
        if (message == null) {
            return
        }
        activity?.let {
            val dialog = AlertDialog.Builder(it).create()
            dialog.setTitle("Alert")
            dialog.setMessage(message)
            // OK asks the view model to clear the message. No dialog is shown if the fragment has
            // no activity.
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", { di, i -> viewModel.clearUnexpectedErrorMessage() })
            dialog.show()
        }
    }
}
