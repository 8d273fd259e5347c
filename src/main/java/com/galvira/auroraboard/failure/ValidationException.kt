package com.galvira.auroraboard.failure

/**
 * Exception thrown in the event that the model was passed with invalid arguments.
 * Carries the set of [ValidationIssue]s that were found.
 */
class ValidationException(val validationIssues: Set<ValidationIssue>): RuntimeException("ValidationException")
