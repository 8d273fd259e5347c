/*
 * Defines a callback interface whose one method, finished, takes no arguments and returns nothing.
 */
package com.galvira.auroraboard.controller

interface ClimbHost {
    fun finished()
}
