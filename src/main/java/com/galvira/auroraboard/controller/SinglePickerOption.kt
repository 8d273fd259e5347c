/*
 * One picker row, made of the value that is returned, the name that is shown and searched, and
 * optional right-hand text.
 */
package com.galvira.auroraboard.controller

import java.io.Serializable

class SinglePickerOption(val value: String, val name: String, val right: String? = null) : Serializable
