/*
 * Wraps another issue, reusing its message and extending type checks down the wrapped chain.
 */
package com.galvira.auroraboard.failure

import kotlin.reflect.KClass

/** Base class for validation failures. */
open class ValidationIssueDecorator(private val validationIssue: ValidationIssue): ValidationIssue {

    override val message: String
        get() = validationIssue.message

    override fun isa(kclass: KClass<*>): Boolean {
        // Example: NameValidationIssue(ConcreteValidationIssue) matches both classes.
        return this::class == kclass || this.validationIssue.isa(kclass)
    }
}
