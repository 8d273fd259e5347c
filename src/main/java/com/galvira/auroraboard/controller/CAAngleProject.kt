package com.galvira.auroraboard.controller

/**
 * Class representing a project angle item for a climb.
 */
internal data class CAAngleProject(val angle: Int) : CAItem
