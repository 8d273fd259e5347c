/*
 * An empty callback interface that declares no methods for implementers.
 */
package com.galvira.auroraboard.remote

interface ZonePutClimbCallbacks
