package com.galvira.auroraboard.failure

/** Email address field validation issue. */
class EmailAddressValidationIssue(validationIssue: ValidationIssue): ValidationIssueDecorator(validationIssue)
