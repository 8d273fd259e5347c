/*
 * Serializes a climb report (climb UUID, user ID and message) into JSON and posts it to
 * v1/climb_reports with the caller's token. Nothing is caught, so any failure reaches the caller.
 */
package com.galvira.auroraboard.remote

import com.galvira.auroraboard.model.ClimbReport
import com.galvira.auroraboard.net.APIServer

import org.json.JSONObject

fun centralServerReportClimb(
	apiServer: APIServer,
	token: String,
	climbReport: ClimbReport
) {
	val requestBodyJSON = JSONObject()
	requestBodyJSON.put("climb_uuid", climbReport.climbUUID)
	requestBodyJSON.put("user_id", climbReport.userID)
	requestBodyJSON.put("message", climbReport.message)
	val requestText = requestBodyJSON.toString()
	apiServer.post("/v1/climb_reports", token, "application/json", requestText)
}
