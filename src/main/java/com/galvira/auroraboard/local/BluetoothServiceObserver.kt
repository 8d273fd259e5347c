package com.galvira.auroraboard.local

/**
 * Functions to notify an observing class of LED wall scanning and connection events.
 * Several observers can be registered, so each one only overrides the callbacks it needs;
 * all callbacks default to doing nothing.
 */
interface BluetoothServiceObserver {

    /**
     * Any new callback also needs a default body, or every existing observer stops compiling.
     */
    fun onDidConnectToWall(ledWall: LEDWall) { }
    fun onDidDiscoverWall(ledWall: LEDWall) { }
    fun onDidDisconnectFromWall(ledWall: LEDWall) { }
    fun onDidFailToConnectToWall(ledWall: LEDWall) { }
    fun onDidStartScanForWalls() { }
    fun onDidStopScanForWalls() { }
    fun onWillConnectToWall(ledWall: LEDWall) { }
    fun onWillDisconnectFromWall(ledWall: LEDWall) { }
    fun onWillStartScanForWalls() { }
    fun onWillStopScanForWalls() { }
    fun onCharacteristicUpdated() { }
}
