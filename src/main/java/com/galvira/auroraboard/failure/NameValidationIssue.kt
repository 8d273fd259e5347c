package com.galvira.auroraboard.failure

/** Name field validation issue. */
class NameValidationIssue(validationIssue: ValidationIssue): ValidationIssueDecorator(validationIssue)
