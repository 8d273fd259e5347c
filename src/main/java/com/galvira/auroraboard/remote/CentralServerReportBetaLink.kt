/*
 * Builds a JSON beta link report holding the user ID, link and message, and posts it to
 * v1/beta_link_reports on the given APIServer. Errors are not caught here; they propagate to the
 * caller as the declared exceptions.
 */
package com.galvira.auroraboard.remote

import com.galvira.auroraboard.model.BetaLinkReport
import com.galvira.auroraboard.net.APIServer

import java.io.IOException

import org.json.JSONException
import org.json.JSONObject

@Throws(IOException::class, JSONException::class)
fun centralServerReportBetaLink(
	apiServer: APIServer,
	token: String,
	betaLinkReport: BetaLinkReport
) {
	val requestBodyJSON = JSONObject()
	requestBodyJSON.put("user_id", betaLinkReport.userID)
	requestBodyJSON.put("link", betaLinkReport.link)
	requestBodyJSON.put("message", betaLinkReport.message)
	val requestText = requestBodyJSON.toString()
	apiServer.post("/v1/beta_link_reports", token, "application/json", requestText)
}
