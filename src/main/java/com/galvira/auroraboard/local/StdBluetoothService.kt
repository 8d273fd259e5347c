/*
 * Finds LED walls over Bluetooth LE, connects to one at a time, and streams hold-lighting data to
 * it as chunked GATT writes. Scanning filters advertisements by a service UUID and by a name
 * substring, wraps each new match in an inner StdLEDWall and hands it to observers, and ends on
 * its own through reset after the scan period. Connecting stores the wall as the service's single
 * ledWall, then goes through GATT connection, service discovery and the RX characteristic lookup,
 * while an 8-second tolerance timer fails and disconnects an attempt that stalls. Once connected,
 * display encodes placements by the wall's API level and sends one chunk per acknowledged write,
 * queuing later requests behind the current one, while an optional auto-disconnect timer restarts
 * on each display. start must run first, because every timer is posted to the Handler it creates.
 */
package com.galvira.auroraboard.local

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Handler
import android.os.HandlerThread
import android.util.Log

import com.galvira.auroraboard.model.ClimbPlacementMinimalData
import com.galvira.auroraboard.model.PlacementRole
import com.galvira.auroraboard.service.AllServices

/**
 * Holds at most one wall in ledWall, and both connect and startScanning refuse to run while it is
 * set, so scanning and a connection never overlap. ledKitNameSubstring filters discovered device
 * names, and ledsPerHold is passed only to the API level 2 byte encoding.
 */
class StdBluetoothService(private val pixelsPerHold: Int, private val ledKitNameSubstring: String, private val ledsPerHold: Int) : BluetoothService {
    /**
     * Assigned only by start; any timer method called before start throws, because the lateinit
     * property is still uninitialized.
     */
    private lateinit var handler: Handler
    /**
     * Both caches are filled lazily from a Context by the private getters; a null result is not
     * cached, so the lookup is retried on the next call.
     */
    private var bluetoothAdapter: BluetoothAdapter? = null
    private var bluetoothManager: BluetoothManager? = null
    /**
     * Set as soon as connect begins, not only after service discovery, so isConnected and the
     * guards in connect and startScanning already treat a wall that is still connecting as the
     * current wall.
     */
    private var ledWall: LEDWall? = null
    private var scanning = false
    private val scanPeriod = (5 * 60 * 2 * 1000).toLong() // 10 minutes.
    /**
     * Posted by startScanning for scanPeriod milliseconds; when it fires, reset stops the scan,
     * forgets discovered devices and disconnects any current wall.
     */
    private val resetRunnable = object: Runnable {
        override fun run() {
            Log.d("<AuroraBoard>", "<bluetooth><StdBluetoothService><resetRunnable><run> The scan period expired. Will reset to stop scanning.")
            reset()
        }
    }
    /**
     * Posted by rescheduleConnectingToleranceTimeout when connect starts, and removed in
     * onServicesDiscovered once the RX characteristic is found; if it runs first, the attempt is
     * treated as failed.
     */
    private val connectingToleranceRunnable = object: Runnable {
        override fun run() {
            Log.d("<AuroraBoard>", "<bluetooth><StdBluetoothService><connectingToleranceRunnable><run> BEGIN")
            connectingToleranceTimedOut()
            Log.d("<AuroraBoard>", "<bluetooth><StdBluetoothService><connectingToleranceRunnable><run> END")
        }
    }
    /**
     * Holds every device reported during the current scan, including ones skipped by the name
     * filter, so each device is logged and reported at most once; reset clears it so a new scan
     * reports them again.
     */
    private val discoveredDevices = mutableListOf<BluetoothDevice>()
    private val leScanCallback = object: BluetoothAdapter.LeScanCallback {
        // Called for each advertisement that passes the service UUID filter given to startLeScan;
        // repeated reports of a known device are ignored.
        override fun onLeScan(device: BluetoothDevice, rssi: Int, scanRecord: ByteArray) {
            if (!discoveredDevices.contains(device)) {
                // A device without a name is treated as having an empty name, so it only passes
                // the filter when the name substring test still succeeds.
                val name: String = device.name ?: ""
                Log.d("<AuroraBoard>", "<bluetooth><StdBluetoothService><leScanCallback><onLeScan> Discovered a device with name \"" + name + "\".")
                discoveredDevices.add(device)
                if (!name.contains(ledKitNameSubstring)) {
                    Log.d("<AuroraBoard>", "<bluetooth><StdBluetoothService><leScanCallback><onLeScan> Device name is \"" + name + "\". Required to have substring \"" + ledKitNameSubstring + "\". Skipping.")
                    return
                }
                // Each newly discovered device that passes the filter gets a fresh StdLEDWall,
                // which observers use later to call connect.
                val ledWall = StdLEDWall(device)
                notifyDidDiscoverWall(ledWall)
            }
        }
    }
    private val observers = mutableSetOf<BluetoothServiceObserver>()

