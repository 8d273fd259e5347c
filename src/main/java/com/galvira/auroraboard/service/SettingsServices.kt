/*
 * Holds a BluetoothServiceLocator reference, supplied through setBluetoothServiceLocator and kept
 * in a lateinit field.
 */
package com.galvira.auroraboard.service

object SettingsServices {
    private lateinit var bluetoothServiceLocator: BluetoothServiceLocator

    fun setBluetoothServiceLocator(bluetoothServiceLocator: BluetoothServiceLocator) {
        this.bluetoothServiceLocator = bluetoothServiceLocator
    }
}
