package com.galvira.auroraboard.controller

import android.content.Context
import android.os.Handler
import android.util.Log

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.galvira.auroraboard.local.BluetoothServiceObserver
import com.galvira.auroraboard.local.LEDWall
import com.galvira.auroraboard.local.WallMatchBits
import com.galvira.auroraboard.service.AllServices
import com.galvira.auroraboard.service.BluetoothServiceLocator

import java.util.UUID

/**
 * Model.
 * @param wallMatchBits Reference to wall match bits.
 */
internal class LEDConnectViewModel(val wallMatchBits: WallMatchBits) : ViewModel() {

    /** Represents the state of bluetooth activity. */
    enum class State { INITIAL, SCANNING, CONNECTING, CONNECTED, FAILED }


    /** Stores the selected LED connect item. */
    var selectedItem: LEDConnectItem? = null
        /**
         * Set by onLEDConnectItemClicked and reset when a connection fails, so later clicks are
         * ignored only while a connection is pending or established.
         */
        private set

    /** Stores connectable LED wall items. */
    private val _items: MutableList<LEDConnectItem> = mutableListOf()
    /** Returns items. */
    val items: List<LEDConnectItem> get() = _items

    /** Stores LED wall list version. */
    private val _ledWallListVersion = MutableLiveData<Int>()
    /** Returns LED wall list version. */
    val ledWallListVersion: LiveData<Int> get() = _ledWallListVersion

    /** Stores state. */
    private val _state = MutableLiveData<State>(State.INITIAL)
    /** Returns state. */
    val state: LiveData<State> get() = _state

    /** Handles concurrency for the bluetooth service observer. */
    private val handler = Handler()
    /** Observer for bluetooth service. */
    private val observer = object : BluetoothServiceObserver {

        /** Manages state. */
        override fun onDidStartScanForWalls() {
            Log.d("<AuroraBoard>", "<bluetooth><StdLEDConnectViewModel><observer><onDidStartScanForWalls> Changing state to SCANNING.")
            // postValue is usable from any thread, but it takes effect later on the main thread. A
            // direct state assignment made before it runs is therefore overwritten.
            _state.postValue(State.SCANNING)
        }

        /** Adds device to list. */
        override fun onDidDiscoverWall(ledWall: LEDWall) {
            Log.d("<AuroraBoard>", "<bluetooth><StdLEDConnectViewModel><observer><onDidDiscoverWall> Discovered LED wall with name \"${ledWall.name}\".")
            // Handler() binds to the looper of the thread that built this model. Discovered walls
            // are always added to _items on that thread, never on the callback's thread.
            handler.post(AddDiscoveredDeviceOneShot(ledWall))
        }

        /** Manages state. */
        override fun onDidStopScanForWalls() {
            Log.d("<AuroraBoard>", "<bluetooth><StdLEDConnectViewModel><observer><onDidStopScanForWalls> Changing state to INITIAL.")
            _state.postValue(State.INITIAL)
        }

        /** Manages state. */
        override fun onWillConnectToWall(ledWall: LEDWall) {
            Log.d("<AuroraBoard>", "<bluetooth><StdLEDConnectViewModel><observer><onWillConnectToWall> Changing state to CONNECTING.")
            _state.postValue(State.CONNECTING)
        }

        /** Manages state. */
        override fun onDidConnectToWall(ledWall: LEDWall) {
            Log.d("<AuroraBoard>", "<bluetooth><StdLEDConnectViewModel><observer><onDidConnectToWall> Changing state to CONNECTED.")
            _state.postValue(State.CONNECTED)
        }

        /** Manages state. */
        override fun onDidFailToConnectToWall(ledWall: LEDWall) {
            Log.d("<AuroraBoard>", "<bluetooth><StdLEDConnectViewModel><observer><onDidFailToConnectToWall> Changing state to FAILED.")
            handler.post { selectedItem = null }
            _state.postValue(State.FAILED)
        }
    }

