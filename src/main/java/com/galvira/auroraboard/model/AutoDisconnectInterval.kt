/*
 * Pairs a name with an interval that may be null.
 */
package com.galvira.auroraboard.model

class AutoDisconnectInterval(val interval: Int?, val name: String)
