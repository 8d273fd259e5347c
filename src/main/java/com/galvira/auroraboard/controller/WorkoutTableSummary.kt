/*
 * A table item with no data, told apart from the others by its type alone.
 */
package com.galvira.auroraboard.controller

class WorkoutTableSummary : WorkoutTableItem
