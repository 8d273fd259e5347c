package com.galvira.auroraboard.local

import android.bluetooth.BluetoothDevice

/**
 * An LED wall reached through the service's own Bluetooth LE wall for this device.
 */
open class BasicLEDWall(service: StdBluetoothService, device: BluetoothDevice) : LEDWall by service.StdLEDWall(device)
