/*
 * Declares the operations for scanning for, connecting to and lighting LED walls over Bluetooth;
 * registered observers receive the scan and connection callbacks.
 */
package com.galvira.auroraboard.local

import android.content.Context
import android.content.Intent
import com.galvira.auroraboard.model.ClimbPlacementMinimalData

/**
 * Interface of the service that talks to LED walls over Bluetooth.
 */
interface BluetoothService {

    fun addObserver(observer: BluetoothServiceObserver)
    fun disconnect()
    fun display(climbPlacementMinimalData: List<ClimbPlacementMinimalData>, wallMatchBits: WallMatchBits, climbUUID: String?)
    fun enableBluetoothIntentFactory(): Intent
    /**
     * Reports DISCONNECTED, or whether the connected wall matches or does not match the given
     * bits.
     */
    fun getConnectionKind(wallMatchBits: WallMatchBits): ConnectionKind
    fun isBluetoothEnabled(context: Context): Boolean
    fun isBluetoothSupported(context: Context): Boolean
    fun isConnected(): Boolean
    fun removeObserver(observer: BluetoothServiceObserver)
    fun start()
    fun startScanning(context: Context)
    fun stopScanning()
}
