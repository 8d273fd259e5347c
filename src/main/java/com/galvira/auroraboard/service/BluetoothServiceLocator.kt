/*
 * Holds a single BluetoothService; reading bluetoothService before setBlueToothService has run
 * throws, because the property is lateinit.
 */
package com.galvira.auroraboard.service

import com.galvira.auroraboard.local.BluetoothService

object BluetoothServiceLocator {
    lateinit var bluetoothService: BluetoothService
        private set

    fun setBlueToothService(bluetoothService: BluetoothService) {
        this.bluetoothService = bluetoothService
    }
}
