/*
 * Two unit choices, Seconds and Frames, in that declaration order.
 */
package com.galvira.auroraboard.view

enum class ToolboxUnits {
    Seconds, Frames
}
