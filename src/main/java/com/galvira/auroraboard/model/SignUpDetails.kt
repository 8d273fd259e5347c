/*
 * Carries the username, password and email address given to sign up.
 */
package com.galvira.auroraboard.model

class SignUpDetails(
    val username: String,
    val password: String,
    val emailAddress: String
)
