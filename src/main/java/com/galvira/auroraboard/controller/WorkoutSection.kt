/*
 * Marks a section of the workout table; its title may be null.
 */
package com.galvira.auroraboard.controller

class WorkoutSection(val title: String?) : WorkoutTableItem
