/*
 * Shows a dialog that asks for fine location permission where the platform needs it, starts a
 * Bluetooth scan through LEDConnectViewModel, and lists discovered LED kits under a status header
 * row. A kit is connected either by a tap or automatically. The view model's ledWallListVersion
 * and state LiveData drive the screen: a list change redraws every row and may trigger
 * auto-connect, while a state change redraws only the header. On CONNECTED the view model is shut
 * down, RESULT_OK goes to the target fragment and the dialog closes. On FAILED an alert is shown
 * first, and its OK button shuts down and closes without sending a result.
 */
package com.galvira.auroraboard.controller

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerView.ViewHolder

import com.galvira.auroraboard.R
import com.galvira.auroraboard.local.WallMatchBits
import com.galvira.auroraboard.service.AllServices

/**
 * View type codes returned by getItemViewType. The header is 0 because it always sits at adapter
 * position 0.
 */
private const val HOLDER_DISCOVERED_DEVICE = 1
private const val HOLDER_HEADER = 0

/**
 * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
 */
private const val REQUEST_ACCESS_FINE_LOCATION = 1000

private const val log_tag = "<AuroraBoard>"

class LEDConnectDialogFragment : DialogFragment() {
    private lateinit var adaptor: LEDConnectAdaptor
    private lateinit var recyclerView: RecyclerView
    private lateinit var linearLayoutManager: LinearLayoutManager
    /**
     * Built on first access, which happens in onCreateDialog. The arguments must already hold
     * "wallMatchBits", as newInstance arranges; otherwise the cast of null to WallMatchBits
     * throws. The provider is scoped to this fragment, so the factory only runs when no view model
     * exists yet for it.
     */
    private val viewModel by lazy {
        val wallMatchBits = arguments?.getSerializable("wallMatchBits") as WallMatchBits

        ViewModelProvider(
            this,
            LEDConnectViewModel.Factory(wallMatchBits)
        ).get(LEDConnectViewModel::class.java)
    }

