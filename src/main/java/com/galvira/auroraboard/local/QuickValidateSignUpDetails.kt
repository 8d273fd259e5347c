/*
 * Checks sign-up details locally and returns one issue for each missing field among username,
 * password and email address; an empty set means all three are present.
 */
package com.galvira.auroraboard.local

import com.galvira.auroraboard.failure.ConcreteValidationIssue
import com.galvira.auroraboard.failure.EmailAddressValidationIssue
import com.galvira.auroraboard.failure.PasswordValidationIssue
import com.galvira.auroraboard.failure.UsernameValidationIssue
import com.galvira.auroraboard.failure.ValidationIssue
import com.galvira.auroraboard.model.SignUpDetails

internal fun quickValidateSignUpDetails(
    signUpDetails: SignUpDetails
): Set<ValidationIssue> {
    val username = signUpDetails.username
    val password = signUpDetails.password
    val email = signUpDetails.emailAddress

    return mutableSetOf<ValidationIssue>().apply {
        // Each check runs independently, so a completely empty form returns three issues, and
        // whitespace-only values count as blank.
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
        // Only presence is checked here; an address like "x" passes with no format test.
        if (email.isBlank()) add(
            EmailAddressValidationIssue(
            ConcreteValidationIssue(
                "email_address_required"
            )
        ))
    }
}
