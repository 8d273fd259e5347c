/*
 * Sends a climb's details to the central server as a JSON PUT on /v1/climbs/{uuid} and turns a 200
 * reply back into a Climb. The placements array is built from the output of
 * compressClimbPlacements, not from climbDetails.placements directly.
 */
package com.galvira.auroraboard.remote

import com.galvira.auroraboard.model.Climb
import com.galvira.auroraboard.model.ClimbDetails
import com.galvira.auroraboard.model.climbFromJSONData
import com.galvira.auroraboard.model.compressClimbPlacements
import com.galvira.auroraboard.net.APIServer

import org.json.JSONArray
import org.json.JSONObject

fun centralServerSaveClimb(apiServer: APIServer, token: String, climbDetails: ClimbDetails): Climb? {
    var climb: Climb? = null
    val placements = JSONArray()
    // Each compressed placement becomes an object holding placement_id, role_id and frames, kept
    // in the order the compression returns them.
    for (placement in compressClimbPlacements(climbDetails.placements.toList())) {
        val placementObject = JSONObject()
        placementObject.put("placement_id", placement.placementId)
        placementObject.put("role_id", placement.roleId)
        placementObject.put("frames", placement.frames)
        placements.put(placementObject)
    }
    val requestObject = JSONObject()
    requestObject.put("uuid", climbDetails.uuid)
    requestObject.put("layout_id", climbDetails.layoutId)
    requestObject.put("setter_id", climbDetails.setterId)
    requestObject.put("name", climbDetails.name)
    requestObject.put("description", climbDetails.description)
    requestObject.put("is_draft", climbDetails.isDraft)
    requestObject.put("frames_count", climbDetails.framesCount)
    requestObject.put("frames_pace", climbDetails.framesPace)
    requestObject.put("placements", placements)
    val (resultCode, resultBody) = apiServer.put(
        "/v1/climbs/${climbDetails.uuid}",
        token,
        "application/json",
        requestObject.toString()
    )
    // Any code other than 200 leaves climb null and the body unread; only a 200 body is parsed,
    // through climbFromJSONData.
    if (resultCode == 200) {
        climb = climbFromJSONData(JSONObject(resultBody))
    }
    return climb
}
