package com.galvira.auroraboard.model

class DeleteUserValidationErrors (
    val password: List<ServerValidationError>) {

    /**
     * The no-argument form means no password errors.
     */
    constructor(): this(listOf()) {}
}
