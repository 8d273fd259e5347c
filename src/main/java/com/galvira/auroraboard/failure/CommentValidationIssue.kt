package com.galvira.auroraboard.failure

/** Comment field validation issue. */
class CommentValidationIssue(validationIssue: ValidationIssue): ValidationIssueDecorator(validationIssue)
