/*
 * Puts an optional Bluetooth scanner and an optional network scanner behind one object, and
 * registers itself as an observer of both in init. Every wall event from either source is passed
 * on to this object's own observers. The connected wall is kept in kitDriver, which is set on a
 * connect event and cleared on a disconnect event. Display and disconnect requests go to that wall
 * and do nothing when no wall is connected.
 */
package com.galvira.auroraboard.local

import android.content.Context
import android.util.Log

import com.galvira.auroraboard.model.ClimbPlacementMinimalData

class KitBrowser(
    val btKitBrowser: BluetoothService?,
    val ethKitBrowser: ZoneBrowser?
) : BluetoothServiceObserver {
    /**
     * Held in a set, so adding the same observer twice still gives only one callback per event.
     */
    private val observers: MutableSet<BluetoothServiceObserver> = mutableSetOf()
    /**
     * disconnect() does not clear this field, so isConnected stays true until
     * onDidDisconnectFromWall arrives.
     */
    var kitDriver: LEDWall? = null

    init {
        btKitBrowser?.addObserver(this)
        ethKitBrowser?.addObserver(this)
    }

    fun getBluetoothService(): BluetoothService? = btKitBrowser

    fun getConnectionKind(wallMatchBits: WallMatchBits): ConnectionKind {
        // Copied to a local so that the null check and the matches call use the same driver.
        val connectedDriver = kitDriver
        val connectedDriverStatus = connectedDriver?.matches(wallMatchBits)
        if (connectedDriver == null) {
            return ConnectionKind.DISCONNECTED
        } else if (connectedDriverStatus == true) {
            // Only an explicit true from matches counts as a match; false gives
            // CONNECTED_DOES_NOT_MATCH.
            return ConnectionKind.CONNECTED_DOES_MATCH
        }
        return ConnectionKind.CONNECTED_DOES_NOT_MATCH
    }

    fun display(
        climbPlacementMinimalData: List<ClimbPlacementMinimalData>,
        wallMatchBits: WallMatchBits,
        climbUUID: String?
    ) {
        kitDriver?.display(climbPlacementMinimalData, wallMatchBits, climbUUID)
    }

    val isConnected: Boolean
        get() = kitDriver != null

    fun disconnect() {
        kitDriver?.disconnect()
    }

    override fun onDidDiscoverWall(ledWall: LEDWall) {
        for (observer in observers) {
            observer.onDidDiscoverWall(ledWall)
        }
    }

    override fun onDidConnectToWall(ledWall: LEDWall) {
        kitDriver = ledWall
        for (observer in observers) {
            observer.onDidConnectToWall(ledWall)
        }
    }

    override fun onDidFailToConnectToWall(ledWall: LEDWall) {
        for (observer in observers) {
            observer.onDidFailToConnectToWall(ledWall)
        }
    }

    override fun onDidDisconnectFromWall(ledWall: LEDWall) {
        // Cleared whatever wall the event names, even one that is not the current kitDriver.
        kitDriver = null
        for (observer in observers) {
            observer.onDidDisconnectFromWall(ledWall)
        }
    }

    override fun onCharacteristicUpdated() {
        for (observer in observers) {
            observer.onCharacteristicUpdated()
        }
    }

    fun startScanning(context: Context) {
        // Either source may be null and is then skipped, so one transport can scan alone.
        btKitBrowser?.startScanning(context)
        ethKitBrowser?.startScanning(context)
    }

    fun stopScanning() {
        btKitBrowser?.stopScanning()
        ethKitBrowser?.stopScanning()
    }

    fun addObserver(observer: BluetoothServiceObserver) {
        Log.d("<AuroraBoard>", "<bluetooth><mdns><KitBrowser><addObserver> Adding an observer.")
        this.observers.add(observer)
        Log.d("<AuroraBoard>", "<bluetooth><mdns><KitBrowser><addObserver> After adding, the number of observers is ${this.observers.size}.")
    }

    fun removeObserver(observer: BluetoothServiceObserver) {
        Log.d("<AuroraBoard>", "<bluetooth><mdns><KitBrowser><removeObserver> Removing an observer.")
        this.observers.remove(observer)
        Log.d("<AuroraBoard>", "<bluetooth><mdns><KitBrowser><removeObserver> After removing, the number of observers is ${this.observers.size}.")
    }
}
