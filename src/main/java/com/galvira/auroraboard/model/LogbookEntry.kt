/*
 * Marker interface with no members, which logbook item types can implement.
 */
package com.galvira.auroraboard.model

interface LogbookEntry
