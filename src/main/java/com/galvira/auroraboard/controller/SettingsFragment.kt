/*
 * Shows and edits the signed-in user's settings: the username, auto-connect, the auto-disconnect
 * interval and color-blind mode, plus sign-out. onCreate takes the user id from the stored
 * session. onCreateView binds views and listeners. onActivityCreated then gets the view model,
 * initializes it with that id, subscribes to its signing-out, session and error streams, and fills
 * the controls. The interval picker gets its options through ViewModelCache keys, and
 * onActivityResult clears those keys when a result arrives. A null session from the view model
 * starts authentication and finishes the activity stack.
 */
package com.galvira.auroraboard.controller

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CompoundButton
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

import com.galvira.auroraboard.R
import com.galvira.auroraboard.model.Session
import com.galvira.auroraboard.service.AllServices
import com.galvira.auroraboard.service.ViewModelCache
import com.galvira.auroraboard.viewmodel.SettingsViewModel
import com.galvira.auroraboard.viewmodel.StdSettingsViewModel

class SettingsFragment : Fragment(), CompoundButton.OnCheckedChangeListener {

    companion object {
        fun newInstance(): Fragment {
            val fragment = SettingsFragment()
            fragment.arguments = Bundle()
            return fragment
        }
    }

    /**
     * Holds ViewModelCache keys created for open pickers. All of them are cleared on any result,
     * whatever its request code or outcome.
     */
    private val viewModelKeysToClearOnResult = mutableSetOf<String>()

    private lateinit var viewModel: SettingsViewModel

    private lateinit var usernameView: TextView
    private lateinit var autoConnectSlider: SwitchCompat
    private lateinit var autoDisconnectCell: View
    private lateinit var autoDisconnectValue: TextView
    private lateinit var colorBlindSlider: SwitchCompat
    private lateinit var signOutProgress: View
    private lateinit var signOutButton: Button

