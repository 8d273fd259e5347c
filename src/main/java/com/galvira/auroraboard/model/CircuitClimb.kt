/*
 * Refers to one climb in a circuit by its uuid alone.
 */
package com.galvira.auroraboard.model

class CircuitClimb(val uuid: String)
