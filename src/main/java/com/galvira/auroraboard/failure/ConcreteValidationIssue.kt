package com.galvira.auroraboard.failure

import kotlin.reflect.KClass

/** Validation issue that carries its own message. */
class ConcreteValidationIssue(override val message: String): ValidationIssue {

    /**
     * Only an exact class match counts, because this issue wraps no other issue.
     */
    override fun isa(kclass: KClass<*>): Boolean {
        return this::class == kclass
    }
}