    /**
     * Captured in onCreate and used later by onActivityCreated and updateUsername.
     */
    private var userId: Int? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // Creating the fragment without a stored session throws, so no signed-out state is handled
        // below.
        val session = AllServices.readSession() ?: throw NullPointerException("SettingsFragment: onCreate: No session.")
        userId = session.userId
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_settings, container, false)

        val activity = activity
        // Only an AppCompatActivity can adopt the layout's toolbar as its action bar; other hosts
        // are left unchanged.
        if (activity is AppCompatActivity) {
            val toolbar = view.findViewById<Toolbar>(R.id.toolbar)
            activity.setSupportActionBar(toolbar)
            activity.supportActionBar?.setDisplayHomeAsUpEnabled(true)
        }

        usernameView = view.findViewById(R.id.username)

        autoConnectSlider = view.findViewById(R.id.auto_connect_value)
        // Both switches share this fragment as listener; onCheckedChanged tells them apart by
        // reference.
        autoConnectSlider.setOnCheckedChangeListener(this)

        autoDisconnectCell = view.findViewById(R.id.auto_disconnect_list_item)
        autoDisconnectCell.setOnClickListener {
            onAutoDisconnectClicked()
        }
        autoDisconnectValue = view.findViewById(R.id.value)

        colorBlindSlider = view.findViewById(R.id.color_blind_value)
        colorBlindSlider.setOnCheckedChangeListener(this)

        signOutProgress = view.findViewById(R.id.sign_out_progress)

        signOutButton = view.findViewById(R.id.sign_out_button)
        signOutButton.setOnClickListener {
            onSignOutButtonClicked()
        }

        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        val userId = this.userId ?: throw NullPointerException("SettingsFragment: onActivityCreated: userId is null.")

        // The provider is scoped to this fragment, and init runs on every activity creation with
        // the same user id.
        viewModel = ViewModelProvider(this).get(StdSettingsViewModel::class.java)
        viewModel.init(userId)
        viewModel.observeIsSigningOut(this, androidx.lifecycle.Observer {
            updateIsSigningOut(it)
        })
        viewModel.observeSession(this, androidx.lifecycle.Observer {
            updateSession(it)
        })
        viewModel.observeUnexpectedErrorMessage(this, androidx.lifecycle.Observer {
            updateUnexpectedErrorMessage(it)
        })

        // Setting isChecked here fires onCheckedChanged, which writes the same value back to
        // viewModel. viewModel must already be assigned, which is why these calls run last.
        updateUsername()
        updateAutoConnect(viewModel.isAutoConnect)
        updateAutoDisconnectInterval(viewModel.autoDisconnectInterval)
        updateColorBlind(viewModel.colorBlind)
    }

    private fun updateUsername() {
        // A missing user shows an empty name.
        val user = userId?.let { AllServices.readUser(it) }
        val username = user?.username ?: ""
        usernameView.text = username
    }

    private fun updateIsSigningOut(isSigningOut: Boolean?) {
        if (isSigningOut == true) {
            signOutButton.visibility = View.GONE
            signOutProgress.visibility = View.VISIBLE
        }
        else {
            signOutProgress.visibility = View.GONE
            signOutButton.visibility = View.VISIBLE
        }
    }

    private fun updateAutoConnect(isAutoConnect: Boolean) {
        autoConnectSlider.isChecked = isAutoConnect
    }

    private fun updateAutoDisconnectInterval(autoDisconnectInterval: Int?) {
        // A value with no matching entry, such as an interval absent from the list, shows
        // "Unknown".
        val description = AllServices.readAutoDisconnectIntervals().find { it.interval == autoDisconnectInterval }?.name ?: "Unknown"
        autoDisconnectValue.text = description
    }

    private fun updateColorBlind(colorBlind: Boolean?) {
        if (colorBlind == true) {
            colorBlindSlider.isChecked = true
        }
        else {
            colorBlindSlider.isChecked = false
        }
    }

    private fun updateSession(session: Session?) {
        Log.d("<AuroraBoard>", "<SettingsFragment><updateSession> BEGIN")
        // A null session ends the screen: it hands off to startAuthActivity, then finishAffinity
        // finishes this activity and those below it in the task.
        if (session == null) {
            Log.d("<AuroraBoard>", "<SettingsFragment><updateSession> Session is null")
            startAuthActivity(requireContext())
            requireActivity().finishAffinity()
        }
        else {
            Log.d("<AuroraBoard>", "<SettingsFragment><updateSession> Session is not null")
            // Re-enables the button, so a non-null session leaves sign-out available.
            signOutButton.isEnabled = true
        }
        Log.d("<AuroraBoard>", "<SettingsFragment><updateSession> END")
    }

    private fun updateUnexpectedErrorMessage(unexpectedErrorMessage: String?) {
        // A null message means nothing is pending. Pressing OK clears the message in the view
        // model.
        unexpectedErrorMessage ?: return

        val ctx = activity ?: return
        val dialog = AlertDialog.Builder(ctx).create()
        dialog.setTitle("Alert")
        dialog.setMessage(unexpectedErrorMessage)

        dialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK"
        ) { _, _ -> viewModel.clearUnexpectedErrorMessage() }

        dialog.show()
    }

    private fun onAutoDisconnectClicked() {
        val options = arrayListOf<SinglePickerOption>()
        val intervals = AllServices.readAutoDisconnectIntervals()
        for (interval in intervals) {
            // Option keys are the stringified intervals, so an entry with a null interval gets the
            // key "null"; onActivityResult maps that back.
            options.add(SinglePickerOption(interval.interval.toString(), interval.name))
        }
        // The picker takes its options by cache key instead of directly. The key is tracked so the
        // cached list can be freed later.
        val optionsViewModelKey = ViewModelCache.cacheViewModel(options)
        viewModelKeysToClearOnResult.add(optionsViewModelKey)

        val title = getString(R.string.auto_disconnect_label)
        // Stringified the same way as the option keys so the picker can mark the current choice;
        // for example, 300 becomes "300" and null becomes "null".
        val selectedKey = viewModel.autoDisconnectInterval.toString()
        val dialog = SinglePickerFragment.newInstance(title, optionsViewModelKey, selectedKey, null)
        // Registers this fragment as the target under REQUEST_AUTO_DISCONNECT_INTERVAL, the code
        // onActivityResult checks.
        dialog.setTargetFragment(this, REQUEST_AUTO_DISCONNECT_INTERVAL)
        // With no fragment manager no dialog opens, and the cached key stays in the set until some
        // later result.
        fragmentManager?.let { dialog.show(it, "SinglePickerFragment") }
    }

    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        if (buttonView == autoConnectSlider) {
            viewModel.isAutoConnect = isChecked
        }
        else if (buttonView == colorBlindSlider) {
            viewModel.colorBlind = isChecked
        }
    }

    private fun onSignOutButtonClicked() {
        val ctx = activity ?: return
        val dialog = AlertDialog.Builder(ctx).create()
        dialog.setTitle(getString(R.string.confirm))
        dialog.setMessage(getString(R.string.confirm_sign_out_description))

        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.Cancel)
        ) { _, _ -> }

        // Sign-out runs only on the positive button. Progress and completion come back through the
        // isSigningOut and session observers.
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.sign_out)
        ) { _, _ -> viewModel.signOut() }

        dialog.show()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Clearing happens before the result checks, so cancelled or empty results still free the
        // cached options.
        ViewModelCache.clearCaches(viewModelKeysToClearOnResult)
        viewModelKeysToClearOnResult.clear()

        if (resultCode != Activity.RESULT_OK) {
            return
        }

        data ?: return

        if (requestCode == REQUEST_AUTO_DISCONNECT_INTERVAL) {
            // Reads the chosen option key. "null" or a missing value becomes a null interval;
            // anything else goes through toInt, which throws NumberFormatException on non-numeric
            // text.
            val intervalStr = data.getSerializableExtra("value") as? String
            val interval = if (intervalStr == null || intervalStr == "null") null else intervalStr.toInt()
            viewModel.autoDisconnectInterval = interval
            // The label is refreshed directly from the parsed value rather than through an
            // observer.
            updateAutoDisconnectInterval(interval)
        }
    }
}

/**
 * The only request code this fragment issues, matched in onActivityResult.
 */
internal const val REQUEST_AUTO_DISCONNECT_INTERVAL = 0
