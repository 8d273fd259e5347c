/*
 * Holds sign-in fields and builds a SignInValidationErrors from JSON, where each field key maps to
 * an array of error strings read by one shared helper.
 */
package com.galvira.auroraboard.model

import org.json.JSONObject

/**
 * Carries the two sign-in fields as plain strings.
 */
class SignInDetails(
    val username: String,
    val password: String
)

/**
 * An absent key yields an empty list, not null, and entries keep the order they have in the array.
 */
fun extractValidationErrors(data: JSONObject, key: String): List<String> {
    val validationErrors = mutableListOf<String>()

    if (data.has(key)) {
        val errorsArr = data.getJSONArray(key)
        for (i in 0 until errorsArr.length()) {
            val error = errorsArr.getString(i)
            validationErrors.add(error)
        }
    }

    return validationErrors
}

fun signInValidationErrorsFromJSONData(data: JSONObject): SignInValidationErrors {
    return SignInValidationErrors(
        extractValidationErrors(data, "username"),
        extractValidationErrors(data, "password"),
        extractValidationErrors(data, "tou"),
        extractValidationErrors(data, "pp"),
    )
}
