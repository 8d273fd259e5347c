/*
 * Holds the password validation errors that a delete-user request can return, and parses them from
 * the server's JSON. Each string in the password array becomes one ServerValidationError, kept in
 * array order. A body without the password key gives null.
 */
package com.galvira.auroraboard.model

import org.json.JSONObject

class DeleteUserValidationErrors (
    val password: List<ServerValidationError>) {

    /**
     * The no-argument form stands for "no errors" with an empty list.
     */
    constructor(): this(listOf()) {}
}

/**
 * Reads the 422 body {"password": ["required", ...]}; unrecognised messages map to UNKNOWN.
 */
fun deleteUserValidationErrorsFromJSONData(data: JSONObject): DeleteUserValidationErrors? {
    if (!data.has("password")) return null
    val a = data.getJSONArray("password")
    val errors = mutableListOf<ServerValidationError>()
    for (i in 0 until a.length()) {
        // Duplicates are kept, so ["invalid", "invalid"] yields two INVALID entries.
        errors.add(when (a.getString(i)) {
            "required" -> ServerValidationError.REQUIRED
            "too long" -> ServerValidationError.TOO_LONG
            "too large" -> ServerValidationError.TOO_LARGE
            "out of range" -> ServerValidationError.OUT_OF_RANGE
            "invalid" -> ServerValidationError.INVALID
            else -> ServerValidationError.UNKNOWN
        })
    }
    return DeleteUserValidationErrors(errors)
}
