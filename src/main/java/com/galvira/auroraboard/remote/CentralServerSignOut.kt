/*
 * Ends a session by deleting its login on the server, using the token both in the path and as
 * authorization; the reply is not checked.
 */
package com.galvira.auroraboard.remote

import com.galvira.auroraboard.model.Session
import com.galvira.auroraboard.net.APIServer

fun centralServerSignOut (
    apiServer: APIServer,
    session: Session
) {
    val token = session.token
    val path = "/v1/logins/" + token
    apiServer.delete(path = path, token = token)
}
