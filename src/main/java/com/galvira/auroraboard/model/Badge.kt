/*
 * A stateless type that implements java.io.Serializable and holds no fields.
 */
package com.galvira.auroraboard.model

import java.io.Serializable

class Badge : Serializable
