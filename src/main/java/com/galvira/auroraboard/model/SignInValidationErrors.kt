/*
 * Per-field error lists for sign-in; the no-argument constructor means no errors.
 */
package com.galvira.auroraboard.model

class SignInValidationErrors(
    val username: List<String>,
    val password: List<String>,
    val tou: List<String>,
    val pp: List<String>,
) {
    constructor(): this(emptyList(), emptyList(), emptyList(), emptyList())
}
