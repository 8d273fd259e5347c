/*
 * Callbacks that Toolbox sends when the frame, pace or units change.
 */
package com.galvira.auroraboard.view

interface ToolboxDelegate {
    fun onFrameChanged(frame: Int)
    fun onFramesPaceChanged(framesPace: Int)
    fun onToolboxUnitsChanged(units: ToolboxUnits)
}
