/*
 * Shows the "more" screen: list items that navigate to search, leaderboards and settings, and a
 * sign-out button behind a confirmation dialog. Sign-out runs through MoreViewModel, whose state
 * LiveData drives update(). update() swaps the button for a spinner while signing out and shows an
 * alert on failure. On success it opens the auth screen and closes the app's activities. The
 * button and spinner fields are set in onCreateView and read by update(), so observation starts
 * only afterwards, in onActivityCreated.
 */
package com.galvira.auroraboard.controller

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import com.galvira.auroraboard.R
import com.galvira.auroraboard.service.AllServices
import com.galvira.auroraboard.view.applyStatusBarInset

class MoreFragment : Fragment() {
    /**
     * Created on first use and scoped to this fragment through ViewModelProvider, so a sign-out in
     * progress keeps its state across configuration changes.
     */
    private val viewModel: MoreViewModel by lazy {
        val factory = MoreViewModel.Factory()
        ViewModelProvider(this, factory)[MoreViewModel::class.java]
    }
    private lateinit var signOutButton: Button
    private lateinit var signOutSpinner: View

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // LiveData hands its current value to a new observer, so update() also runs once right
        // away, and a FAILED state left from before recreation shows its alert again.
        viewModel.state.observe(viewLifecycleOwner) { update() }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        Log.d("<AuroraBoard>", "<MoreFragment><onCreateView> BEGIN")
        val view = inflater.inflate(R.layout.fragment_more, container, false)

        val toolbar: Toolbar = view.findViewById(R.id.toolbar)
        applyStatusBarInset(toolbar)
        (activity as? AppCompatActivity)?.setSupportActionBar(toolbar)

        view.findViewById<View>(R.id.search_list_item)
            .setOnClickListener { onSearchButtonClicked() }

        val leaderboardsListItem = view.findViewById<View>(R.id.leaderboards_list_item)
        // When AllServices.displayLeaderboards() is false, the item is removed from the layout
        // with GONE and never gets a click listener.
        if (AllServices.displayLeaderboards()) {
            leaderboardsListItem.setOnClickListener { onLeaderboardsButtonClicked() }
        } else {
            leaderboardsListItem.visibility = View.GONE
        }

        view.findViewById<View>(R.id.settings_list_item)
            .setOnClickListener { onSettingsButtonClicked() }

        signOutButton = view.findViewById(R.id.sign_out_button)
        signOutButton.setOnClickListener { onSignOutButtonClicked() }

        signOutSpinner = view.findViewById(R.id.sign_out_spinner)

        Log.d("<AuroraBoard>", "<MoreFragment><onCreateView> END")
        return view
    }

    private fun onSearchButtonClicked() {
        navTo(findNavController(), R.id.explore_destination)
    }

    private fun onLeaderboardsButtonClicked() {
        navTo(findNavController(), R.id.leaderboards_destination)
    }

    private fun onSettingsButtonClicked() {
        navTo(findNavController(), R.id.settings_destination)
    }

    private fun onSignOutButtonClicked() {
        // Returns without a dialog when the fragment is not attached, since the dialog needs the
        // activity as its context.
        val activity = this.activity ?: return
        val dialog = AlertDialog.Builder(activity).create()
        dialog.setTitle(getString(R.string.confirm))
        dialog.setMessage(getString(R.string.confirm_sign_out_description))
        // Cancel only dismisses the dialog and leaves the state unchanged.
        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.Cancel)) { _, _ -> }
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.sign_out)) { _, _ ->
            viewModel.signOut()
        }
        dialog.show()
    }

    private fun update() {
        Log.d("<AuroraBoard>", "<MoreFragment><update> BEGIN")
        val state = viewModel.state.value
        // SIGNED_OUT ends here, so the button toggling and failure alert below are skipped while
        // the activities are being finished.
        if (state == MoreViewModel.State.SIGNED_OUT) {
            val context: Context = requireContext()
            startAuthActivity(context)
            // finishAffinity finishes this activity and those below it in the task with the same
            // affinity, so back from the auth screen cannot return here.
            requireActivity().finishAffinity()
            Log.d("<AuroraBoard>", "<MoreActivity><update> END Sign out succeeeded.")
            return
        }
        val isSigningOut = state == MoreViewModel.State.SIGNING_OUT
        // Only SIGNING_OUT hides the button; INITIAL and FAILED both show it, so a failed sign-out
        // can be tried again after the alert.
        if (isSigningOut) {
            signOutButton.visibility = View.GONE
            signOutSpinner.visibility = View.VISIBLE
        } else {
            signOutSpinner.visibility = View.GONE
            signOutButton.visibility = View.VISIBLE
        }

        if (state == MoreViewModel.State.FAILED) {
            val dialog = AlertDialog.Builder(requireContext()).create()
            dialog.setTitle(getString(R.string.Alert))
            dialog.setMessage(getString(R.string.could_not_sign_out))
            // OK resets the state to INITIAL, and the update() call that follows shows the button
            // without raising this alert again.
            dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(android.R.string.ok)) { _, _ ->
                viewModel.clearFailure()
            }
            dialog.show()
        }
        Log.d("<AuroraBoard>", "<MoreFragment><update> END")
    }
}