    /**
     * Handles an LED connect item click.
     * @param item Item clicked by the user.
     * @param context Android application context.
     */
    fun onLEDConnectItemClicked(item: LEDConnectItem, context: Context) {
        Log.d("<AuroraBoard>", "<bluetooth><LEDConnectViewModel><onLEDConnectItemClicked> BEGIN")
        // Only one selection at a time starts a connection; repeated taps cannot start a second
        // connect until the current one fails.
        if (selectedItem != null) {
            return
        }
        selectedItem = item
        // Scanning is stopped before connecting, so the stop callback resets state to INITIAL
        // before CONNECTING is posted.
        stopScanning()
        item.ledWall.connect(context, wallMatchBits)
        Log.d("<AuroraBoard>", "<bluetooth><LEDConnectViewModel><onLEDConnectItemClicked> END")
    }

    /**
     * Starts scanning for LED wall devices.
     * @param context Android application context.
     */
    fun startScanning(context: Context) {
        Log.d("<AuroraBoard>", "<bluetooth><StdLEDConnectViewModel><startScanning> BEGIN Starting scan.")
        val bluetoothService = BluetoothServiceLocator.bluetoothService
        // The observer is registered before the scan starts, so callbacks raised during start-up
        // reach this model.
        bluetoothService.addObserver(observer)
        bluetoothService.startScanning(context)
        // Direct assignment requires the main thread, unlike the observer's postValue calls.
        _state.value = State.SCANNING
        Log.d("<AuroraBoard>", "<bluetooth><StdLEDConnectViewModel><startScanning> END Scanning started.")
    }

    /** Stops scanning. */
    fun stopScanning() {
        Log.d("<AuroraBoard>", "<bluetooth><StdLEDConnectViewModel><stopScanning> BEGIN Stopping scan.")
        val bluetoothService = BluetoothServiceLocator.bluetoothService
        bluetoothService.stopScanning()
        Log.d("<AuroraBoard>", "<bluetooth><StdLEDConnectViewModel><stopScanning> END Scanning stopped.")
    }

    /** Cleanly shuts down. */
    fun shutdown() {
        Log.d("<AuroraBoard>", "<bluetooth><StdLEDConnectViewModel><shutdown> BEGIN Starting shutdown.")
        val bluetoothService = BluetoothServiceLocator.bluetoothService
        bluetoothService.stopScanning()
        // Detaching the observer stops callbacks from posting into a cleared model.
        bluetoothService.removeObserver(observer)
        _state.value = State.INITIAL
        Log.d("<AuroraBoard>", "<bluetooth><StdLEDConnectViewModel><shutdown> END Finished shutting down.")
    }

    /** Called when instance is destroyed. */
    override fun onCleared() {
        Log.d("<AuroraBoard>", "<bluetooth><StdLEDConnectViewModel><onCleared> BEGIN")
        super.onCleared()
        shutdown()
        Log.d("<AuroraBoard>", "<bluetooth><StdLEDConnectViewModel><onCleared> END")
    }

    /**
     * Adds a newly discovered LED wall to the items.
     * @param device Newly discovered device.
     */
    inner class AddDiscoveredDeviceOneShot(private val device: LEDWall) : Runnable {
        override fun run() {
            val serialNumber = device.serialNumber
            for (item in _items) {
                // Duplicates are matched only by serial number. Walls with a null serial are never
                // treated as duplicates and are always added.
                if (serialNumber != null && serialNumber == item.ledWall.serialNumber) {
                    Log.d("<AuroraBoard>", "<AddDiscoveredDeviceOneShot><run> Wall with name \"${device.name}\" already in list. Skipping.")
                    return
                }
            }
            // The kit is looked up only when a serial is known. A null kit makes the item name
            // fall back to the wall's display name.
            val kit = serialNumber?.let { AllServices.readKit(it) }
            // A random UUID with its dashes removed gives 32 hex characters.
            val id = UUID.randomUUID().toString().replace("-", "")
            _items.add(LEDConnectItem(id, device, kit))
            // The counter starts at 1 and only increases. Observers react to the change, not to
            // the number.
            _ledWallListVersion.postValue(_ledWallListVersion.value?.let { it + 1} ?: 1)
        }
    }

    /** Handles creation of instances. */
    class Factory(val wallMatchBits: WallMatchBits) : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // This needs a public constructor taking only WallMatchBits. Otherwise getConstructor
            // throws NoSuchMethodException.
            return modelClass.getConstructor(WallMatchBits::class.java).newInstance(wallMatchBits)
        }
    }

}
