/*
 * Sealed, so every implementation lives in this module and package, and a when over table items
 * can be exhaustive.
 */
package com.galvira.auroraboard.controller

sealed interface WorkoutTableItem
