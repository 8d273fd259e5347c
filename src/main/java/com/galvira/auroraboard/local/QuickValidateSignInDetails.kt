/*
 * Checks sign-in details locally, returning one issue per missing field; an empty set means both
 * fields are present.
 */
package com.galvira.auroraboard.local

import com.galvira.auroraboard.failure.ConcreteValidationIssue
import com.galvira.auroraboard.failure.PasswordValidationIssue
import com.galvira.auroraboard.failure.UsernameValidationIssue
import com.galvira.auroraboard.failure.ValidationIssue
import com.galvira.auroraboard.model.SignInDetails

internal fun quickValidateSignInDetails(
    signInDetails: SignInDetails
): Set<ValidationIssue> {
    val username = signInDetails.username
    val password = signInDetails.password

    return mutableSetOf<ValidationIssue>().apply {
        // isBlank treats empty and whitespace-only strings alike, so "   " yields
        // username_required. The two checks are independent, so a form with both fields blank gets
        // both issues.
        if (username.isBlank()) add(UsernameValidationIssue(
            ConcreteValidationIssue(
                "username_required"
            )
        ))
        if (password.isBlank()) add(
            PasswordValidationIssue(
            ConcreteValidationIssue(
                "password_required"
            )
        ))
    }
}
