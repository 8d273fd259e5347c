/*
 * Wraps a created ascent in a Serializable value so it can be handed back as a result.
 */
package com.galvira.auroraboard.controller

import com.galvira.auroraboard.model.Ascent

import java.io.Serializable

class CreateAscentActivityResult(val ascent: Ascent) : Serializable
