/*
 * Declares a standard LED wall that only passes its Bluetooth service and device to BasicLEDWall.
 */
package com.galvira.auroraboard.local

import android.bluetooth.BluetoothDevice

class StdLEDWall(service: StdBluetoothService, device: BluetoothDevice) : BasicLEDWall(service, device)
