/*
 * Signs in to the central server by sending the username and password as JSON to the logins
 * endpoint, then turns the reply into a Session or an exception. Status 200 or 201 yields a
 * Session built from the reply's "login" object. Status 422 is parsed into per-field validation
 * issues, which are thrown as a ValidationException. Any other status throws a RuntimeException.
 */
package com.galvira.auroraboard.remote

import com.galvira.auroraboard.failure.ConcreteValidationIssue
import com.galvira.auroraboard.failure.PasswordValidationIssue
import com.galvira.auroraboard.failure.UsernameValidationIssue
import com.galvira.auroraboard.failure.ValidationException
import com.galvira.auroraboard.failure.ValidationIssue
import com.galvira.auroraboard.model.Session
import com.galvira.auroraboard.model.SignInDetails
import com.galvira.auroraboard.net.APIServer
import org.json.JSONObject

fun centralServerSignIn (
    apiServer: APIServer,
    signInDetails: SignInDetails
): Session {
    val username = signInDetails.username
    val password = signInDetails.password
    val requestBodyObject = JSONObject()
    requestBodyObject.put("username", username)
    requestBodyObject.put("password", password)
    val requestBody = requestBodyObject.toString()
    // No token is sent because no session exists yet. The result is read as a pair of status code
    // and body text.
    val response = apiServer.post(path = "/v1/logins", token = null, contentType = "application/json", body = requestBody)
    val responseStatus = response.first
    val responseBody = response.second
    // The body is parsed before the status is checked, so a body that is not valid JSON throws a
    // JSONException whatever the status.
    val responseObject = JSONObject(responseBody)
    if (responseStatus == 200 || responseStatus == 201) {
        val loginObject = responseObject.getJSONObject("login")
        val token = loginObject.getString("token")
        val userID = loginObject.getInt("user_id")
        return Session(token, userID)
    }
    if (responseStatus == 422) {
        val errorRows = mutableSetOf<ValidationIssue>()
        if (responseObject.has("errors")) {
            val errorsObject = responseObject.getJSONObject("errors")
            val keysIterator = errorsObject.keys()
            while (keysIterator.hasNext()) {
                val key = keysIterator.next()
                val array = errorsObject.getJSONArray(key)
                // For an empty array the range is 0..-1, which has no elements, so the loop body
                // never runs.
                for (index in 0..(array.length() - 1)) {
                    val subObject = array.getJSONObject(index)
                    val message = subObject.getString("message")
                    val identifier: String
                    // Known server messages map to fixed identifiers. Any other message is kept as
                    // its own identifier, e.g. "Foo." stays "Foo.".
                    when (message) {
                        "Username is required." -> identifier = "username_required"
                        "Unknown username." -> identifier = "username_unknown"
                        "Password is required." -> identifier = "password_required"
                        "Incorrect password." -> identifier = "password_incorrect"
                        else -> identifier = message
                    }
                    // Errors under keys other than "username" and "password" are dropped. If every
                    // error sits under such a key, the set stays empty and the could_not_parse
                    // exception below is thrown.
                    if (key == "username") {
                        val validationIssue: ValidationIssue = ConcreteValidationIssue(identifier)
                        errorRows.add(UsernameValidationIssue(validationIssue))
                    } else if (key == "password") {
                        val validationIssue: ValidationIssue = ConcreteValidationIssue(identifier)
                        errorRows.add(PasswordValidationIssue(validationIssue))
                    }
                }
            }
        } else {
            throw RuntimeException("CentralServerSignIn: validation failure: no_response_errors")
        }
        if (errorRows.size >= 1) {
            throw ValidationException(errorRows.toSet())
        } else {
            throw RuntimeException("CentralServerSignIn: validation failure: could_not_parse_response_errors")
        }
    }
    throw RuntimeException("CentralServerSignIn: Unsupported response code " + responseStatus + ".")
}
