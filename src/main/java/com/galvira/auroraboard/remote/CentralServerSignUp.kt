/*
 * Registers a user on the central server, sending the username, password and email address as JSON
 * with login=1 in the query. On 200 or 201 it returns a Session read from the reply's "login"
 * object. A 422 reply is turned into username, password and email address validation issues, which
 * are thrown together as a ValidationException. Every other status ends in a RuntimeException.
 */
package com.galvira.auroraboard.remote

import com.galvira.auroraboard.failure.ConcreteValidationIssue
import com.galvira.auroraboard.failure.EmailAddressValidationIssue
import com.galvira.auroraboard.failure.PasswordValidationIssue
import com.galvira.auroraboard.failure.UsernameValidationIssue
import com.galvira.auroraboard.failure.ValidationException
import com.galvira.auroraboard.failure.ValidationIssue
import com.galvira.auroraboard.model.Session
import com.galvira.auroraboard.model.SignUpDetails
import com.galvira.auroraboard.net.APIServer
import org.json.JSONObject

fun centralServerSignUp (
    apiServer: APIServer,
    signUpDetails: SignUpDetails
): Session {
    val username = signUpDetails.username
    val password = signUpDetails.password
    val emailAddress = signUpDetails.emailAddress
    val requestBodyObject = JSONObject()
    requestBodyObject.put("username", username)
    requestBodyObject.put("password", password)
    // The server key is "email_address", and the same key is matched when sorting 422 errors
    // below.
    requestBodyObject.put("email_address", emailAddress)
    val requestBody = requestBodyObject.toString()
    // No token is sent; the result is a pair of status code and body text.
    val response = apiServer.post(path = "/v1/users?login=1", token = null, contentType = "application/json", body = requestBody)
    val responseStatus = response.first
    val responseBody = response.second
    // Parsing comes before the status check, so a body that is not JSON throws a JSONException
    // even on an error status.
    val responseObject = JSONObject(responseBody)
    // On success the reply must hold "login" with a string "token" and an int "user_id", or
    // org.json throws.
    if (responseStatus == 200 || responseStatus == 201) {
        val loginObject = responseObject.getJSONObject("login")
        val token = loginObject.getString("token")
        val userID = loginObject.getInt("user_id")
        return Session(token, userID)
    }
    if (responseStatus == 422) {
        // Collects issues from every error key. A key with an empty array adds nothing, since the
        // range 0..-1 is empty.
        val errorRows = mutableSetOf<ValidationIssue>()
        if (responseObject.has("errors")) {
            val errorsObject = responseObject.getJSONObject("errors")
            val keysIterator = errorsObject.keys()
            while (keysIterator.hasNext()) {
                val key = keysIterator.next()
                val array = errorsObject.getJSONArray(key)
                for (index in 0..(array.length() - 1)) {
                    val subObject = array.getJSONObject(index)
                    val message = subObject.getString("message")
                    val identifier: String
                    // Each known message becomes a stable identifier. Unmatched text, such as a
                    // new server message, passes through unchanged as the identifier.
                    when (message) {
                        "Username is required." -> identifier = "username_required"
                        "Username too long. Maximum 30 characters." -> identifier = "username_too_long"
                        "Only letters, numbers, underscores, and periods." -> identifier = "username_invalid_characters"
                        "Username cannot start with period." -> identifier = "username_cannot_start_with_period"
                        "Username cannot end with period." -> identifier = "username_cannot_end_with_period"
                        "Username is not available." -> identifier = "username_taken"
                        "Password is required." -> identifier = "password_required"
                        "Email address is required." -> identifier = "email_address_required"
                        "Password too long. Maximum 40 characters." -> identifier = "password_too_long"
                        "Create a password at least 6 characters long." -> identifier = "password_too_short"
                        "Email address too long. Maximum 100 characters." -> identifier = "email_address_too_long"
                        "Enter a valid email address." -> identifier = "email_address_invalid"
                        else -> identifier = message
                    }
                    // Only the keys username, password and email_address are kept; issues under
                    // any other key are skipped.
                    if (key == "username") {
                        val validationIssue: ValidationIssue = ConcreteValidationIssue(identifier)
                        errorRows.add(UsernameValidationIssue(validationIssue))
                    } else if (key == "password") {
                        val validationIssue: ValidationIssue = ConcreteValidationIssue(identifier)
                        errorRows.add(PasswordValidationIssue(validationIssue))
                    } else if (key == "email_address") {
                        val validationIssue: ValidationIssue = ConcreteValidationIssue(identifier)
                        errorRows.add(EmailAddressValidationIssue(validationIssue))
                    }
                }
            }
        } else {
            // A 422 reply without an "errors" object cannot be mapped to fields, so it fails with
            // a plain RuntimeException.
            throw RuntimeException("CentralServerSignUp: validation failure: no_response_errors")
        }
        // If errors existed but none sat under a known key, e.g. only "terms", the set is empty
        // and the could_not_parse failure is thrown.
        if (errorRows.size >= 1) {
            throw ValidationException(errorRows.toSet())
        } else {
            throw RuntimeException("CentralServerSignUp: validation failure: could_not_parse_response_errors")
        }
    }
    // Reached for any status other than 200, 201 and 422, such as 500.
    throw RuntimeException("CentralServerSignUp: Unsupported response code " + responseStatus + ".")
}