    /**
     * Inner class, so its callbacks read and change the outer service's ledWall, timers and
     * observer notifications directly.
     */
    inner class StdLEDWall(private val device: BluetoothDevice): LEDWall {
        // Set by connect and cleared by disconnectCleanUp; matches and display both treat null as
        // not connected and refuse to act.
        private var wallMatchBits: WallMatchBits? = null
        override val name: String get() {
            return device.name
        }

        // Cuts the device name at the first '#' or '@'. For "Wall#AB12@3" the first match is the
        // '#' at index 4, so the slice 0..3 gives "Wall". A name that begins with one of these
        // characters yields an empty display name, because the range becomes 0..-1.
        override val displayName: String get() {
            val name = this.name
            val regex = Regex("[#@]")
            val match = regex.find(name)
            if (match != null) {
                val displayName = name.slice(IntRange(0, match.range.first - 1))
                Log.d("<AuroraBoard>", "<bluetooth><StdBluetoothService><LEDWall><getDisplayName> END The cleaned up display name is \"" + displayName + "\".")
                return displayName
            }
            Log.d("<AuroraBoard>", "<bluetooth><StdBluetoothService><LEDWall><getDisplayName> END The display name is just the raw device name \"" + name + "\".")
            return name
        }

        // Takes the letters and digits after the first '#', ignoring case. For "Wall#AB12@3" the
        // match "#AB12" spans 4..8, and slicing 5..8 drops the '#' to give "AB12"; the '@' ends
        // the match because it is not in the class.
        override val serialNumber: String? get() {
            val name = this.name
            val regex = Regex("#[a-z0-9]+", RegexOption.IGNORE_CASE)
            val match = regex.find(name)
            if (match != null) {
                val range = match.range
                val serialNumber = name.slice(IntRange(range.first + 1, range.last))
                Log.d("<AuroraBoard>", "<bluetooth><StdBluetoothService><LEDWall><getSerialNumber> END The device serial number is \"" + serialNumber + "\".")
                return serialNumber
            }
            Log.d("<AuroraBoard>", "<bluetooth><StdBluetoothService><LEDWall><getSerialNumber> END The device has no serial number.")
            return null
        }

        // Reads the digits after the first '@'. For "Wall#AB12@3" the match "@3" spans 9..10, so
        // "3" is parsed to 3; a run of digits too large for an Int makes toInt throw
        // NumberFormatException.
        override val aPILevel: Int get() {
            val name = this.name
            val regex = Regex("@[0-9]+", RegexOption.IGNORE_CASE)
            val match = regex.find(name)
            if (match != null) {
                val range = match.range
                val matchedString = name.slice(IntRange(range.first + 1, range.last))
                Log.d("<AuroraBoard>", "<bluetooth><StdBluetoothService><LEDWall><getAPILevel> END The peripheral's API level is " + matchedString + ".")
                val apiLevel = matchedString.toInt()
                return apiLevel
            }
            // Names without an '@' part are treated as level 2, which selects the V2 byte encoding
            // in display.
            val apiLevel = 2
            Log.d("<AuroraBoard>", "<bluetooth><StdBluetoothService><LEDWall><getAPILevel> END The peripheral is not exposing its API level in its name. Assuming \"" + apiLevel.toString() + "\".")
            return 2
        }

        private var gatt: BluetoothGatt? = null
        // Null until the first connect, which sets STATE_CONNECTING before calling connectGatt, so
        // the first callback sees the connecting state as the old state.
        private var gattState: Int? = null
        // Found during service discovery; sendChunk writes every chunk to it, and
        // disconnectCleanUp clears it.
        private var rxCharacteristic: BluetoothGattCharacteristic? = null
        private val gattCallback = object: BluetoothGattCallback() {
            // Trace of a normal connection: connect stores CONNECTING, the callback moves it to
            // CONNECTED and starts discovery. A later drop to DISCONNECTED arrives with old state
            // CONNECTED, so it takes the first branch and runs cleanup instead of reporting a
            // failed attempt.
            override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
                Log.d("<AuroraBoard>", "<bluetooth><StdBluetoothService><LEDWall><gattCallback><onConnectionStateChange> BEGIN Status " + status.toString() + ". New state " + newState.toString() + ".")
                val oldGattState = gattState
                gattState = newState
                // Only a change away from the connecting state decides whether the connection attempt succeeded.
                if (oldGattState == null || oldGattState != BluetoothProfile.STATE_CONNECTING) {
                    if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                        disconnectCleanUp()
                        Log.d("<AuroraBoard>", "<bluetooth><StdBluetoothService><LEDWall><gattCallback><onConnectionStateChange> END Disconnected.")
                    }
                    return
                }
                // The link being up does not yet count as connected; observers are told only after
                // onServicesDiscovered finds the RX characteristic.
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    gatt.discoverServices()
                    Log.d("<AuroraBoard>", "<bluetooth><StdBluetoothService><LEDWall><gattCallback><onConnectionStateChange> END Successfully connected. Started service discovery.")
                    return
                } else {
                    // Observers hear the failure first, then disconnect sends the will and did
                    // disconnect notifications and runs cleanup.
                    notifyDidFailToConnectToWall(this@StdLEDWall)
                    disconnect()
                    Log.d("<AuroraBoard>", "<bluetooth><StdBluetoothService><LEDWall><gattCallback><onConnectionStateChange> END Failed to connect.")
                    return
                }
            }

            override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
                Log.d("<AuroraBoard>", "<bluetooth><StdBluetoothService><LEDWall><gattCallback><onServicesDiscovered> BEGIN Status " + status.toString() + ".")
                // After disconnect or a newer connect the stored gatt is null or a different
                // object, so discovery results from an abandoned attempt cannot mark the wall as
                // connected.
                if (gatt != this@StdLEDWall.gatt) {
                    Log.d("<AuroraBoard>", "<bluetooth><StdBluetoothService><LEDWall><gattCallback><onServicesDiscovered> END This connection attempt is no longer current. Ignoring.")
                    return
                }
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    val bluetoothGattService = gatt.getService(UARTServiceUUID)
                    if (bluetoothGattService != null) {
                        val characteristic = bluetoothGattService.getCharacteristic(RXCharacteristicUUID)
                        if (characteristic != null) {
                            Log.d("<AuroraBoard>", "<bluetooth><StdBluetoothService><LEDWall><gattCallback><onServicesDiscovered> We are finally fully connected to the peripheral's service!")
                            // Cleared before notifying, so the tolerance timer cannot later tear
                            // down a link that has already finished connecting.
                            clearConnectingToleranceTimeout()
                            // gatt was stored by connect, so a disconnect() before discovery
                            // finishes also disconnects the link.
                            this@StdLEDWall.rxCharacteristic = characteristic
                            // connect already stored this wall; assigning it again keeps ledWall
                            // pointing at the wall that has finished connecting.
                            ledWall = this@StdLEDWall
                            notifyDidConnectToWall(this@StdLEDWall)
                            // The stored interval is in seconds and the handler needs
                            // milliseconds, so 300 becomes 300000; with no stored interval, no
                            // auto-disconnect timer is set.
                            val autoDisconnectInterval = AllServices.readAutoDisconnectInterval()
                            if (autoDisconnectInterval != null) {
                                Log.d("<AuroraBoard>", "<bluetooth><StdBluetoothService><LEDWall><gattCallback><onServicesDiscovered> The autoDisconnectInterval is " + autoDisconnectInterval.toString() + " seconds.")
                                this@StdBluetoothService.autoDisconnectInterval = (autoDisconnectInterval * 1000).toLong()
                                rescheduleAutoDisconnectTimeout()
                            }
                            Log.d("<AuroraBoard>", "<bluetooth><StdBluetoothService><LEDWall><gattCallback><onServicesDiscovered> END Ended successfully.")
                            return
                        }
                        Log.d("<AuroraBoard>", "<bluetooth><StdBluetoothService><LEDWall><gattCallback><onServicesDiscovered> Could not get characterisitc.")
                    } else {
                        Log.d("<AuroraBoard>", "<bluetooth><StdBluetoothService><LEDWall><gattCallback><onServicesDiscovered> Could not get GATT service.")
                    }
                }
                // Reached for a non-success status and also when the UART service or the RX
                // characteristic is missing, so every one of these cases ends in a failure
                // notification and a disconnect.
                Log.d("<AuroraBoard>", "<bluetooth><StdBluetoothService><LEDWall><gattCallback><onServicesDiscovered> FAILED. Received status " + status.toString() + ".")
                notifyDidFailToConnectToWall(this@StdLEDWall)
                disconnect()
                Log.d("<AuroraBoard>", "<bluetooth><StdBluetoothService><LEDWall><gattCallback><onServicesDiscovered> END Ended in the error case.")
            }

            // Each acknowledged write moves the transfer to the next chunk, so only one write is
            // ever outstanding on the characteristic at a time.
            override fun onCharacteristicWrite(gatt: BluetoothGatt?, characteristic: BluetoothGattCharacteristic?, status: Int) {
                Log.d("<AuroraBoard>", "<bluetooth><StdBluetoothService><LEDWall><gattCallback><onCharacteristicWrite> BEGIN")
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    Log.d("<AuroraBoard>", "<bluetooth><StdBluetoothService><LEDWall><gattCallback><onCharacteristicWrite> The status was success. Will attempt to send next chunk of data.")
                    sendChunk()
                } else {
                    Log.d("<AuroraBoard>", "<bluetooth><StdBluetoothService><LEDWall><gattCallback><onCharacteristicWrite> The status was not success. It was " + status.toString() + ". Will not attempt to send next chunk of data.")
                    // A failed write drops only the buffer being sent; queued entries in
                    // dataBacklog remain and are sent after the next sendBytes call's data has
                    // finished.
                    cleanUpAfterSendingData()
                }
                Log.d("<AuroraBoard>", "<bluetooth><StdBluetoothService><LEDWall><gattCallback><onCharacteristicWrite> END")
            }
        }

        // Refuses to start while scanning or while any wall is already current, which keeps a
        // single connection attempt at a time.
        override fun connect(context: Context, wallMatchBits: WallMatchBits) {
            Log.d("<AuroraBoard>", "<bluetooth><StdBluetoothService><LEDWall><connect> BEGIN")
            if (scanning) {
                Log.d("<AuroraBoard>", "<bluetooth><bug><StdBluetoothService><LEDWall><connect> END The StdBluetoothService is currently scanning. Bailing out.")
                return
            }
            if (ledWall != null) {
                Log.d("<AuroraBoard>", "<bluetooth><bug><StdBluetoothService><LEDWall><connect> END The StdBluetoothService is already connected to a wall. Bailing out.")
                return
            }
            Log.d("<AuroraBoard>", "<bluetooth><StdBluetoothService><LEDWall><connect> Not currently scanning and not currently connected to a wall. Continuing to start connecting.")
            notifyWillConnectToWall(this@StdLEDWall)
            // Claiming ledWall before connectGatt makes any other connect call bail out while this
            // attempt is still in progress.
            this@StdBluetoothService.ledWall = this@StdLEDWall
            this.wallMatchBits = wallMatchBits
            gattState = BluetoothProfile.STATE_CONNECTING
            // The tolerance timer starts before connectGatt, so the period also covers a
            // connectGatt call that never reports back.
            rescheduleConnectingToleranceTimeout()
            // autoConnect is false, so this is a direct connection attempt to the device.
            gatt = device.connectGatt(context, false, gattCallback)
            Log.d("<AuroraBoard>", "<bluetooth><StdBluetoothService><LEDWall><connect> END")
        }

        // Also reached from connection failures, the tolerance and auto-disconnect timers, reset
        // and the service's disconnect.
        override fun disconnect() {
            Log.d("<AuroraBoard>", "<bluetooth><StdBluetoothService><LEDWall><disconnect> BEGIN")
            notifyWillDisconnectFromWall(this)
            gatt?.disconnect()
            // Cleanup runs here at once and closes the gatt, without waiting for the stack to
            // report STATE_DISCONNECTED. A late callback may still run cleanup again. Cleanup must
            // therefore stay repeatable.
            disconnectCleanUp()
            Log.d("<AuroraBoard>", "<bluetooth><StdBluetoothService><LEDWall><disconnect> END")
        }

        // Repeatable: every field is simply reset, and the null-safe close does nothing once gatt
        // is null.
        private fun disconnectCleanUp() {
            Log.d("<AuroraBoard>", "<bluetooth><StdBluetoothService><LEDWall><disconnectCleanUp> BEGIN")
            this.wallMatchBits = null
            this.gatt?.close()
            this.gatt = null
            gattState = BluetoothProfile.STATE_DISCONNECTED
            this.rxCharacteristic = null
            // Service-wide state is cleared only when this wall is still the current one, so
            // cleanup of an older wall cannot drop a wall that connected after it.
            if (this@StdBluetoothService.ledWall == this) {
                this@StdBluetoothService.ledWall = null
                this@StdBluetoothService.autoDisconnectInterval = null
                clearAutoDisconnectTimeout()
                clearConnectingToleranceTimeout()
            }
            // Observers are told about the disconnect each time cleanup runs, whether or not this
            // wall was the current one.
            notifyDidDisconnectFromWall(this)
            Log.d("<AuroraBoard>", "<bluetooth><StdBluetoothService><LEDWall><disconnectCleanUp> END")
        }

        // Compares against the bits stored by connect; getConnectionKind uses this to tell whether
        // the connected wall fits the requested layout.
        override fun matches(wallMatchBits: WallMatchBits): Boolean {
            val myWallMatchBits = this.wallMatchBits
            if (myWallMatchBits == null) {
                Log.d("<AuroraBoard>", "<bluetooth><bug><StdBluetoothService><LEDWall><matches> END This wall's wall match bits are null. They should not be at this point of execution. Forced to return false.")
                return false
            }
            return myWallMatchBits == wallMatchBits
        }

        // A non-null bytes means a transfer is in progress; bytesIndex is the position of the next
        // byte to send.
        private var bytes: MutableList<Int>? = null
        private var bytesIndex: Int = 0
        // First-in first-out queue of payloads that arrived while another transfer was still
        // running.
        private val dataBacklog = mutableListOf<MutableList<Int>>()

        // The bytes are sent only when the caller's wall match bits equal the ones given to
        // connect.
        override fun display(climbPlacementMinimalData: List<ClimbPlacementMinimalData>, wallMatchBits: WallMatchBits, climbUUID: String?) {
            Log.d("<AuroraBoard>", "<bluetooth><StdBluetoothService><LEDWall><display> BEGIN")
            // Runs before the checks, so every display request, even one that bails out, restarts
            // the auto-disconnect countdown.
            rescheduleAutoDisconnectTimeout()
            val myWallMatchBits = this.wallMatchBits
            if (myWallMatchBits == null) {
                Log.d("<AuroraBoard>", "<bluetooth><bug><StdBluetoothService><LEDWall><display> END This wall's wall match bits are null. They should not be at this point of execution. Bailing out.")
                return
            }
            if (myWallMatchBits != wallMatchBits) {
                Log.d("<AuroraBoard>", "<bluetooth><StdBluetoothService><LEDWall><display> END This wall has wall match bits are " + myWallMatchBits.toString() + ". Caller would like to display a climb on a wall with wall match bits " + wallMatchBits.toString() + ". The wall match bits don't match so the climb cannot be displayed on this wall. Bailing out.")
                return
            }
            if (climbUUID != null) {
                // The exhibit is recorded before the payload is sent, with a null serial number
                // when the device name has no '#' part.
                AllServices.saveExhibit(climbUUID, serialNumber)
            }

            // Placement roles are indexed by id for the byte encoders; if two roles share an id,
            // the later one in the list wins.
            val roleByID = mutableMapOf<Int, PlacementRole>()
            val placementRoles = AllServices.readPlacementRoles()
            for (placementRole in placementRoles) {
                roleByID[placementRole.id] = placementRole
            }

            var bytes: MutableList<Int>
            // For "Wall@2" or a name without '@' the level is 2, so the V2 encoder runs with
            // ledsPerHold; "Wall@3" and above use the V3 encoder.
            if (aPILevel < 3) {
                bytes = prepBytesV2(climbPlacementMinimalData, roleByID, ledsPerHold).toMutableList()
            } else {
                bytes = prepBytesV3(climbPlacementMinimalData, roleByID).toMutableList()
            }

            Log.d("<AuroraBoard>", "<bluetooth><StdBluetoothService><LEDWall><display> Will send " + bytes.size + " bytes to peripheral.")
            sendBytes(bytes)

            Log.d("<AuroraBoard>", "<bluetooth><StdBluetoothService><LEDWall><display> END")
        }

        // Starts a transfer at once when none is running; otherwise the payload waits in
        // dataBacklog until sendChunk reaches it.
        private fun sendBytes(bytes: MutableList<Int>) {
            Log.d("<AuroraBoard>", "<bluetooth><StdBluetoothService><LEDWall><sendBytes> BEGIN bytes count " + bytes.size.toString())
            if (this.bytes != null) {
                Log.d("<AuroraBoard>", "<bluetooth><StdBluetoothService><LEDWall><sendBytes> backloging data onto the queue")
                dataBacklog.add(bytes)
                Log.d("<AuroraBoard>", "<bluetooth><StdBluetoothService><LEDWall><sendBytes> END data has been added to the backlog.")
                return
            }
            this.bytes = bytes
            this.bytesIndex = 0
            sendChunk()

            Log.d("<AuroraBoard>", "<bluetooth><StdBluetoothService><LEDWall><sendBytes> END")
        }

        // Sends the next slice of bytes, or moves on to the next queued payload once the current
        // one is done, ending the transfer when the queue is empty.
        private fun sendChunk() {
            Log.d("<AuroraBoard>", "<bluetooth><StdBluetoothService><LEDWall><sendChunk> BEGIN")
            val gatt = this.gatt
            val characteristic = this.rxCharacteristic
            val bytes = this.bytes
            var bytesIndex = this.bytesIndex
            // gatt and rxCharacteristic are cleared by disconnectCleanUp, so a transfer in
            // progress at disconnect ends here on its next step.
            if (gatt == null) {
                Log.d("<AuroraBoard>", "<bluetooth><StdBluetoothService><LEDWall><sendChunk> END gatt is null. Bailing out.")
                cleanUpAfterSendingData()
                return
            }
            if (characteristic == null) {
                Log.d("<AuroraBoard>", "<bluetooth><StdBluetoothService><LEDWall><sendChunk> END characteristic is null. Bailing out.")
                cleanUpAfterSendingData()
                return
            }
            if (bytes == null) {
                Log.d("<AuroraBoard>", "<bluetooth><StdBluetoothService><LEDWall><sendChunk> END bytes is null. Bailing out.")
                cleanUpAfterSendingData()
                return
            }

            val totalLength = bytes.size
            val remaining = totalLength - bytesIndex
            if (remaining > 0) {
                Log.d("<AuroraBoard>", "<bluetooth><StdBluetoothService><LEDWall><sendChunk> There are still " + remaining + " remaining to send to the peripheral. Will send the next chunk.")
                // Each write carries at most bluetoothChunkSize bytes. With a chunk size of 20, a
                // 45-byte payload goes out as 20, 20 and 5 bytes over three write callbacks.
                val length = if (remaining >= bluetoothChunkSize) { bluetoothChunkSize } else { remaining }
                val array = ByteArray(length);
                for (i in 0..length - 1) {
                    // toByte keeps the low eight bits, so a value of 200 becomes -56 in Kotlin but
                    // is sent as the same byte.
                    array[i] = bytes[bytesIndex + i].toByte()
                }
                // The index moves forward before the write, so the next onCharacteristicWrite
                // callback continues from the following byte.
                this.bytesIndex = this.bytesIndex + length
                characteristic.setValue(array)
                // The write completes asynchronously; onCharacteristicWrite calls sendChunk again,
                // which is what drives the loop.
                gatt.writeCharacteristic(characteristic)
            } else {
                if (0 < dataBacklog.size) {
                    Log.d("<AuroraBoard>", "<bluetooth><StdBluetoothService><LEDWall><sendChunk> picking up from data backlog queue")
                    this.bytes = dataBacklog.removeAt(0)
                    this.bytesIndex = 0
                    // The recursive call starts the queued payload straight away; an empty queued
                    // payload goes straight to the entry after it.
                    sendChunk()
                } else {
                    Log.d("<AuroraBoard>", "<bluetooth><StdBluetoothService><LEDWall><sendChunk> No more chunks remaining to send to the peripheral.")
                    cleanUpAfterSendingData()
                }
            }
            Log.d("<AuroraBoard>", "<bluetooth><StdBluetoothService><LEDWall><sendChunk> END")
        }

        // Resetting bytes to null is what lets the next sendBytes call start a transfer instead of
        // queuing.
        private fun cleanUpAfterSendingData() {
            Log.d("<AuroraBoard>", "<bluetooth><StdBluetoothService><LEDWall><cleanUpAfterSendingData> BEGIN")
            bytes = null
            bytesIndex = 0
            Log.d("<AuroraBoard>", "<bluetooth><StdBluetoothService><LEDWall><cleanUpAfterSendingData> END")
        }
    }

    /**
     * In milliseconds; null means no auto-disconnect. It is set after a successful service
     * discovery and cleared when the current wall is cleaned up.
     */
    private var autoDisconnectInterval: Long? = null
    private val autoDisconnectRunnable = object : Runnable {
        override fun run() {
            Log.d("<AuroraBoard>", "<bluetooth><StdBluetoothService><autoDisconnectRunnable><run> BEGIN")
            autoDisconnectTimedOut()
            Log.d("<AuroraBoard>", "<bluetooth><StdBluetoothService><autoDisconnectRunnable><run> END")
        }
    }

    /**
     * Removes any pending run first, so only one auto-disconnect is ever scheduled and it counts
     * from the latest call.
     */
    fun rescheduleAutoDisconnectTimeout() {
        Log.d("<AuroraBoard>", "<bluetooth><StdBluetoothService><rescheduleAutoDisconnectTimeout> BEGIN")
        clearAutoDisconnectTimeout()
        val autoDisconnectInterval = this.autoDisconnectInterval
        // Without an interval the old timer is still cleared, so display never leaves a stale
        // auto-disconnect pending.
        if (autoDisconnectInterval == null) {
            Log.d("<AuroraBoard>", "<bluetooth><StdBluetoothService><rescheduleAutoDisconnectTimeout> END The current user does not have an auto disconnect interval. Bailing out.")
            return
        }
        handler.postDelayed(autoDisconnectRunnable, autoDisconnectInterval)
        Log.d("<AuroraBoard>", "<bluetooth><StdBluetoothService><rescheduleAutoDisconnectTimeout> END Auto disconnect successfully scheduled.")
    }

    fun clearAutoDisconnectTimeout() {
        Log.d("<AuroraBoard>", "<bluetooth><StdBluetoothService><clearAutoDisconnectTimeout> BEGIN")
        handler.removeCallbacks(autoDisconnectRunnable)
        Log.d("<AuroraBoard>", "<bluetooth><StdBluetoothService><clearAutoDisconnectTimeout> END")
    }

    /**
     * Runs on the handler thread once the interval passes with no display call, and disconnects
     * whichever wall is current.
     */
    fun autoDisconnectTimedOut() {
        Log.d("<AuroraBoard>", "<bluetooth><StdBluetoothService><autoDisconnectTimedOut> BEGIN")
        ledWall?.disconnect()
        Log.d("<AuroraBoard>", "<bluetooth><StdBluetoothService><autoDisconnectTimedOut> END")
    }

    /**
     * 8 * 1000 gives 8000 ms for a connection attempt to reach onServicesDiscovered.
     */
    private var connectingTolerancePeriod = (8 * 1000).toLong() // 8 seconds.
    fun rescheduleConnectingToleranceTimeout() {
        Log.d("<AuroraBoard>", "<bluetooth><StdBluetoothService><rescheduleConnectingToleranceTimeout> BEGIN")
        clearConnectingToleranceTimeout()
        handler.postDelayed(connectingToleranceRunnable, connectingTolerancePeriod)
        Log.d("<AuroraBoard>", "<bluetooth><StdBluetoothService><rescheduleConnectingToleranceTimeout> END")
    }

    fun clearConnectingToleranceTimeout() {
        Log.d("<AuroraBoard>", "<bluetooth><StdBluetoothService><clearConnectingToleranceTimeout> BEGIN")
        handler.removeCallbacks(connectingToleranceRunnable)
        Log.d("<AuroraBoard>", "<bluetooth><StdBluetoothService><clearConnectingToleranceTimeout> END")
    }

    /**
     * The wall is kept in a local value because disconnect clears ledWall; observers receive the
     * failure only after the disconnect notifications.
     */
    fun connectingToleranceTimedOut() {
        Log.d("<AuroraBoard>", "<bluetooth><StdBluetoothService><connectingToleranceTimedOut> BEGIN")
        val wall = ledWall
        if (wall != null) {
            wall.disconnect()
            notifyDidFailToConnectToWall(wall)
        }
        Log.d("<AuroraBoard>", "<bluetooth><StdBluetoothService><connectingToleranceTimedOut> END")
    }

    override fun isBluetoothSupported(context: Context): Boolean {
        // Checks the device for the Bluetooth LE system feature, which scanning and GATT
        // connections require.
        val result = context.packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)
        if (!result) {
            Log.d("<AuroraBoard>", "<bluetooth><StdBluetoothService><isBluetoothSupported> Bluetooth is not supported.")
        }
        return result
    }

    private fun getBluetoothManager(context: Context): BluetoothManager? {
        if (bluetoothManager == null) {
            // as? yields null when the system service is missing or not a BluetoothManager,
            // leaving the cache empty for a retry.
            bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
        }
        return bluetoothManager
    }

    private fun getBluetoothAdapter(context: Context): BluetoothAdapter? {
        if (bluetoothAdapter == null) {
            val bluetoothManager = getBluetoothManager(context)
            if (bluetoothManager == null) {
                return null
            }
            // The adapter can be null on a device without one; the getter then returns null and
            // tries again on the next call.
            bluetoothAdapter = bluetoothManager.adapter
        }
        return bluetoothAdapter
    }

    /**
     * Returns false when no adapter can be obtained, as well as when the adapter is switched off.
     */
    override fun isBluetoothEnabled(context: Context): Boolean {
        val bluetoothAdapter = getBluetoothAdapter(context)
        if (bluetoothAdapter == null) {
            Log.d("<AuroraBoard>", "<bluetooth><StdBluetoothService><isBluetoothEnabled> Could not get BluetoothAdaptor. Returning false.")
            return false
        }
        return bluetoothAdapter.isEnabled
    }

    /**
     * The caller launches this intent so the system can ask the user to switch Bluetooth on.
     */
    override fun enableBluetoothIntentFactory(): Intent {
        return Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
    }

    /**
     * Creates the background thread whose Handler runs the scan, tolerance and auto-disconnect
     * timers; it must run before scanning, connecting or displaying.
     */
    override fun start() {
        Log.d("<AuroraBoard>", "<bluetooth><StdBluetoothService><start> BEGIN Starting service.")
        val handlerThread = HandlerThread("StdBluetoothService Thread")
        handlerThread.start()
        handler = Handler(handlerThread.looper)
        Log.d("<AuroraBoard>", "<bluetooth><StdBluetoothService><start> END Service started.")
    }

    /**
     * Also true while a connection attempt is still in progress, because connect sets ledWall
     * first.
     */
    override fun isConnected(): Boolean {
        return ledWall != null
    }

    /**
     * With no current wall the answer is DISCONNECTED; otherwise the wall's stored match bits
     * decide between the two connected kinds.
     */
    override fun getConnectionKind(wallMatchBits: WallMatchBits): ConnectionKind {
        val wall = ledWall ?: return ConnectionKind.DISCONNECTED
        if (wall.matches(wallMatchBits)) {
            return ConnectionKind.CONNECTED_DOES_MATCH
        } else {
            return ConnectionKind.CONNECTED_DOES_NOT_MATCH
        }
    }

    override fun disconnect() {
        Log.d("<AuroraBoard>", "<bluetooth><StdBluetoothService><disconnect> BEGIN")
        ledWall?.disconnect()
        Log.d("<AuroraBoard>", "<bluetooth><StdBluetoothService><disconnect> END")
    }

    /**
     * Removes the pending reset first, so a reset started directly and one started by the timer do
     * not run twice for the same scan.
     */
    private fun reset() {
        Log.d("<AuroraBoard>", "<bluetooth><StdBluetoothService><reset> BEGIN")
        handler.removeCallbacks(resetRunnable)
        stopScanning()
        discoveredDevices.clear()
        ledWall?.disconnect()
        Log.d("<AuroraBoard>", "<bluetooth><StdBluetoothService><reset> END")
    }

    /**
     * Forwards to the current wall; with no wall the request is dropped.
     */
    override fun display(climbPlacementMinimalData: List<ClimbPlacementMinimalData>, wallMatchBits: WallMatchBits, climbUUID: String?) {
        Log.d("<AuroraBoard>", "<bluetooth><StdBluetoothService><display> BEGIN")

        val wall = ledWall
        if (wall == null) {
            Log.d("<AuroraBoard>", "<bluetooth><StdBluetoothService><display> END. No LED Wall. Bailing out.")
            return
        }
        wall.display(climbPlacementMinimalData, wallMatchBits, climbUUID)
        Log.d("<AuroraBoard>", "<bluetooth><StdBluetoothService><display> END")
    }

    /**
     * Does nothing while already scanning or while a wall is current.
     */
    override fun startScanning(context: Context) {
        Log.d("<AuroraBoard>", "<bluetooth><StdBluetoothService><startScanning> BEGIN")

        if (scanning) {
            Log.d("<AuroraBoard>", "<bluetooth><StdBluetoothService><startScanning> END Already scanning. Bailing out.")
            return
        }
        if (ledWall != null) {
            Log.d("<AuroraBoard>", "<bluetooth><StdBluetoothService><startScanning> END Currently connected to a wall. Bailing out.")
            return
        }
        Log.d("<AuroraBoard>", "<bluetooth><StdBluetoothService><startScanning> Not currently scanning and not currently connected to a wall. Continuing to start scanning.")

        // Clears devices found by an earlier scan, so every device can be reported again during
        // this one.
        reset()

        val bluetoothAdapter = getBluetoothAdapter(context)
        if (bluetoothAdapter == null) {
            Log.d("<AuroraBoard>", "<bluetooth><StdBluetoothService><startScanning> END Could not get BluetoothAdaptor. Bailing out.")
            return
        }

        // The reset timer is posted before the scan starts, so the scan ends after scanPeriod even
        // when no device is found.
        handler.postDelayed(resetRunnable, scanPeriod)
        notifyWillStartScanForWalls()
        // Only advertisements that list auroraBoardServiceUUID reach leScanCallback; the name
        // substring test happens there.
        bluetoothAdapter.startLeScan(arrayOf(auroraBoardServiceUUID), leScanCallback)
        scanning = true
        notifyDidStartScanForWalls()
        Log.d("<AuroraBoard>", "<bluetooth><StdBluetoothService><startScanning> END")
    }

    /**
     * Uses the adapter cached by startScanning, which has to have run for scanning to be true.
     */
    override fun stopScanning() {
        Log.d("<AuroraBoard>", "<bluetooth><StdBluetoothService><stopScanning> BEGIN")

        if (!scanning) {
            Log.d("<AuroraBoard>", "<bluetooth><StdBluetoothService><stopScanning> END Not currently scanning. Bailing out.")
            return
        }

        notifyWillStopScanForWalls()
        bluetoothAdapter?.stopLeScan(leScanCallback)
        scanning = false
        notifyDidStopScanForWalls()
        Log.d("<AuroraBoard>", "<bluetooth><StdBluetoothService><stopScanning> END")
    }

    /**
     * observers is a set, so adding the same observer twice still gives it one callback per event.
     */
    override fun addObserver(observer: BluetoothServiceObserver) {
        Log.d("<AuroraBoard>", "<bluetooth><StdBluetoothService><addObserver> Adding an observer.")
        observers.add(observer)
        Log.d("<AuroraBoard>", "<bluetooth><StdBluetoothService><addObserver> After adding, the number of observers is " + observers.size.toString() + ".")
    }

    override fun removeObserver(observer: BluetoothServiceObserver) {
        Log.d("<AuroraBoard>", "<bluetooth><StdBluetoothService><removeObserver> Removing an observer.")
        observers.remove(observer)
        Log.d("<AuroraBoard>", "<bluetooth><StdBluetoothService><removeObserver> After removing, the number of observers is " + observers.size.toString() + ".")
    }

    /**
     * Each notify method loops over the observer set directly, so observers must not add or remove
     * observers from inside these callbacks.
     */
    private fun notifyWillStartScanForWalls() {
        Log.d("<AuroraBoard>", "<bluetooth><StdBluetoothService><notifyWillStartScanForWalls> Will notify observers.")
        for (observer in observers) {
            observer.onWillStartScanForWalls()
        }
    }

    private fun notifyDidStartScanForWalls() {
        Log.d("<AuroraBoard>", "<bluetooth><StdBluetoothService><notifyDidStartScanForWalls> Will notify observers.")
        for (observer in observers) {
            observer.onDidStartScanForWalls()
        }
    }

    private fun notifyWillStopScanForWalls() {
        Log.d("<AuroraBoard>", "<bluetooth><StdBluetoothService><notifyWillStopScanForWalls> Will notify observers.")
        for (observer in observers) {
            observer.onWillStopScanForWalls()
        }
    }

    private fun notifyDidStopScanForWalls() {
        Log.d("<AuroraBoard>", "<bluetooth><StdBluetoothService><notifyDidStopScanForWalls> Will notify observers.")
        for (observer in observers) {
            observer.onDidStopScanForWalls()
        }
    }

    /**
     * Fired once per newly seen device that passes the name filter, from the scan callback.
     */
    private fun notifyDidDiscoverWall(ledWall: LEDWall) {
        Log.d("<AuroraBoard>", "<bluetooth><StdBluetoothService><notifyDidDiscoverWall> Will notify observers.")
        for (observer in observers) {
            observer.onDidDiscoverWall(ledWall)
        }
    }

    private fun notifyWillConnectToWall(ledWall: LEDWall) {
        Log.d("<AuroraBoard>", "<bluetooth><StdBluetoothService><notifyWillConnectToWall> Will notify observers.")
        for (observer in observers) {
            observer.onWillConnectToWall(ledWall)
        }
    }

    private fun notifyDidConnectToWall(ledWall: LEDWall) {
        Log.d("<AuroraBoard>", "<bluetooth><StdBluetoothService><notifyDidConnectToWall> Will notify observers.")
        for (observer in observers) {
            observer.onDidConnectToWall(ledWall)
        }
    }

    /**
     * Fired from a failed connection state change, from failed service discovery and from the
     * tolerance timeout.
     */
    private fun notifyDidFailToConnectToWall(ledWall: LEDWall) {
        Log.d("<AuroraBoard>", "<bluetooth><StdBluetoothService><notifyDidFailToConnectToWall> Will notify observers.")
        for (observer in observers) {
            observer.onDidFailToConnectToWall(ledWall)
        }
    }

    private fun notifyWillDisconnectFromWall(ledWall: LEDWall) {
        Log.d("<AuroraBoard>", "<bluetooth><StdBluetoothService><notifyWillDisconnectFromWall> Will notify observers.")
        for (observer in observers) {
            observer.onWillDisconnectFromWall(ledWall)
        }
    }

    /**
     * Fired by disconnectCleanUp each time it runs for a wall.
     */
    private fun notifyDidDisconnectFromWall(ledWall: LEDWall) {
        Log.d("<AuroraBoard>", "<bluetooth><StdBluetoothService><notifyDidDisconnectFromWall> Will notify observers.")
        for (observer in observers) {
            observer.onDidDisconnectFromWall(ledWall)
        }
    }

}