    companion object {
        /**
         * Use this instead of the constructor so the lazy viewModel can find its WallMatchBits
         * argument.
         */
        fun newInstance(wallMatchBits: WallMatchBits): LEDConnectDialogFragment {
            val args = Bundle().apply {
                putSerializable("wallMatchBits", wallMatchBits)
            }

            return LEDConnectDialogFragment().apply {
                arguments = args
            }
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Observers are bound to the fragment's lifecycle. LiveData delivers only once the owner
        // is started, which is after adaptor is assigned below, so the callbacks can use it.
        viewModel.ledWallListVersion.observe(
            this, {
                onLEDConnectItemListVersionChanged()
            }
        )

        viewModel.state.observe(
            this, {
                onLEDConnectStateChanged(it)
            }
        )

        // Inflated without a parent because setView on the dialog supplies the container.
        val view = LayoutInflater.from(context).inflate(
            R.layout.recycler_view,
            null
        )

        linearLayoutManager = LinearLayoutManager(activity)

        recyclerView = view.findViewById(R.id.recycler_view) as RecyclerView
        recyclerView.setHasFixedSize(false)
        recyclerView.layoutManager = linearLayoutManager
        // With a zero change duration, the frequent notifyItemChanged(0) calls from state updates
        // redraw the header without a cross-fade.
        recyclerView.itemAnimator?.changeDuration = 0L
        adaptor = LEDConnectAdaptor()
        recyclerView.adapter = adaptor

        // If there is no activity, a plain dialog is returned, and the list view and Cancel button
        // are not attached.
        return activity?.let {
            AlertDialog.Builder(it).create().apply {
                setTitle(R.string.activity_led_connect)
                setView(view)
                // The positive slot is labelled Cancel. Tapping it stops the view model's work,
                // and the dialog then closes.
                setButton(DialogInterface.BUTTON_POSITIVE, resources.getText(R.string.Cancel)) { _, _ ->
                    viewModel.shutdown()
                }
            }
        } ?: super.onCreateDialog(savedInstanceState)
    }

    /**
     * Runs on every start, so returning to a started dialog begins a new scan. On API 23 and up,
     * scanning waits for ACCESS_FINE_LOCATION. If the permission is missing, requestPermissions is
     * called and the scan starts later from onRequestPermissionsResult. If there is no activity,
     * no scan starts and the header stays on its initial text.
     */
    override fun onStart() {
        Log.d(log_tag, "<bluetooth><LEDConnectDialogFragment><onStart> BEGIN")

        super.onStart()

        when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.M -> {
                Log.d(log_tag, "<bluetooth><LEDConnectDialogFragment><onStart> This device has Android SDK ${Build.VERSION.SDK_INT} which is Marshmallow ${Build.VERSION_CODES.M} or newer. Discovering Bluetooth peripherals requires ACCESS_FINE_LOCATION permission.")
                val activity = activity
                when {
                    activity == null -> {
                        Log.d(log_tag, "<bluetooth><LEDConnectDialogFragment><onStart> Could not find activity context to check for ACCESS_FINE_LOCATION permission.")
                    }
                    ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED -> {
                        Log.d(log_tag, "<bluetooth><LEDConnectDialogFragment><onStart> The ACCESS_FINE_LOCATION permission has not be granted. Will request permission with requestCode $REQUEST_ACCESS_FINE_LOCATION.")
                        requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), REQUEST_ACCESS_FINE_LOCATION)
                    }
                    else -> {
                        Log.d(log_tag, "<bluetooth><LEDConnectDialogFragment><onStart> The ACCESS_FINE_LOCATION permission has already been granted. Will start scanning.")
                        startScanning()
                    }
                }
            }
            else -> {
                Log.d(log_tag, "<bluetooth><LEDConnectDialogFragment><onStart> This device has Android SDK ${Build.VERSION.SDK_INT} which is older than Marshmallow ${Build.VERSION_CODES.M}. Discovering Bluetooth peripherals does not require ACCESS_FINE_LOCATION permission. Will start scanning.")
                startScanning()
            }
        }

        Log.d(log_tag, "<bluetooth><LEDConnectDialogFragment><onStart> END")
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        Log.d(log_tag, "<bluetooth><LEDConnectDialogFragment><onRequestPermissionsResult> BEGIN. Request code $requestCode.")

        when (requestCode) {
            REQUEST_ACCESS_FINE_LOCATION -> {
                Log.d(log_tag, "<bluetooth><LEDConnectDialogFragment><onRequestPermissionsResult> The request code did match REQUEST_ACCESS_FINE_LOCATION $REQUEST_ACCESS_FINE_LOCATION.")
                when {
                    // An empty grantResults means the request was cancelled. Only index 0 is
                    // checked because exactly one permission was requested.
                    grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED -> {
                        Log.d(log_tag, "<bluetooth><LEDConnectDialogFragment><onRequestPermissionsResult> Permission was granted by the user. Will start scanning.")
                        startScanning()
                    }
                    else -> {
                        Log.d(log_tag, "<bluetooth><LEDConnectDialogFragment><onRequestPermissionsResult> Either the request was cancelled or permission was denied. Will shutdown and dismiss.")
                        // Without the permission, the scan never starts, so the dialog closes
                        // rather than waiting with nothing to show.
                        shutdownAndDismiss()
                    }
                }
            }
            else -> {
                Log.d(log_tag, "<bluetooth><LEDConnectDialogFragment><onRequestPermissionsResult> Unrecognized request code $requestCode.")
            }
        }

        Log.d(log_tag, "<bluetooth><LEDConnectDialogFragment><onRequestPermissionsResult> END")
    }

    /**
     * Passes the fragment's context to the view model. When the fragment is detached and context
     * is null, the scan is skipped.
     */
    private fun startScanning() {
        Log.d(log_tag, "<bluetooth><LEDConnectDialogFragment><startScanning> BEGIN")

        val context = context
        when {
            context == null -> {
                Log.d(log_tag, "<bluetooth><LEDConnectDialogFragment><startScanning> END. Bailing out. Could not get context.")
                return
            }
            else -> viewModel.startScanning(context)
        }

        Log.d(log_tag, "<bluetooth><LEDConnectDialogFragment><startScanning> END")
    }

    /**
     * Every row is rebound. Only the newest, last item is tested for auto-connect, and only while
     * nothing is selected, the item has a kit, and both the kit flag and the global AllServices
     * setting are on. Example: with items [A, B], no selection and B's kit auto-connecting, B is
     * handled exactly as if the user had tapped it.
     */
    private fun onLEDConnectItemListVersionChanged() {
        adaptor.notifyDataSetChanged()

        val items = viewModel.items
        if (items.isNotEmpty()) {
            val item = items[items.lastIndex]
            val kit = item.kit
            if (viewModel.selectedItem == null && kit != null) {
                if (kit.isAutoConnect && AllServices.readIsAutoConnect()) {
                    onLEDConnectItemClicked(item)
                }
            }
        }
    }

    private fun onLEDConnectStateChanged(state: LEDConnectViewModel.State) {
        // Row 0 is the header, which reads state when it binds, so only it needs redrawing here.
        adaptor.notifyItemChanged(0)

        when(state) {
            LEDConnectViewModel.State.CONNECTED -> {
                Log.d(log_tag, "<bluetooth><LEDConnectDialogFragment><onLEDConnectStateChanged> Connecting succeeded! The whole job of this interface is over. Time to put this interface away.")
                shutdownAndSendResultAndDismiss()
            }

            LEDConnectViewModel.State.FAILED -> {
                Log.d(log_tag, "<bluetooth><LEDConnectDialogFragment><onLEDConnectStateChanged> Connecting failed. Inform the user and then put this interface away.")
                val activity = activity
                when {
                    activity == null -> {
                        Log.d(log_tag, "<bluetooth><LEDConnectDialogFragment><onLEDConnectStateChanged> Could not get activity context. Cannot inform the user.")
                    }
                    else -> {
                        // This dialog stays open until the user acts. shutdownAndDismiss runs only
                        // from the alert's OK button.
                        val dialog = AlertDialog.Builder(activity).create().apply {
                            setTitle("Connection Failed")
                            setMessage("Failed to connect with LED kit.")
                            setButton(DialogInterface.BUTTON_POSITIVE, "OK") { _, _ ->
                                shutdownAndDismiss()
                            }
                        }
                        dialog.show()
                    }
                }
            }

            else -> {}
        }
    }

    /**
     * notifyDataSetChanged rebinds every device row, so the rows see the selection the view model
     * now holds and can turn off their click handling.
     */
    private fun onLEDConnectItemClicked(item: LEDConnectItem) {
        Log.d(log_tag, "<bluetooth><LEDConnectDialogFragment><onLEDConnectItemClicked> BEGIN")

        val context = requireContext()
        viewModel.onLEDConnectItemClicked(item, context)
        adaptor.notifyDataSetChanged()

        Log.d(log_tag, "<bluetooth><LEDConnectDialogFragment><onLEDConnectItemClicked> END")
    }

    /**
     * Called when the dialog is cancelled, for example with back or an outside touch. It mirrors
     * the Cancel button by shutting the view model down.
     */
    override fun onCancel(dialog: DialogInterface) {
        Log.d(log_tag, "<bluetooth><LEDConnectDialogFragment><onCancel> BEGIN")

        super.onCancel(dialog)
        viewModel.shutdown()

        Log.d(log_tag, "<bluetooth><LEDConnectDialogFragment><onCancel> END")
    }

    /**
     * The view model is shut down before the result is sent. targetFragment and targetRequestCode
     * come from whoever showed this dialog. The Intent is empty, so only RESULT_OK carries
     * meaning. Without a target, the dialog still closes.
     */
    private fun shutdownAndSendResultAndDismiss() {
        Log.d(log_tag, "<bluetooth><LEDConnectDialogFragment><shutdownAndSendResultAndDismiss> BEGIN")

        viewModel.shutdown()
        val targetFragment = targetFragment
        when {
            targetFragment == null -> {
                Log.d(log_tag, "<bluetooth><LEDConnectDialogFragment><shutdownAndSendResultAndDismiss> No target fragment.")
            }
            else -> {
                Log.d(log_tag, "<bluetooth><LEDConnectDialogFragment><shutdownAndSendResultAndDismiss> Sending result to target fragment.")
                targetFragment.onActivityResult(targetRequestCode, Activity.RESULT_OK, Intent())
            }
        }
        dismiss()

        Log.d(log_tag, "<bluetooth><LEDConnectDialogFragment><shutdownAndSendResultAndDismiss> END")
    }

    private fun shutdownAndDismiss() {
        Log.d(log_tag, "<bluetooth><LEDConnectDialogFragment><shutdownAndDismiss> BEGIN")

        viewModel.shutdown()
        dismiss()

        Log.d(log_tag, "<bluetooth><LEDConnectDialogFragment><shutdownAndDismiss> END")
    }

    // Row 0 is the status header; discovered devices follow it.
    private inner class LEDConnectAdaptor: RecyclerView.Adapter<ViewHolder>() {
        /**
         * One extra row for the header, so an empty device list still shows the status row.
         */
        override fun getItemCount(): Int {
            return viewModel.items.size + 1
        }

        override fun getItemViewType(position: Int): Int {
            return when {
                position == 0 -> HOLDER_HEADER
                else -> HOLDER_DISCOVERED_DEVICE
            }
        }

        /**
         * Header rows use list_led_connect_header and device rows use list_item. getItemViewType
         * only returns the two known codes, so the else branch is not reached through it.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val layoutInflater = LayoutInflater.from(parent.context)

            return when (viewType) {
                HOLDER_HEADER -> {
                    val view = layoutInflater.inflate(
                        R.layout.list_led_connect_header,
                        parent,
                        false
                    )
                    HeaderViewHolder(view)
                }

                HOLDER_DISCOVERED_DEVICE -> {
                    val view = layoutInflater.inflate(
                        R.layout.list_item,
                        parent,
                        false
                    )
                    LEDWallViewHolder(view)
                }

                else -> {
                    throw RuntimeException("LEDConnectDialogFragment: LEDConnectAdaptor: onCreateViewHolder: Unknown view type $viewType.")
                }
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            when (holder) {
                is HeaderViewHolder -> holder.bind()

                is LEDWallViewHolder -> {
                    // Positions are shifted by one for the header. For example, position 1 shows
                    // items[0].
                    val item = viewModel.items[position - 1]
                    holder.bind(item)
                }

                else -> {
                    throw RuntimeException("LEDConnectDialogFragment: LEDConnectAdaptor: onBindViewHolder: Unknown holder type.")
                }
            }
        }
    }

    private inner class HeaderViewHolder(view: View): RecyclerView.ViewHolder(view) {
        private val progressIndicator = itemView.findViewById(R.id.progressIndicator) as ProgressBar
        private val progressStatus = itemView.findViewById(R.id.progressStatus) as TextView

        /**
         * Maps the current state to status text. The spinner is hidden for the terminal states
         * CONNECTED and FAILED. A state with no value yet falls to else and shows "Error".
         */
        fun bind() {
            var setVisibility = View.VISIBLE
            var setText: CharSequence = "Error"

            when (viewModel.state.value)
            {
                LEDConnectViewModel.State.INITIAL -> {
                    setText = "Starting"
                }

                LEDConnectViewModel.State.SCANNING -> {
                    setText = "Scanning"
                }

                LEDConnectViewModel.State.CONNECTING -> {
                    setText = "Connecting"
                }

                LEDConnectViewModel.State.CONNECTED -> {
                    setVisibility = View.GONE
                    setText = "Connected"
                }

                LEDConnectViewModel.State.FAILED -> {
                    setVisibility = View.GONE
                    setText = "Failed"
                }

                else -> {
                    setText = "Error"
                }
            }
            progressIndicator.visibility = setVisibility
            progressStatus.text = setText
        }
    }

    private inner class LEDWallViewHolder(view: View): ViewHolder(view), View.OnClickListener {
        private val label = itemView.findViewById(R.id.label) as TextView
        /**
         * Kept so onClick acts on whatever item this recycled holder last bound.
         */
        private var item: LEDConnectItem? = null

        fun bind(item: LEDConnectItem) {
            this.item = item
            label.text = item.name
            val uuid = item.uuid
            val selectedUUID = viewModel.selectedItem?.uuid
            // Marks the row selected when its uuid equals the view model's selected item's uuid,
            // so the layout can highlight the chosen kit.
            val isSelected = uuid == selectedUUID
            itemView.isSelected = isSelected
            // Once the view model has a selectedItem, every device row drops its listener and
            // stops being clickable, so taps after a choice do nothing.
            if (viewModel.selectedItem == null) {
                itemView.setOnClickListener(this)
                itemView.setClickable(true)
            }
            else {
                itemView.setOnClickListener(null)
                itemView.setClickable(false)
            }
        }

        /**
         * Before the first bind, item is null and a click is ignored.
         */
        override fun onClick(v: View?) {
            item?.let {
                onLEDConnectItemClicked(it)
            }
        }
    }
}
