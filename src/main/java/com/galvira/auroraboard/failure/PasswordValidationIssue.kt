package com.galvira.auroraboard.failure

/** Password field validation issue. */
class PasswordValidationIssue(validationIssue: ValidationIssue): ValidationIssueDecorator(validationIssue)
