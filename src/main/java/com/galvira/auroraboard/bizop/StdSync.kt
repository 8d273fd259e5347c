/*
 * Runs one full sync round. It reads the local shared syncs and session, builds a request, and
 * sends it through RemoteSync. It then writes the reply into local storage: rejections first, then
 * each entity list in a fixed order. Finally it downloads any image the local album lacks.
 * IOException and JSONException propagate to the caller. This method does no rollback, so a
 * failure partway through leaves earlier saves in place.
 */
package com.galvira.auroraboard.bizop

import android.util.Log
import com.galvira.auroraboard.local.PhotoAlbum
import com.galvira.auroraboard.model.Session
import com.galvira.auroraboard.model.SharedSync
import com.galvira.auroraboard.model.UserSync
import com.galvira.auroraboard.model.Wall
import com.galvira.auroraboard.model.WallExpungement
import com.galvira.auroraboard.net.APIServer
import com.galvira.auroraboard.service.AllServices
import java.io.IOException
import org.json.JSONException

class StdSync(
    private val syncRequestBodyFactory : SyncRequestBodyFactory,
    private val remoteSync: RemoteSync,
    private val localPhotoAlbum : PhotoAlbum,
    private val apiServer : APIServer
) : Sync {

    @Throws(IOException::class, JSONException::class)
    override fun execute() {
        Log.d("<AuroraBoard>","<sync> BEGIN Sync")
        val sharedSyncs : List<SharedSync> = AllServices.readSharedSyncs()
        // A null session means nobody is signed in. Only the shared, non-user data is then sent.
        val session : Session? = AllServices.readSession()
        // These stay null when there is no session, and the factory receives null rather than
        // empty lists. For example, when signed out, walls, wallExpungements and userSyncs are all
        // passed as null.
        var walls : List<Wall>? = null
        var wallExpungements : List<WallExpungement>? = null
        var userSyncs : List<UserSync>? = null
        if(session != null) {
            Log.d("<AuroraBoard>","<sync> The most recently signed in user has id " + session.userId)
            walls = AllServices.readWallsForSync(session.userId)
            wallExpungements = AllServices.readWallExpungementsForSync(session.userId)
            userSyncs = AllServices.readUserSyncs(session.userId)
        }
        val syncRequestBody : SyncRequestBody = syncRequestBodyFactory.execute(
            sharedSyncs,
            session,
            walls,
            wallExpungements,
            userSyncs
        )
        // The session is passed again so the remote side can use it beyond what the body carries.
        val syncResponseBody : SyncResponseBody = remoteSync.execute(session,syncRequestBody)
        // The three rejection lists are applied to local records before any of the server's data
        // is saved.
        AllServices.updateWalls(syncResponseBody.wallRejections)
        AllServices.updateWallExpungements(syncResponseBody.wallExpungementRejections)
        AllServices.updateAscents(syncResponseBody.ascentRejections)
        // Each save reads one getter of the response. Since the getters may throw JSONException, a
        // bad section stops the remaining saves in this sequence.
        AllServices.saveProducts(syncResponseBody.products)
        AllServices.saveProductSizes(syncResponseBody.productSizes)
        AllServices.saveHoles(syncResponseBody.holes)
        AllServices.saveProductAngles(syncResponseBody.productAngles)
        AllServices.saveLayouts(syncResponseBody.layouts)
        AllServices.saveLeds(syncResponseBody.leds)
        AllServices.saveProductSizeLayoutHoldSets(syncResponseBody.productSizeLayoutHoldSets)
        AllServices.saveHoldSets(syncResponseBody.holdSets)
        AllServices.saveShapes(syncResponseBody.shapes)
        AllServices.saveHolds(syncResponseBody.holds)
        AllServices.savePlacements(syncResponseBody.placements)
        AllServices.savePlacementRoles(syncResponseBody.placementRoles)
        AllServices.saveAttempts(syncResponseBody.attempts)
        AllServices.saveKits(syncResponseBody.kits)
        AllServices.localSaveUsers(syncResponseBody.users)
        AllServices.saveWalls(syncResponseBody.walls)
        AllServices.saveWallExpungements(syncResponseBody.wallExpungements)
        AllServices.saveClimbs(syncResponseBody.climbs)
        AllServices.saveClimbStats(syncResponseBody.climbStats)
        AllServices.saveBetaLinks(syncResponseBody.betaLinks)
        AllServices.saveAscents(syncResponseBody.ascents)
        AllServices.saveTags(syncResponseBody.tags)
        AllServices.localSaveCircuits(syncResponseBody.circuits)
        AllServices.saveSharedSyncs(syncResponseBody.sharedSyncs)
        AllServices.saveUserSyncs(syncResponseBody.userSyncs)
        // Read only after every save above has run.
        val imageFilenames = AllServices.localReadImageFilenames()
        for(imageFilename in imageFilenames) {
            val imageExistsLocally = localPhotoAlbum.imageExists(imageFilename)
            // Already-stored images are never fetched again, so repeated syncs download only what
            // is absent.
            if(imageExistsLocally) continue
            val getImageResponse = apiServer.getImage(imageFilename)
            val status = getImageResponse.first
            val bitmap = getImageResponse.second
            // A failed download is skipped rather than thrown, so one missing image does not end
            // the loop. For example, a 404 status, or a 200 with a null bitmap, both leave that
            // file absent until a later sync.
            if(status != 200 || bitmap == null) continue
            localPhotoAlbum.putImage(imageFilename,bitmap)
        }
        Log.d("<AuroraBoard>","<sync> END Sync")
    }
}
