package com.galvira.auroraboard.failure

import kotlin.reflect.KClass

/** Base interface for validation result strings. */
interface ValidationIssue {
    val message: String
    /**
     * True when this issue, or any issue it wraps, has class [kclass].
     */
    fun isa(kclass: KClass<*>): Boolean
}
