/*
 * A kit keyed by serial number, with connect and listing flags and timestamps.
 */
package com.galvira.auroraboard.model

class Kit(val serialNumber: String, val name: String?, val isAutoConnect: Boolean,
          val isListed: Boolean, val createdAt: String, val updatedAt: String)
