package com.galvira.auroraboard.controller

/**
 * Common type for the items of a climb.
 */
internal interface CAItem {}
