package com.galvira.auroraboard.failure

/** Username field validation issue. */
class UsernameValidationIssue(validationIssue: ValidationIssue): ValidationIssueDecorator(validationIssue)
