/*
 * Acts as one process-wide facade that the rest of the app calls for local storage, per-user
 * preferences, session handling and server requests, once init has filled in every lateinit
 * dependency. Most methods read the signed-in Session from shared preferences on each call, then
 * pass its userId to a SQLite or preferences helper or its token to a server call. When nobody is
 * signed in they fall back to an empty result, null, a default or a failure callback. Some writes
 * go to the server first and are mirrored into SQLite only on success, and several remote calls
 * first fetch an app-check token.
 */
package com.galvira.auroraboard.service

import android.content.Context
import android.content.SharedPreferences
import android.database.sqlite.SQLiteDatabase
import android.util.Log

import com.galvira.auroraboard.R
import com.galvira.auroraboard.AppCheckCallbacks
import com.galvira.auroraboard.AppCheckManager
import com.galvira.auroraboard.bizop.fullLogAscent
import com.galvira.auroraboard.local.sharedPreferencesDeleteHomeSelectedTabKey
import com.galvira.auroraboard.local.sharedPreferencesReadBoardsSelectedTabKey
import com.galvira.auroraboard.local.sharedPreferencesSaveBoardsSelectedTabKey
import com.galvira.auroraboard.local.sqliteReadRecentlyAscendedClimbUUIDs
import com.galvira.auroraboard.local.sqliteSaveAscent
import com.galvira.auroraboard.local.sqliteSaveClimbStat
import com.galvira.auroraboard.model.BidDetails
import com.galvira.auroraboard.model.ExhibitsFilter
import com.galvira.auroraboard.model.WorkoutTemplate
import com.galvira.auroraboard.remote.DeleteUserCallbacks
import com.galvira.auroraboard.remote.DelistBidCallbacks
import com.galvira.auroraboard.remote.DelistWallCallbacks
import com.galvira.auroraboard.remote.ReadClimbBetaCallbacks
import com.galvira.auroraboard.remote.ReadExhibitsCallbacks
import com.galvira.auroraboard.remote.ReadLeaderboardScoresCallbacks
import com.galvira.auroraboard.remote.ReadLeaderboardsCallbacks
import com.galvira.auroraboard.remote.ReadUserBetaCallbacks
import com.galvira.auroraboard.remote.ReadWorkoutCallbacks
import com.galvira.auroraboard.remote.ReadWorkoutTemplatesCallbacks
import com.galvira.auroraboard.remote.SaveBidCallbacks
import com.galvira.auroraboard.remote.centralServerDeleteUser
import com.galvira.auroraboard.remote.centralServerDelistBid
import com.galvira.auroraboard.remote.centralServerDelistWall
import com.galvira.auroraboard.remote.centralServerReadClimbBeta
import com.galvira.auroraboard.remote.centralServerReadExhibits
import com.galvira.auroraboard.remote.centralServerReadLeaderboardScores
import com.galvira.auroraboard.remote.centralServerReadLeaderboards
import com.galvira.auroraboard.remote.centralServerReadUserBeta
import com.galvira.auroraboard.remote.centralServerReadWorkout
import com.galvira.auroraboard.remote.centralServerReadWorkoutTemplates
import com.galvira.auroraboard.remote.centralServerSaveBid
import java.util.concurrent.Executor
import com.galvira.auroraboard.failure.ValidationException
import com.galvira.auroraboard.failure.ValidationIssue
import com.galvira.auroraboard.local.BluetoothService
import com.galvira.auroraboard.local.hcReadAutoDisconnectIntervals
import com.galvira.auroraboard.local.quickValidateAscentDetails
import com.galvira.auroraboard.local.quickValidateSignInDetails
import com.galvira.auroraboard.local.quickValidateSignUpDetails
import com.galvira.auroraboard.local.quickValidateWallDetails
import com.galvira.auroraboard.local.sqliteDelistClimb
import com.galvira.auroraboard.local.sqliteExpungeWall
import com.galvira.auroraboard.local.sqliteReadAngles
import com.galvira.auroraboard.local.sqliteReadAscents
import com.galvira.auroraboard.local.sqliteReadAscentsOfClimb
import com.galvira.auroraboard.local.sqliteReadAttempt
import com.galvira.auroraboard.local.sqliteReadAttempts
import com.galvira.auroraboard.local.sqliteReadBetaLinks
import com.galvira.auroraboard.local.sqliteReadCircuit
import com.galvira.auroraboard.local.sqliteReadCircuitDetails
import com.galvira.auroraboard.local.sqliteReadClimb
import com.galvira.auroraboard.local.sqliteReadClimbAscensionistCount
import com.galvira.auroraboard.local.sqliteReadClimbExistsWithName
import com.galvira.auroraboard.local.sqliteReadClimbName
import com.galvira.auroraboard.local.sqliteReadClimbPlacementMinimalData
import com.galvira.auroraboard.local.sqliteReadClimbStat
import com.galvira.auroraboard.local.sqliteReadClimbStats
import com.galvira.auroraboard.local.sqliteReadClimbSummaries
import com.galvira.auroraboard.local.sqliteReadClimbSummary
import com.galvira.auroraboard.local.sqliteReadClimbsCount
import com.galvira.auroraboard.local.sqliteReadClimbType
import com.galvira.auroraboard.local.sqliteReadClosestClimbStat
import com.galvira.auroraboard.local.sqliteReadClosestPlacement
import com.galvira.auroraboard.local.sqliteReadDifficultyGrade
import com.galvira.auroraboard.local.sqliteReadDifficultyGrades
import com.galvira.auroraboard.local.sqliteReadEdges
import com.galvira.auroraboard.local.sqliteReadEntityHasTagWithName
import com.galvira.auroraboard.local.sqliteReadHSM
import com.galvira.auroraboard.local.sqliteReadHoldSets
import com.galvira.auroraboard.local.sqliteReadHole
import com.galvira.auroraboard.local.sqliteReadImageFilenames
import com.galvira.auroraboard.local.sqliteReadKit
import com.galvira.auroraboard.local.sqliteReadLayout
import com.galvira.auroraboard.local.sqliteReadLed
import com.galvira.auroraboard.local.sqliteReadListedAnglesForClimb
import com.galvira.auroraboard.local.sqliteReadListedDifficultyGrades
import com.galvira.auroraboard.local.sqliteReadListedHoldSets
import com.galvira.auroraboard.local.sqliteReadListedLayouts
import com.galvira.auroraboard.local.sqliteReadListedProductSizes
import com.galvira.auroraboard.local.sqliteReadListedWalls
import com.galvira.auroraboard.local.sqliteReadMostRecentAscent
import com.galvira.auroraboard.local.sqliteReadPlacement
import com.galvira.auroraboard.local.sqliteReadPlacementRole
import com.galvira.auroraboard.local.sqliteReadPlacementRoles
import com.galvira.auroraboard.local.sqliteReadProduct
import com.galvira.auroraboard.local.sqliteReadProductSize
import com.galvira.auroraboard.local.sqliteReadProductSizeLayoutHoldSets
import com.galvira.auroraboard.local.sqliteReadSetters
import com.galvira.auroraboard.local.sqliteReadSharedSyncs
import com.galvira.auroraboard.local.sqliteReadUser
import com.galvira.auroraboard.local.sqliteReadUserSyncs
import com.galvira.auroraboard.local.sqliteReadWallExpungementsForSync
import com.galvira.auroraboard.local.sqliteReadWall
import com.galvira.auroraboard.local.sqliteReadWallsForSync
import com.galvira.auroraboard.local.sqliteReadWhichAscents
import com.galvira.auroraboard.local.sqliteSaveAscents2
import com.galvira.auroraboard.local.sqliteSaveAttempts
import com.galvira.auroraboard.local.sqliteSaveBetaLinks
import com.galvira.auroraboard.local.sqliteSaveCircuits
import com.galvira.auroraboard.local.sqliteSaveClimbStats2
import com.galvira.auroraboard.local.sqliteSaveClimbs
import com.galvira.auroraboard.local.sqliteSaveHoldSets
import com.galvira.auroraboard.local.sqliteSaveHolds
import com.galvira.auroraboard.local.sqliteSaveHoles
import com.galvira.auroraboard.local.sqliteSaveKits
import com.galvira.auroraboard.local.sqliteSaveLayouts
import com.galvira.auroraboard.local.sqliteSaveLeds
import com.galvira.auroraboard.local.sqliteSavePlacementRoles
import com.galvira.auroraboard.local.sqliteSavePlacements
import com.galvira.auroraboard.local.sqliteSaveProductAngles
import com.galvira.auroraboard.local.sqliteSaveProductSizeLayoutHoldSets
import com.galvira.auroraboard.local.sqliteSaveProductSizes
import com.galvira.auroraboard.local.sqliteSaveProducts
import com.galvira.auroraboard.local.sqliteSaveShapes
import com.galvira.auroraboard.local.sqliteSaveSharedSyncs
import com.galvira.auroraboard.local.sqliteSaveTags
import com.galvira.auroraboard.local.sqliteSaveUserSyncs
import com.galvira.auroraboard.local.sqliteSaveUsers
import com.galvira.auroraboard.local.sqliteSaveWallExpungements
import com.galvira.auroraboard.local.sqliteSaveWall
import com.galvira.auroraboard.local.sqliteSaveWalls
import com.galvira.auroraboard.local.sqliteShuffleClimbs
import com.galvira.auroraboard.local.sqliteSynthesizeWallToDisplay
import com.galvira.auroraboard.local.sqliteSynthesizeWallsToDisplay
import com.galvira.auroraboard.local.sqliteCanWallDisplayClimb
import com.galvira.auroraboard.local.sqliteUpdateAscents
import com.galvira.auroraboard.local.sqliteUpdateWallExpungements
import com.galvira.auroraboard.local.sqliteUpdateWalls
import com.galvira.auroraboard.local.sharedPreferencesReadLastViewedAscentUUID
import com.galvira.auroraboard.local.sharedPreferencesSaveLastViewedAscentUUID
import com.galvira.auroraboard.local.sharedPreferencesReadIsAutoConnect
import com.galvira.auroraboard.local.sharedPreferencesSaveIsAutoConnect
import com.galvira.auroraboard.local.sharedPreferencesSaveAutoDisconnectInterval
import com.galvira.auroraboard.local.sharedPreferencesReadAutoDisconnectInterval
import com.galvira.auroraboard.local.sharedPreferencesReadColorBlind
import com.galvira.auroraboard.local.sharedPreferencesSaveColorBlind
import com.galvira.auroraboard.local.sharedPreferencesDeleteSession
import com.galvira.auroraboard.local.sharedPreferencesReadSession
import com.galvira.auroraboard.local.sharedPreferencesSaveSession
import com.galvira.auroraboard.local.sharedPreferencesReadWallClimbFilter
import com.galvira.auroraboard.local.sharedPreferencesSaveWallClimbFilter
import com.galvira.auroraboard.local.sharedPreferencesReadNotificationsFilter
import com.galvira.auroraboard.local.sharedPreferencesSaveNotificationsFilter
import com.galvira.auroraboard.local.sharedPreferencesReadLastViewedWallClimbUUID
import com.galvira.auroraboard.local.sharedPreferencesSaveLastViewedWallClimbUUID
import com.galvira.auroraboard.local.sharedPreferencesSaveLocalAngle
import com.galvira.auroraboard.local.sharedPreferencesReadLocalAngle
import com.galvira.auroraboard.local.sharedPreferencesCacheRecentlyUsedWall
import com.galvira.auroraboard.local.sharedPreferencesReadRecentlyUsedWalls
import com.galvira.auroraboard.local.sharedPreferencesSaveFramesPace
import com.galvira.auroraboard.local.sharedPreferencesReadFramesPace
import com.galvira.auroraboard.local.sharedPreferencesDeleteFramesPace
import com.galvira.auroraboard.local.sharedPreferencesSaveToolboxUnits
import com.galvira.auroraboard.local.sharedPreferencesReadToolboxUnits
import com.galvira.auroraboard.model.Ascent
import com.galvira.auroraboard.model.AscentDetails
import com.galvira.auroraboard.model.AscentRejection
import com.galvira.auroraboard.model.Attempt
import com.galvira.auroraboard.model.AutoDisconnectInterval
import com.galvira.auroraboard.model.BetaLink
import com.galvira.auroraboard.model.BetaLinkReport
import com.galvira.auroraboard.model.Circuit
import com.galvira.auroraboard.model.CircuitDetails
import com.galvira.auroraboard.model.Climb
import com.galvira.auroraboard.model.ClimbDetails
import com.galvira.auroraboard.model.ClimbFilter
import com.galvira.auroraboard.model.ClimbInfo
import com.galvira.auroraboard.model.ClimbPlacementMinimalData
import com.galvira.auroraboard.model.ClimbReport
import com.galvira.auroraboard.model.ClimbStat
import com.galvira.auroraboard.model.ClimbSummary
import com.galvira.auroraboard.model.ClimbType
import com.galvira.auroraboard.model.DifficultyGrade
import com.galvira.auroraboard.model.Edges
import com.galvira.auroraboard.model.Follow
import com.galvira.auroraboard.model.Hold
import com.galvira.auroraboard.model.HoldSet
import com.galvira.auroraboard.model.Hole
import com.galvira.auroraboard.model.Kit
import com.galvira.auroraboard.model.Layout
import com.galvira.auroraboard.model.Led
import com.galvira.auroraboard.model.News
import com.galvira.auroraboard.model.NotificationsFilter
import com.galvira.auroraboard.model.Placement
import com.galvira.auroraboard.model.PlacementRole
import com.galvira.auroraboard.model.Product
import com.galvira.auroraboard.model.ProductAngle
import com.galvira.auroraboard.model.ProductSize
import com.galvira.auroraboard.model.ProductSizeLayoutHoldSet
import com.galvira.auroraboard.model.ProfileDetails
import com.galvira.auroraboard.model.Session
import com.galvira.auroraboard.model.Setter
import com.galvira.auroraboard.model.Shape
import com.galvira.auroraboard.model.SharedSync
import com.galvira.auroraboard.model.SignInDetails
import com.galvira.auroraboard.model.SignUpDetails
import com.galvira.auroraboard.model.Tag
import com.galvira.auroraboard.model.User
import com.galvira.auroraboard.model.UserSync
import com.galvira.auroraboard.model.Wall
import com.galvira.auroraboard.model.WallDetails
import com.galvira.auroraboard.model.createWallDetailsFromWall
import com.galvira.auroraboard.model.WallExpungement
import com.galvira.auroraboard.model.WallExpungementRejection
import com.galvira.auroraboard.model.WallRejection
import com.galvira.auroraboard.model.WhichAscents
import com.galvira.auroraboard.net.APIServer
import com.galvira.auroraboard.remote.centralServerDelistAscent
import com.galvira.auroraboard.remote.centralServerDelistCircuit
import com.galvira.auroraboard.remote.centralServerDelistClimb
import com.galvira.auroraboard.remote.centralServerExplore
import com.galvira.auroraboard.remote.centralServerReadAscents
import com.galvira.auroraboard.remote.centralServerReadNotifications
import com.galvira.auroraboard.remote.centralServerReadProfile
import com.galvira.auroraboard.remote.centralServerReportBetaLink
import com.galvira.auroraboard.remote.centralServerReportClimb
import com.galvira.auroraboard.remote.centralServerSaveAscent
import com.galvira.auroraboard.remote.centralServerSaveCircuit
import com.galvira.auroraboard.remote.centralServerSaveCircuitClimbs
import com.galvira.auroraboard.remote.centralServerSaveClimb
import com.galvira.auroraboard.remote.centralServerSaveClimbCircuits
import com.galvira.auroraboard.remote.centralServerSaveFollow
import com.galvira.auroraboard.remote.centralServerSaveProfile
import com.galvira.auroraboard.remote.centralServerSaveTag
import com.galvira.auroraboard.remote.centralServerSignIn
import com.galvira.auroraboard.remote.centralServerSignOut
import com.galvira.auroraboard.remote.centralServerSignUp
import com.galvira.auroraboard.remote.centralServerReadUserFollows
import com.galvira.auroraboard.remote.DelistAscentCallbacks
import com.galvira.auroraboard.remote.DelistCircuitCallbacks
import com.galvira.auroraboard.remote.ExploreCallbacks
import com.galvira.auroraboard.remote.ReadAscentsCallbacks
import com.galvira.auroraboard.remote.ReadCircuitCallbacks
import com.galvira.auroraboard.remote.ReadNotificationsCallbacks
import com.galvira.auroraboard.remote.ReadProfileCallbacks
import com.galvira.auroraboard.remote.ReadUserFollowsCallbacks
import com.galvira.auroraboard.remote.remoteReadCircuit
import com.galvira.auroraboard.remote.remoteReadClimbInfo
import com.galvira.auroraboard.remote.remoteReadNews
import com.galvira.auroraboard.remote.SaveAscentCallbacks
import com.galvira.auroraboard.remote.SaveCircuitCallbacks
import com.galvira.auroraboard.remote.SaveCircuitClimbsCallbacks
import com.galvira.auroraboard.remote.SaveClimbCircuitsCallbacks
import com.galvira.auroraboard.remote.SaveFollowCallbacks
import com.galvira.auroraboard.remote.SaveProfileCallbacks
import com.galvira.auroraboard.view.ToolboxUnits

import java.io.IOException

import org.json.JSONArray
import org.json.JSONException

object AllServices {

    // *****************************************************************************************************************
    // Variables
    // *****************************************************************************************************************

    private lateinit var _stringResources: HashMap<String, String>
    /**
     * Holds the stored Session and every per-user setting. Each per-user preferences helper below
     * is handed the session's userId, so two accounts on one device keep separate values.
     */
    private lateinit var _sharedPreferences: SharedPreferences
    private lateinit var _apiServerHost: String
    /**
     * Used by the blocking calls: sign up, sign in, sign out, climb save and delist, tag save, and
     * both reports. The callback-style calls take the host string instead.
     */
    private lateinit var _apiServer: APIServer
    /**
     * Only its syncer is used, and only by syncNow.
     */
    private lateinit var _syncServices: SyncServices
    /**
     * Internal rather than private, so other code in this module can reach the same database
     * handle. Every sqlite* helper called from this object receives this one instance.
     */
    internal lateinit var _sqliteDatabase: SQLiteDatabase
    /**
     * Used only by signOut, which disconnects before it looks at the session at all.
     */
    private lateinit var _bluetoothService: BluetoothService
    /**
     * Receives exhibit records from saveExhibit, together with the host and the session token.
     */
    private lateinit var _exhibitLogger: ExhibitLogger

    // *****************************************************************************************************************
    // Initializer
    // *****************************************************************************************************************

    fun init(stringResources: HashMap<String, String>, sharedPreferences: SharedPreferences, apiServerHost: String,
             apiServer: APIServer, syncServices: SyncServices, sqliteDatabase: SQLiteDatabase,
             bluetoothService: BluetoothService, exhibitLogger: ExhibitLogger) {
        // Every field is lateinit, so calling any other member before init throws
        // UninitializedPropertyAccessException on the first field it touches. Calling init again
        // replaces every dependency at once, and later calls use the new ones.
        _stringResources = stringResources
        _sharedPreferences = sharedPreferences
        _apiServerHost = apiServerHost
        _apiServer = apiServer
        _syncServices = syncServices
        _sqliteDatabase = sqliteDatabase
        _bluetoothService = bluetoothService
        _exhibitLogger = exhibitLogger
    }

    // *****************************************************************************************************************
    // Events
    // *****************************************************************************************************************

    fun readFeedEvents(parameters: NotificationsFilter, callbacks: ReadNotificationsCallbacks) {
        // The session is read fresh rather than cached, so a sign-out takes effect on the very
        // next call. Signed out, the failure callback receives the same filter that was passed in,
        // so the caller can tell which request failed.
        val session = readSession()
        if (session != null) {
            centralServerReadNotifications(_apiServerHost, session.token, parameters, callbacks)
        } else {
            callbacks.onReadNotificationsFailure(parameters)
        }
    }

    // *****************************************************************************************************************
    // String Resources
    // *****************************************************************************************************************

    fun getStringResources(): HashMap<String, String> {
        // Returns the same map that was given to init, not a copy, so a change made through this
        // reference is seen by every other caller.
        return _stringResources
    }

    // *****************************************************************************************************************
    // Sync
    // *****************************************************************************************************************

    fun syncNow(callback: (Boolean) -> Unit) {
        // Delegates straight to the syncer with no session check. The Boolean given to callback
        // comes from the syncer unchanged.
        return _syncServices.syncer.syncNow(callback)
    }

    // *****************************************************************************************************************
    // Exhibits
    // *****************************************************************************************************************

    fun saveExhibit(climbUUID: String, serialNumber: String?) {
        // With no session the exhibit is dropped silently. There is no callback and no error, so
        // callers cannot tell whether it was sent.
        val session = readSession()

        if (session != null) {
            _exhibitLogger.saveExhibit(_apiServerHost, session.token, climbUUID, serialNumber)
        }
    }

    // *****************************************************************************************************************
    // Ascents
    // *****************************************************************************************************************

    fun validateAscentDetails(ascentDetails: AscentDetails): Set<ValidationIssue> {
        // Returns the issue set exactly as the local validator computes it. No session is needed,
        // and nothing is sent to the server.
        return quickValidateAscentDetails(ascentDetails)
    }

    fun validateSignInDetails(signInDetails: SignInDetails): Set<ValidationIssue> {
        return quickValidateSignInDetails(signInDetails)
    }

    /**
     * signUp throws ValidationException whenever this set is non-empty, so only details that pass
     * these local checks ever reach the server.
     */
    fun validateSignUpDetails(signUpDetails: SignUpDetails): Set<ValidationIssue> {
        return quickValidateSignUpDetails(signUpDetails)
    }

    /**
     * Local check only. It returns all issues at once rather than stopping at the first one,
     * because the result is a Set of ValidationIssue.
     */
    fun validateWallDetails(wallDetails: WallDetails): Set<ValidationIssue> {
        return quickValidateWallDetails(wallDetails)
    }

    /**
     * A new SaveAscentHandler is created for every call and passed along with the caller's
     * callbacks. Signed out, onSaveAscentFailure fires at once on the calling thread, before any
     * request is made.
     */
    fun saveAscent(details: AscentDetails, callbacks: SaveAscentCallbacks) {
        val session = readSession()
        if (session != null) {
            centralServerSaveAscent(_apiServerHost, session.token, details, SaveAscentHandler(),
                callbacks)
        } else {
            callbacks.onSaveAscentFailure()
        }
    }

    /**
     * Same shape as saveAscent: a new DelistAscentHandler is made for each request, and a missing
     * session reports failure at once without a network call.
     */
    fun delistAscent(ascentUUID: String, callbacks: DelistAscentCallbacks) {
        val session = readSession()
        if (session != null) {
            centralServerDelistAscent(_apiServerHost, session.token, ascentUUID, DelistAscentHandler(),
                callbacks)
        } else {
            callbacks.onDelistAscentFailure()
        }
    }

    // *****************************************************************************************************************
    // Circuits
    // *****************************************************************************************************************

    fun readCircuitDetails(): List<CircuitDetails> {
        // Circuits are read only for the session user. A signed-out caller gets an empty list
        // rather than an error, which looks the same as a user who has no circuits.
        val session = readSession()
        return if (session != null) {
            sqliteReadCircuitDetails(_sqliteDatabase, session.userId)
        } else {
            emptyList()
        }
    }

    /**
     * Same as the overload above, but passes the climb UUID so the helper can narrow the circuits
     * to that climb.
     */
    fun readCircuitDetails(climbUUID: String): List<CircuitDetails> {
        val session = readSession()
        return if (session != null) {
            sqliteReadCircuitDetails(_sqliteDatabase, session.userId, climbUUID)
        } else {
            emptyList()
        }
    }

    /**
     * Remote save with a new SaveCircuitHandler for each call. A missing session goes straight to
     * onSaveCircuitFailure without a network call.
     */
    fun saveCircuit(details: CircuitDetails, callbacks: SaveCircuitCallbacks) {
        val session = readSession()
        if (session != null) {
            centralServerSaveCircuit(
                _apiServerHost, session.token, details, SaveCircuitHandler(), callbacks
            )
        } else {
            callbacks.onSaveCircuitFailure()
        }
    }

    /**
     * Remote delist with a new DelistCircuitHandler for each call. Signed out, it reports
     * onDelistCircuitFailure at once.
     */
    fun delistCircuit(circuitUUID: String, callbacks: DelistCircuitCallbacks) {
        val session = readSession()
        if (session != null) {
            centralServerDelistCircuit(
                _apiServerHost, session.token, circuitUUID, DelistCircuitHandler(), callbacks
            )
        } else {
            callbacks.onDelistCircuitFailure()
        }
    }

    /**
     * The whole set of circuit UUIDs for this climb is sent in one request. Because it is a Set,
     * any duplicates are gone before the call.
     */
    fun saveClimbCircuits(climbUUID: String, circuitUUIDs: Set<String>, callbacks: SaveClimbCircuitsCallbacks) {
        val session = readSession()
        if (session != null) {
            centralServerSaveClimbCircuits(
                _apiServerHost, session.token, climbUUID, circuitUUIDs, SaveClimbCircuitsHandler(),
                callbacks
            )
        } else {
            callbacks.onSaveClimbCircuitsFailure()
        }
    }

    /**
     * Takes a List, unlike saveClimbCircuits, so the order of climbUUIDs and any repeats reach the
     * server exactly as given.
     */
    fun saveCircuitClimbs(circuitUUID: String, climbUUIDs: List<String>, callbacks: SaveCircuitClimbsCallbacks) {
        val session = readSession()
        if (session != null) {
            centralServerSaveCircuitClimbs(
                _apiServerHost, session.token, circuitUUID, climbUUIDs, SaveCircuitClimbsHandler(),
                callbacks
            )
        } else {
            callbacks.onSaveCircuitClimbsFailure()
        }
    }

    // *****************************************************************************************************************
    // Angles
    // *****************************************************************************************************************

    fun readAngles(productId: Int): List<Int> {
        // No session is needed. Angles for any product id come straight from SQLite.
        return sqliteReadAngles(_sqliteDatabase, productId)
    }

    fun readListedAnglesForClimb(climbUUID: String): List<Int> {
        // Reads from the local database only, with no session check, so only climbs already stored
        // on this device can return angles.
        return sqliteReadListedAnglesForClimb(_sqliteDatabase, climbUUID)
    }

    // *****************************************************************************************************************
    // Ascents
    // *****************************************************************************************************************

    // Takes a userID rather than using the session's userID because any user's ascents can be read;
    // the session user's come from the local database, other users' from the remote server.
    fun readAscents(userID: Int, callbacks: ReadAscentsCallbacks) {
        val session = readSession()

        if (session != null) {
            if (session.userId == userID) {
                callbacks.onReadAscentsSuccess(sqliteReadAscents(_sqliteDatabase, userID))
            } else {
                centralServerReadAscents("https://${_apiServerHost}/v2/users/${userID}/ascents",
                    session.token, callbacks)
            }
        } else {
            // Signed out, the success callback still fires, with an empty list, so callers see no
            // ascents rather than a failure.
            callbacks.onReadAscentsSuccess(emptyList())
        }
    }

    fun readAscentsOfClimb(userId: Int, climbUUID: String): List<Ascent> {
        // The caller chooses the userId, so this reads any user's locally stored ascents of the
        // climb with no session check.
        return sqliteReadAscentsOfClimb(_sqliteDatabase, userId, climbUUID)
    }

    fun readWhichAscents(climbUUID: String, angle: Int): WhichAscents {
        val session = readSession()
        return if (session != null) {
            // Answered from the session user's local ascents for this climb at this exact angle.
            sqliteReadWhichAscents(_sqliteDatabase, session.userId, climbUUID, angle)
        } else {
            // Signed out, this falls back to WhichAscents.NONE, so callers never get null.
            WhichAscents.NONE
        }
    }

    fun readMostRecentAscent(climbUUID: String, angle: Int, userId: Int): Ascent? {
        // userId is explicit and there is no session check. A null result means the helper found
        // no matching ascent at that angle.
        return sqliteReadMostRecentAscent(_sqliteDatabase, climbUUID, angle, userId)
    }

    fun readLastViewedAscentUUID(logbookUserId: Int): String? {
        val session = readSession()
        return if (session != null) {
            // The key combines the viewer (the session user) with the logbook owner, so the same
            // logbook viewed by two accounts on one device keeps two separate positions.
            sharedPreferencesReadLastViewedAscentUUID(_sharedPreferences, session.userId, logbookUserId)
        } else {
            null
        }
    }

    fun saveLastViewedAscentUUID(logbookUserId: Int, ascentUUID: String) {
        val session = readSession()
        if (session != null) {
            // Signed out, nothing is written. A later read while signed out also returns null, so
            // the two sides stay consistent.
            sharedPreferencesSaveLastViewedAscentUUID(_sharedPreferences, session.userId, logbookUserId, ascentUUID)
        }
    }

    @Throws(JSONException::class)
    fun saveAscents(ascents: JSONArray) {
        // Stores the raw JSON array as given. A malformed element surfaces to the caller as
        // JSONException.
        sqliteSaveAscents2(_sqliteDatabase, ascents)
    }

    fun updateAscents(ascentRejections: List<AscentRejection>) {
        // Applies the server's ascent rejections to the local rows. No session is needed.
        sqliteUpdateAscents(_sqliteDatabase, ascentRejections)
    }

    // *****************************************************************************************************************
    // Attempts
    // *****************************************************************************************************************

    fun readAttempt(id: Int): Attempt? {
        // Returns null when no attempt has this id locally.
        return sqliteReadAttempt(_sqliteDatabase, id)
    }

    fun readAttempts(): List<Attempt> {
        // Reads every stored attempt. There is no user scoping and no session check.
        return sqliteReadAttempts(_sqliteDatabase)
    }

    fun saveAttempts(attempts: List<Attempt>) {
        // Bulk local write with no session check.
        sqliteSaveAttempts(_sqliteDatabase, attempts)
    }

    // *****************************************************************************************************************
    // Auto-connect
    // *****************************************************************************************************************

    fun readIsAutoConnect(): Boolean {
        val session = readSession()
        return if (session != null) {
            sharedPreferencesReadIsAutoConnect(_sharedPreferences, session.userId)
        } else {
            // Signed out, auto-connect reads as true, so the default is on until a signed-in user
            // stores false.
            true
        }
    }

    fun saveIsAutoConnect(isAutoConnect: Boolean) {
        val session = readSession()
        if (session != null) {
            // Signed out, this is a no-op, so the value read afterwards while signed out is still
            // the default true.
            sharedPreferencesSaveIsAutoConnect(_sharedPreferences, session.userId, isAutoConnect)
        }
    }

    // *****************************************************************************************************************
    // Auto-disconnect interval
    // *****************************************************************************************************************

    fun readAutoDisconnectIntervals(): List<AutoDisconnectInterval> {
        // The list of choices comes from the hc helper, not from preferences or the database, and
        // needs no session.
        return hcReadAutoDisconnectIntervals()
    }

    fun saveAutoDisconnectInterval(autoDisconnectInterval: Int?) {
        val session = readSession()
        if (session != null) {
            // A null interval is passed through to preferences as it is.
            // readAutoDisconnectInterval returns whatever the helper gives back for it.
            sharedPreferencesSaveAutoDisconnectInterval(_sharedPreferences, session.userId, autoDisconnectInterval)
        }
    }

    fun readAutoDisconnectInterval(): Int? {
        val session = readSession()
        return if (session != null) {
            sharedPreferencesReadAutoDisconnectInterval(_sharedPreferences, session.userId)
        } else {
            // Signed out, null is returned. That cannot be told apart from a signed-in user whose
            // stored interval is null.
            null
        }
    }

    // *****************************************************************************************************************
    // Benchmarks
    // *****************************************************************************************************************

    fun displayBenchmarks(context: Context): Boolean {
        // The resource flag is checked first, and || short-circuits, so when the build enables
        // benchmarks no session or user lookup happens. Otherwise the session user's stored
        // permissions decide.
        return context.resources.getBoolean(R.bool.benchmarks_enabled) || canSessionUser("benchmark")
    }

    // *****************************************************************************************************************
    // Beta Links
    // *****************************************************************************************************************

    fun readBetaLinks(climbUUID: String): List<BetaLink> {
        // Local read only. Links that have not been synced yet are not returned.
        return sqliteReadBetaLinks(_sqliteDatabase, climbUUID)
    }

    fun saveBetaLinks(betaLinks: List<BetaLink>) {
        // Bulk local write of beta links with no session check.
        sqliteSaveBetaLinks(_sqliteDatabase, betaLinks)
    }

    @Throws(IOException::class, JSONException::class)
    fun reportBetaLink(link: String, message: String) {
        // Blocking call. The report is stamped with the session user's id and sent through
        // _apiServer, and IO or JSON failures propagate to the caller. Signed out, nothing is sent
        // and no error is raised.
        val session = readSession()
        if (session != null) {
            val report = BetaLinkReport(session.userId, link, message)
            centralServerReportBetaLink(_apiServer, session.token, report)
        }
    }

    // *****************************************************************************************************************
    // Boards
    // *****************************************************************************************************************

    fun saveKits(kits: List<Kit>) {
        // Bulk local write of kits.
        sqliteSaveKits(_sqliteDatabase, kits)
    }

    // *****************************************************************************************************************
    // Board
    // *****************************************************************************************************************

    fun readKit(serialNumber: String): Kit? {
        // Looks up a kit by serial number in SQLite. Returns null when none is stored.
        return sqliteReadKit(_sqliteDatabase, serialNumber)
    }

    // *****************************************************************************************************************
    // Circuits
    // *****************************************************************************************************************

    @Throws(JSONException::class)
    fun localSaveCircuits(circuits: JSONArray) {
        // Named local* to separate this raw JSON store from the remote circuit calls above.
        // Malformed JSON surfaces as JSONException.
        sqliteSaveCircuits(_sqliteDatabase, circuits)
    }

    fun readCircuit(uuid: String, callbacks: ReadCircuitCallbacks) {
        val session = readSession()

        if (session != null) {
            // The local table is tried first, scoped to the session user. A local hit calls
            // success synchronously before this method returns.
            val circuit = sqliteReadCircuit(_sqliteDatabase, session.userId, uuid)
            if (circuit != null) {
                Log.d("<AuroraBoard>", "<AllServices><readCircuit> Found the circuit locally for the current session user.")
                callbacks.onReadCircuitSuccess(circuit)
            } else {
                remoteReadCircuit("https://${_apiServerHost}/v1/circuits/$uuid",
                    session.token, callbacks)
            }
        } else {
            // Signed out, neither the local table nor the server is tried.
            callbacks.onReadCircuitFailure()
        }
    }

    // *****************************************************************************************************************
    // Climb
    // *****************************************************************************************************************

    fun readClimbName(uuid: String): String? {
        // Local lookup. Returns null when the climb is not stored here.
        return sqliteReadClimbName(_sqliteDatabase, uuid)
    }

    // *****************************************************************************************************************
    // Climb Type
    // *****************************************************************************************************************

    fun readClimbType(climbUUID: String): ClimbType? {
        // Local lookup of the climb's type. Returns null for an unknown UUID.
        return sqliteReadClimbType(_sqliteDatabase, climbUUID)
    }

    // *****************************************************************************************************************
    // Climb Reports
    // *****************************************************************************************************************

    fun reportClimb(climbUUID: String, message: String) {
        val session = readSession()
        // Blocking send through _apiServer, with the report stamped with the session user's id.
        // Signed out, nothing is sent.
        if (session != null) {
            val report = ClimbReport(session.userId, climbUUID, message)
            centralServerReportClimb(_apiServer, session.token, report)
        }
    }

    // *****************************************************************************************************************
    // Climb Trim
    // *****************************************************************************************************************

    fun climbExistsWithName(name: String, excludingClimbUUID: String): Boolean {
        // Answered entirely from SQLite with no session check, so only climbs already in the local
        // database are compared. The second argument is passed straight through to the helper.
        return sqliteReadClimbExistsWithName(_sqliteDatabase, name, excludingClimbUUID)
    }

    // *****************************************************************************************************************
    // Tags
    // *****************************************************************************************************************

    fun readEntityHasTagWithName(entityUUID: String, name: String): Boolean {
        val session = readSession()
        // The && short-circuits, so without a session the result is false and the database is not
        // queried at all.
        return session != null && sqliteReadEntityHasTagWithName(_sqliteDatabase, entityUUID, session.userId, name)
    }

    // *****************************************************************************************************************
    // Climbs
    // *****************************************************************************************************************

    fun readClimbsCount(wall: Wall,
                        angle: Int,
                        listed: Boolean,
                        climbName: String?,
                        setterName: String?,
                        difficultyMin: Int?,
                        difficultyMax: Int?,
                        includeBoulders: Boolean,
                        includeRoutes: Boolean,
                        includeEstablisheds: Boolean,
                        includeProjects: Boolean,
                        includeDrafts: Boolean,
                        includeClimbedClimbs: Boolean,
                        includeUnclimbedClimbs: Boolean,
                        requireLike: Boolean,
                        includeBlocked: Boolean,
                        requireBetaLinks: Boolean,
                        requireBenchmark: Boolean,
                        anyOfCircuitUUIDs: List<String>,
                        allOfCircuitUUIDs: List<String>,
                        noneOfCircuitUUIDs: List<String>): Int {
        val session = readSession()

        // Every filter is forwarded unchanged, and the session user's id goes in first, ahead of
        // the wall. Signed out, the count is 0, which looks the same as a filter that matches
        // nothing.
        return if (session != null) {
            sqliteReadClimbsCount(
                _sqliteDatabase,
                session.userId,
                wall,
                angle,
                listed,
                climbName,
                setterName,
                difficultyMin,
                difficultyMax,
                includeBoulders,
                includeRoutes,
                includeEstablisheds,
                includeProjects,
                includeDrafts,
                includeClimbedClimbs,
                includeUnclimbedClimbs,
                requireLike,
                includeBlocked,
                requireBetaLinks,
                requireBenchmark,
                anyOfCircuitUUIDs,
                allOfCircuitUUIDs,
                noneOfCircuitUUIDs)
        } else {
            0
        }
    }

    /**
     * Overloads the above readClimbsCount method, using the wall's angle and defaults for all other arguments.
     */
    fun readClimbsCount(wall: Wall): Int {
        val session = readSession()

        return if (session != null) {
            // Reading the arguments by position: true is listed, the two nulls are climbName and
            // setterName, and the three empty lists mean no any-of, all-of or none-of circuit
            // filter.
            sqliteReadClimbsCount(
                _sqliteDatabase,
                session.userId,
                wall,
                wall.angle,
                true,
                null,
                null,
                null, // difficultyMin
                null, // difficultyMax
                true, // includeBoulders
                true, // includeRoutes
                true, // includeEstablisheds
                true, // includeProjects
                true, // includeDrafts
                true, // includeClimbedClimbs
                true, // includeUnclimbedClimbs
                false, // requireLike
                false, // includeBlocked
                false, // requireBetaLinks
                false, // requireBenchmark
                emptyList(),
                emptyList(),
                emptyList())
        } else
            0
    }

    fun readClimb(uuid: String): Climb? {
        // Local read by UUID. giveMeSyntheticWallsToDisplay relies on this returning null for an
        // unknown climb.
        return sqliteReadClimb(_sqliteDatabase, uuid)
    }

    @Throws(IOException::class, JSONException::class)
    fun saveClimb(climbDetails: ClimbDetails): Climb? {
        // Two-step write. The server save must return a climb before SQLite is touched, so the
        // local table stores the server's returned climb, not the details that were submitted.
        val session = readSession()
        var savedClimb: Climb? = null

        if (session != null) {
            Log.d("<AuroraBoard>", "<AllServices><saveClimb> Will call central server to save climb.")
            savedClimb = centralServerSaveClimb(_apiServer, session.token, climbDetails)
            Log.d("<AuroraBoard>", "<AllServices><saveClimb> Did call central server to save climb.")

            // A null reply leaves the local database unchanged and returns null, the same result
            // as when signed out, so callers cannot tell the two apart.
            if (savedClimb != null) {
                Log.d("<AuroraBoard>", "<AllServices><saveClimb> Will call local to save climb.")
                // Wrapped in a one-element list to reuse the bulk writer.
                sqliteSaveClimbs(_sqliteDatabase, listOf(savedClimb))
                Log.d("<AuroraBoard>", "<AllServices><saveClimb> Did call local to save climb.")
            }
        }

        return savedClimb
    }

    fun saveClimbs(climbs: List<Climb>) {
        // Bulk local write with no server call.
        sqliteSaveClimbs(_sqliteDatabase, climbs)
    }

    @Throws(IOException::class, JSONException::class)
    fun delistClimb(climbUUID: String): Boolean {
        // Same server-first pattern as saveClimb. The climb is delisted locally only after the
        // server answers true, and false is returned both when signed out and when the server
        // refuses.
        val session = readSession()
        var saved = false

        if (session != null) {
            Log.d("<AuroraBoard>", "<AllServices><delistClimb> Will call central server to delist climb.")
            saved = centralServerDelistClimb(_apiServer, session.token, climbUUID)
            Log.d("<AuroraBoard>", "<AllServices><delistClimb> Did call central server to delist climb. saved = $saved.")

            if (saved) {
                Log.d("<AuroraBoard>", "<AllServices><delistClimb> Will call local to delist climb.")
                // A one-element list is passed to the bulk local delist.
                sqliteDelistClimb(_sqliteDatabase, listOf(climbUUID))
                Log.d("<AuroraBoard>", "<AllServices><delistClimb> Did call local to delist climb.")
            }
        }

        return saved
    }

    fun shuffleClimbs(layoutID: Int) {
        // Runs entirely in SQLite for the given layout id, with no session check.
        sqliteShuffleClimbs(_sqliteDatabase, layoutID)
    }

    fun readWallClimbFilter(wallUUID: String): ClimbFilter {
        val session = readSession()
        // Only the user id is needed, so the session is reduced to it straight away.
        val userId = session?.userId
        return if (userId != null) {
            sharedPreferencesReadWallClimbFilter(_sharedPreferences, userId, wallUUID)
        } else {
            // The elvis applies to the whole if-expression. No session gives null, a missing
            // stored filter also gives null, and either becomes a default ClimbFilter(), so
            // callers always receive a filter.
            null
        } ?: ClimbFilter()
    }

    fun saveWallClimbFilter(wallUUID: String, filter: ClimbFilter) {
        val session = readSession()
        val userId: Int? = session?.userId

        if (userId != null) {
            // Signed out, the filter is not saved, and readWallClimbFilter will hand back a
            // default ClimbFilter().
            sharedPreferencesSaveWallClimbFilter(_sharedPreferences, userId, wallUUID, filter)
        }
    }

    // *****************************************************************************************************************
    // Climb Placements
    // *****************************************************************************************************************

    fun readClimbPlacementMinimalData(climbUUID: String, productSizeId: Int, isMirror: Boolean,
                                      frame: Int): List<ClimbPlacementMinimalData> {
        // Local read. The frame number is passed straight through to the helper along with the
        // mirror flag.
        return sqliteReadClimbPlacementMinimalData(_sqliteDatabase, climbUUID, productSizeId, isMirror, frame)
    }

    // *****************************************************************************************************************
    // Stats
    // *****************************************************************************************************************

    fun readClimbStat(climbUUID: String, angle: Int): ClimbStat? {
        // Exact lookup for this climb and angle. Returns null when no stat is stored for that
        // angle.
        return sqliteReadClimbStat(_sqliteDatabase, climbUUID, angle)
    }

    fun readClimbStats(climbUUID: String): List<ClimbStat> {
        // Every stored stat for the climb, across all angles.
        return sqliteReadClimbStats(_sqliteDatabase, climbUUID)
    }

    fun readClosestClimbStat(climbUUID: String, angle: Int): ClimbStat? {
        // Unlike readClimbStat, this lets the helper pick the nearest stored angle. Null comes
        // through when nothing is found.
        return sqliteReadClosestClimbStat(_sqliteDatabase, climbUUID, angle)
    }

    @Throws(JSONException::class)
    fun saveClimbStats(climbStats: JSONArray) {
        // Stores raw JSON as given. A malformed element surfaces as JSONException.
        sqliteSaveClimbStats2(_sqliteDatabase, climbStats)
    }

    fun readClimbAscensionistCount(climbUUID: String): Int {
        // Counted from local data with no session check.
        return sqliteReadClimbAscensionistCount(_sqliteDatabase, climbUUID)
    }

    // *****************************************************************************************************************
    // Climb Summaries
    // *****************************************************************************************************************

    fun readClimbSummary(uuid: String): ClimbSummary? {
        // Local read of one summary. Returns null for an unknown UUID.
        return sqliteReadClimbSummary(_sqliteDatabase, uuid)
    }

    fun readClimbSummaries(wall: Wall,
                           angle: Int,
                           listed: Boolean,
                           climbName: String?,
                           setterName: String?,
                           difficultyMin: Int?,
                           difficultyMax: Int?,
                           includeBoulders: Boolean,
                           includeRoutes: Boolean,
                           includeEstablisheds: Boolean,
                           includeProjects: Boolean,
                           includeDrafts: Boolean,
                           includeClimbedClimbs: Boolean,
                           includeUnclimbedClimbs: Boolean,
                           requireLike: Boolean,
                           includeBlocked: Boolean,
                           requireBetaLinks: Boolean,
                           requireBenchmark: Boolean,
                           anyOfCircuitUUIDs: List<String>,
                           allOfCircuitUUIDs: List<String>,
                           noneOfCircuitUUIDs: List<String>,
                           sort: String,
                           limit: Int,
                           offset: Int): List<ClimbSummary> {
        val session = readSession()

        // Takes the same filter arguments in the same order as readClimbsCount, plus sort, limit
        // and offset at the end. A caller can pair the two calls for one filter. Signed out, the
        // list is empty.
        return if (session != null) {
            sqliteReadClimbSummaries(
                _sqliteDatabase,
                session.userId,
                wall,
                angle,
                listed,
                climbName,
                setterName,
                difficultyMin,
                difficultyMax,
                includeBoulders,
                includeRoutes,
                includeEstablisheds,
                includeProjects,
                includeDrafts,
                includeClimbedClimbs,
                includeUnclimbedClimbs,
                requireLike,
                includeBlocked,
                requireBetaLinks,
                requireBenchmark,
                anyOfCircuitUUIDs,
                allOfCircuitUUIDs,
                noneOfCircuitUUIDs,
                sort,
                limit,
                offset)
        } else {
            emptyList()
        }
    }

    // *****************************************************************************************************************
    // Climb Info
    // *****************************************************************************************************************

    fun readClimbInfo(climbUUID: String, angle: Int): ClimbInfo {
        // Unlike its neighbours, this has no signed-out fallback: a missing session throws
        // RuntimeException. The remote read blocks the caller and returns the parsed info.
        val session = readSession() ?: throw RuntimeException("hey")
        return remoteReadClimbInfo("https://${_apiServerHost}/v1/climbs/$climbUUID/info?angle=$angle", session.token)
    }

    // *****************************************************************************************************************
    // Difficulty grades
    // *****************************************************************************************************************

    fun readDifficultyGrade(difficulty: Int): DifficultyGrade? {
        // Local lookup of one grade. Returns null when no grade is stored for this value.
        return sqliteReadDifficultyGrade(_sqliteDatabase, difficulty)
    }

    fun readDifficultyGrades(): List<DifficultyGrade> {
        // Every grade in the local table.
        return sqliteReadDifficultyGrades(_sqliteDatabase)
    }

    fun readListedDifficultyGrades(): List<DifficultyGrade> {
        // Only the grades the local table marks as listed.
        return sqliteReadListedDifficultyGrades(_sqliteDatabase)
    }

    // *****************************************************************************************************************
    // Edges
    // *****************************************************************************************************************

    fun readEdges(placementIds: List<Int>): Edges? {
        // Returns null when the helper cannot resolve edges for the given placements.
        return sqliteReadEdges(_sqliteDatabase, placementIds)
    }

    // *****************************************************************************************************************
    // Explore
    // *****************************************************************************************************************

    fun explore(query: String?, type: String?, callbacks: ExploreCallbacks) {
        val session = readSession()

        if (session != null) {
            // Both query and type may be null and are passed through unchanged.
            centralServerExplore(_apiServerHost, session.token, query, type, callbacks)
        } else {
            callbacks.onExploreFailure()
        }
    }

    // *****************************************************************************************************************
    // Hold Sets
    // *****************************************************************************************************************

    fun saveHolds(holds: List<Hold>) {
        // Bulk local write of holds.
        sqliteSaveHolds(_sqliteDatabase, holds)
    }

    fun readHoldSets(holdSetIds: Collection<Int>): Set<HoldSet> {
        // Accepts any Collection of ids and returns a Set of hold sets.
        return sqliteReadHoldSets(_sqliteDatabase, holdSetIds)
    }

    fun readListedHoldSets(productSizeId: Int, layoutId: Int): List<HoldSet> {
        // Local read filtered by product size and layout.
        return sqliteReadListedHoldSets(_sqliteDatabase, productSizeId, layoutId)
    }

    fun saveHoldSets(holdSets: List<HoldSet>) {
        // Bulk local write of hold sets.
        sqliteSaveHoldSets(_sqliteDatabase, holdSets)
    }

    // *****************************************************************************************************************
    // Holes
    // *****************************************************************************************************************

    fun readHole(id: Int): Hole? {
        // Returns null when no hole has this id locally.
        return sqliteReadHole(_sqliteDatabase, id)
    }

    fun saveHoles(holes: List<Hole>) {
        // Bulk local write of holes.
        sqliteSaveHoles(_sqliteDatabase, holes)
    }

    // *****************************************************************************************************************
    // HSM
    // *****************************************************************************************************************

    fun readHSM(holdSetIds: Set<Int>): Int {
        // Reduces the given hold set ids to one Int using the helper. No session is needed.
        return sqliteReadHSM(_sqliteDatabase, holdSetIds)
    }

    // *****************************************************************************************************************
    // Image filenames
    // *****************************************************************************************************************

    fun localReadImageFilenames(): List<String> {
        // Every image filename known to the local database, with no per-wall filtering.
        return sqliteReadImageFilenames(_sqliteDatabase)
    }

    // *****************************************************************************************************************
    // Layouts
    // *****************************************************************************************************************

    fun readLayout(id: Int): Layout? {
        // Returns null when no layout has this id locally.
        return sqliteReadLayout(_sqliteDatabase, id)
    }

    fun readListedLayouts(): List<Layout> {
        // Only the layouts the local table marks as listed.
        return sqliteReadListedLayouts(_sqliteDatabase)
    }

    fun saveLayouts(layouts: List<Layout>) {
        // Bulk local write of layouts.
        sqliteSaveLayouts(_sqliteDatabase, layouts)
    }

    // *****************************************************************************************************************
    // LEDs
    // *****************************************************************************************************************

    fun readLed(productSizeId: Int, holeId: Int): Led? {
        // The LED is found by the pair of product size and hole. Returns null when that pair has
        // none.
        return sqliteReadLed(_sqliteDatabase, productSizeId, holeId)
    }

    fun saveLeds(leds: List<Led>) {
        // Bulk local write of LEDs.
        sqliteSaveLeds(_sqliteDatabase, leds)
    }

    // *****************************************************************************************************************
    // News
    // *****************************************************************************************************************

    @Throws(IOException::class, JSONException::class)
    fun readNews(context: Context): News? {
        // The news URL comes from a string resource, so each build can point to its own feed. The
        // fetch is blocking and passes IO and JSON errors to the caller.
        val newsLink = context.getString(R.string.news_link)
        return if (newsLink != null) {
            remoteReadNews(newsLink)
        } else {
            null
        }
    }

    // *****************************************************************************************************************
    // Notifications Filter
    // *****************************************************************************************************************

    @Throws(JSONException::class)
    fun readNotificationsFilter(): NotificationsFilter? {
        // Only the user id is needed, so the session is reduced to it straight away. A
        // JSONException can come from parsing the stored filter.
        val userId: Int? = readSession()?.userId
        return if (userId != null) {
            sharedPreferencesReadNotificationsFilter(_sharedPreferences, userId)
        } else {
            // Signed out, null is returned rather than a default filter, unlike
            // readWallClimbFilter.
            null
        }
    }

    fun saveNotificationsFilter(filter: NotificationsFilter) {
        val userId: Int? = readSession()?.userId

        if (userId != null) {
            // Signed out, the filter is not saved and no error is raised.
            sharedPreferencesSaveNotificationsFilter(_sharedPreferences, userId, filter)
        }
    }

    // *****************************************************************************************************************
    // Placements
    // *****************************************************************************************************************

    fun readPlacement(id: Int): Placement? {
        // Returns null when no placement has this id locally.
        return sqliteReadPlacement(_sqliteDatabase, id)
    }

    fun readClosestPlacement(wall: Wall, mirrorGroup: Int?, x: Float, y: Float): Placement? {
        // Lets the helper choose the placement nearest to the point (x, y) on this wall. A null
        // mirrorGroup is passed through unchanged.
        return sqliteReadClosestPlacement(_sqliteDatabase, wall, mirrorGroup, x, y)
    }

    fun savePlacements(placements: List<Placement>) {
        sqliteSavePlacements(_sqliteDatabase, placements)
    }

    // *****************************************************************************************************************
    // Placement Roles
    // *****************************************************************************************************************

    fun readPlacementRole(id: Int): PlacementRole? {
        return sqliteReadPlacementRole(_sqliteDatabase, id)
    }

    fun readPlacementRoles(): List<PlacementRole> {
        return sqliteReadPlacementRoles(_sqliteDatabase)
    }

    fun readPlacementRoles(productId: Int): List<PlacementRole> {
        // Reads the whole table and filters in memory. For example, roles for products 1, 1 and 2
        // asked for product 1 give the first two.
        return sqliteReadPlacementRoles(_sqliteDatabase).filter { placementRole -> placementRole.productId == productId }
    }

    fun savePlacementRoles(placementRoles: List<PlacementRole>) {
        // Bulk local write of placement roles.
        sqliteSavePlacementRoles(_sqliteDatabase, placementRoles)
    }

    // *****************************************************************************************************************
    // Products
    // *****************************************************************************************************************

    fun readProduct(id: Int): Product? {
        // Returns null when no product has this id locally.
        return sqliteReadProduct(_sqliteDatabase, id)
    }

    fun saveProducts(products: List<Product>) {
        // Bulk local write of products.
        sqliteSaveProducts(_sqliteDatabase, products)
    }

    fun saveProductAngles(productAngles: List<ProductAngle>) {
        // Bulk local write of the angles each product allows.
        sqliteSaveProductAngles(_sqliteDatabase, productAngles)
    }

    // *****************************************************************************************************************
    // Product Sizes
    // *****************************************************************************************************************

    fun readProductSize(id: Int): ProductSize? {
        // The workout calls below depend on this returning non-null to get the edges they send.
        return sqliteReadProductSize(_sqliteDatabase, id)
    }

    fun readListedProductSizes(productId: Int): List<ProductSize> {
        // Only the listed sizes for one product.
        return sqliteReadListedProductSizes(_sqliteDatabase, productId)
    }

    fun saveProductSizes(productSizes: List<ProductSize>) {
        // Bulk local write of product sizes.
        sqliteSaveProductSizes(_sqliteDatabase, productSizes)
    }

    // *****************************************************************************************************************
    // Product size layout hold sets
    // *****************************************************************************************************************

    fun readProductSizeLayoutHoldSets(productSizeId: Int, layoutId: Int): List<ProductSizeLayoutHoldSet> {
        // readHoldSetImageFilenames builds on this read.
        return sqliteReadProductSizeLayoutHoldSets(_sqliteDatabase, productSizeId, layoutId)
    }

    fun saveProductSizeLayoutHoldSets(productSizeLayoutHoldSets: List<ProductSizeLayoutHoldSet>) {
        // Bulk local write of product size, layout and hold set rows.
        sqliteSaveProductSizeLayoutHoldSets(_sqliteDatabase, productSizeLayoutHoldSets)
    }

    // *****************************************************************************************************************
    // Profiles
    // *****************************************************************************************************************

    fun readProfile(userID: Int, callbacks: ReadProfileCallbacks) {
        val session = readSession()

        if (session != null) {
            // Any user's profile can be requested. The session only supplies the token.
            centralServerReadProfile(_apiServerHost, session.token, userID, callbacks)
        } else {
            callbacks.onReadProfileFailure()
        }
    }

    fun saveProfile(details: ProfileDetails, callbacks: SaveProfileCallbacks) {
        val session = readSession()

        if (session != null) {
            // Signed out, onSaveProfileFailure fires at once without a network call.
            centralServerSaveProfile(_apiServerHost, session.token, details, callbacks)
        } else {
            callbacks.onSaveProfileFailure()
        }
    }

    fun avatarURL(path: String): String {
        return "https://${_apiServerHost}/img/$path"
    }

    // *****************************************************************************************************************
    // Hold Set Image Filenames
    // *****************************************************************************************************************

    fun readHoldSetImageFilenames(wall: Wall): Set<String> {
        val productSizeId = wall.productSizeId
        val layoutId = wall.layoutId
        val holdSetIds = wall.holdSetIds

        // Reads every row for the wall's product size and layout, then keeps only the wall's own
        // hold sets.
        val productSizeLayoutHoldSets = readProductSizeLayoutHoldSets(productSizeId, layoutId)
        val imageFilenames: MutableMap<Int, String> = mutableMapOf()

        for (productSizeLayoutHoldSet in productSizeLayoutHoldSets) {
            if (holdSetIds.contains(productSizeLayoutHoldSet.setId)) {
                // Keyed by set id, so a later row for the same set overwrites an earlier one.
                imageFilenames[productSizeLayoutHoldSet.setId] = productSizeLayoutHoldSet.imageFilename
            }
        }

        // toSet merges sets that share a filename. Rows (1,a), (2,b) and (3,a) with wall sets
        // {1,3} give {a}.
        return imageFilenames.values.toSet()
    }

    // *****************************************************************************************************************
    // Session
    // *****************************************************************************************************************

    fun readSession(): Session? {
        // Every session-dependent method calls this, and it reads preferences again each time. A
        // session saved or deleted by signIn, signOut or saveSessionLocally is therefore seen by
        // the very next call.
        return sharedPreferencesReadSession(_sharedPreferences)
    }

    @Throws(JSONException::class)
    fun signUp(signUpDetails: SignUpDetails): Session {
        // Local validation runs first and throws with every issue together, so details that fail
        // it never reach the server.
        val validationIssues = validateSignUpDetails(signUpDetails)
        if (validationIssues.isNotEmpty()) {
            throw ValidationException(validationIssues)
        }

        val session = centralServerSignUp(_apiServer, signUpDetails)
        // The session is stored only after the server call has returned one. A sign-up that throws
        // leaves any previously stored session untouched.
        sharedPreferencesSaveSession(_sharedPreferences, session)
        return session
    }

    @Throws(JSONException::class)
    fun signIn(signInDetails: SignInDetails): Session {
        // Same order as signUp: validate locally, throw if any issue was found, then call the
        // server.
        val validationIssues = validateSignInDetails(signInDetails)
        if (validationIssues.isNotEmpty()) {
            throw ValidationException(validationIssues)
        }

        val session = centralServerSignIn(_apiServer, signInDetails)
        // Overwrites whatever session was stored before, so signing in as another user switches
        // every per-user setting read in this object.
        sharedPreferencesSaveSession(_sharedPreferences, session)
        return session
    }

    @Throws(IOException::class)
    fun signOut() {
        // The Bluetooth link is dropped first, even when nobody is signed in.
        _bluetoothService.disconnect()

        val session = readSession()
        if (session != null) {
            // The server sign-out happens before the local delete. If it throws IOException, the
            // stored session stays in place.
            centralServerSignOut(_apiServer, session)
            sharedPreferencesDeleteSession(_sharedPreferences)
        }
    }

    // -----------------------------------------------------------------------------------------------------------------
    // Frames Paces
    // -----------------------------------------------------------------------------------------------------------------

    fun savePreferredFramesPace(framesPace: Int, climbUUID: String) {
        val session = readSession()

        if (session != null) {
            // Note the argument order: the pace comes before the user id and the climb UUID.
            sharedPreferencesSaveFramesPace(_sharedPreferences, framesPace, session.userId, climbUUID)
        }
    }

    fun readPreferredFramesPace(climbUUID: String): Int? {
        val session = readSession()

        return if (session != null) {
            // Null means either signed out or no pace saved for this climb.
            sharedPreferencesReadFramesPace(_sharedPreferences, session.userId, climbUUID)
        } else {
            null
        }
    }

    fun deletePreferredFramesPace(climbUUID: String) {
        val session = readSession()

        if (session != null) {
            // Removes only this user's pace for this climb. Signed out, this is a no-op.
            sharedPreferencesDeleteFramesPace(_sharedPreferences, session.userId, climbUUID)
        }
    }

    // -----------------------------------------------------------------------------------------------------------------
    // Toolbox Units
    // -----------------------------------------------------------------------------------------------------------------

    fun savePreferredToolboxUnits(toolboxUnits: ToolboxUnits) {
        val session = readSession()

        if (session != null) {
            // Stored under the session user's id. Signed out, nothing is written.
            sharedPreferencesSaveToolboxUnits(_sharedPreferences, session.userId, toolboxUnits)
        }
    }

    fun readPreferredToolboxUnits(): ToolboxUnits? {
        val session = readSession()

        return if (session != null) {
            // Null is returned both when signed out and when no units were saved.
            sharedPreferencesReadToolboxUnits(_sharedPreferences, session.userId)
        } else {
            null
        }
    }

    // *****************************************************************************************************************
    // Setters
    // *****************************************************************************************************************

    fun readSetters(wall: Wall, listed: Boolean): List<Setter> {
        // Local read for the wall. The listed flag is passed through to the helper.
        return sqliteReadSetters(_sqliteDatabase, wall, listed)
    }

    // *****************************************************************************************************************
    // Shapes
    // *****************************************************************************************************************

    fun saveShapes(shapes: List<Shape>) {
        // Bulk local write of shapes.
        sqliteSaveShapes(_sqliteDatabase, shapes)
    }

    // *****************************************************************************************************************
    // Shared Syncs
    // *****************************************************************************************************************

    fun readSharedSyncs(): List<SharedSync> {
        // Every stored shared sync record, with no user scoping.
        return sqliteReadSharedSyncs(_sqliteDatabase)
    }

    fun saveSharedSyncs(sharedSyncs: List<SharedSync>) {
        // Bulk local write of shared sync records.
        sqliteSaveSharedSyncs(_sqliteDatabase, sharedSyncs)
    }

    // *****************************************************************************************************************
    // Tags
    // *****************************************************************************************************************

    fun saveTags(tags: List<Tag>) {
        // Local-only bulk write, unlike saveTag, which goes to the server first.
        sqliteSaveTags(_sqliteDatabase, tags)
    }

    @Throws(IOException::class)
    fun saveTag(entityUUID: String, name: String, isListed: Boolean): Boolean {
        // Same server-first pattern as saveClimb. The tag is built with the session user's id, and
        // it is written locally only when the server returns true. False is returned both when
        // signed out and when the server refuses.
        val session = readSession()
        var saved = false

        if (session != null) {
            val tag = Tag(entityUUID, session.userId, name, isListed)
            Log.d("<AuroraBoard>", "<AllServices><saveTag> Will call central server to save tag.")
            saved = centralServerSaveTag(_apiServer, session.token, tag)
            Log.d("<AuroraBoard>", "<AllServices><saveTag> Did call central server to save tag. saved = $saved.")

            if (saved) {
                Log.d("<AuroraBoard>", "<AllServices><saveTag> Will call local to save tag.")
                sqliteSaveTags(_sqliteDatabase, listOf(tag))
                Log.d("<AuroraBoard>", "<AllServices><saveTag> Did call local to save tag.")
            }
        }

        return saved
    }

    // *****************************************************************************************************************
    // Users
    // *****************************************************************************************************************

    fun localSaveUser(user: User) {
        // A single user is wrapped in a list to reuse the bulk writer.
        sqliteSaveUsers(_sqliteDatabase, listOf(user))
    }

    fun localSaveUsers(users: List<User>) {
        // Bulk local write of users.
        sqliteSaveUsers(_sqliteDatabase, users)
    }

    fun readUser(id: Int): User? {
        // canSessionUser relies on this local row.
        return sqliteReadUser(_sqliteDatabase, id)
    }

    fun canSessionUser(permission: String): Boolean {
        // Permissions come from whatever User row was last saved locally, not from a live server
        // check. No session and no stored user both give false.
        val session = readSession()

        return when {
            session == null -> {
                false
            }
            else -> {
                val user = readUser(session.userId)

                when {
                    user == null -> {
                        false
                    }
                    else -> {
                        // An exact string match on the permission name. For example, a user
                        // holding "benchmark" makes displayBenchmarks true.
                        user.permissions.contains(permission)
                    }
                }
            }
        }
    }

    // *****************************************************************************************************************
    // User Follow
    // *****************************************************************************************************************

    fun readUserFollows(userID: Int, type: String, callbacks: ReadUserFollowsCallbacks) {
        val session = readSession()

        if (session != null) {
            // The type string is passed through unchanged to the server call.
            centralServerReadUserFollows(_apiServerHost, session.token, userID, type, callbacks)
        } else {
            callbacks.onReadUserFollowsFailure()
        }
    }

    fun saveFollow(followeeID: Int, followerID: Int, state: Follow.State,
                   callbacks: SaveFollowCallbacks) {
        val session = readSession()

        if (session != null) {
            // Both ids and the new state are sent. The session only supplies the token.
            centralServerSaveFollow(_apiServerHost, session.token, followeeID, followerID, state, callbacks)
        } else {
            callbacks.onSaveFollowFailure()
        }
    }

    // *****************************************************************************************************************
    // User Settings
    // *****************************************************************************************************************

    // -----------------------------------------------------------------------------------------------------------------
    // Boolean: colorBlind
    // -----------------------------------------------------------------------------------------------------------------

    fun readColorBlind(): Boolean {
        val session = readSession()

        return if (session != null) {
            sharedPreferencesReadColorBlind(_sharedPreferences, session.userId)
        } else {
            // Signed out, color-blind mode reads as false.
            false
        }
    }

    fun saveColorBlind(userId: Int, colorBlind: Boolean) {
        val session = readSession()

        if (session != null) {
            sharedPreferencesSaveColorBlind(_sharedPreferences, session.userId, colorBlind)
        }
    }

    // *****************************************************************************************************************
    // User Syncs
    // *****************************************************************************************************************

    fun readUserSyncs(userId: Int): List<UserSync> {
        // Local read for any user id, with no session check.
        return sqliteReadUserSyncs(_sqliteDatabase, userId)
    }

    fun saveUserSyncs(userSyncs: List<UserSync>) {
        // Bulk local write of user sync records.
        sqliteSaveUserSyncs(_sqliteDatabase, userSyncs)
    }

    // *****************************************************************************************************************
    // Walls
    // *****************************************************************************************************************

    fun readWall(wallUUID: String): Wall? {
        // Local lookup by UUID with no session check. Returns null when the wall is unknown.
        return sqliteReadWall(_sqliteDatabase, wallUUID)
    }

    fun readWalls(): List<Wall> {
        // Reads the session through the preferences helper directly rather than through
        // readSession, which gives the same result. Signed out, the list is empty.
        val session = sharedPreferencesReadSession(_sharedPreferences) ?: return emptyList()
        return sqliteReadListedWalls(_sqliteDatabase, session.userId)
    }

    fun readListedWalls(userId: Int): List<Wall> {
        // Like readWalls, but the caller chooses the user id.
        return sqliteReadListedWalls(_sqliteDatabase, userId)
    }

    fun readWallsForSync(userId: Int): List<Wall> {
        // Local read for the given user with no session check.
        return sqliteReadWallsForSync(_sqliteDatabase, userId)
    }

    fun saveWall(wall: Wall) {
        // Saves one wall locally.
        sqliteSaveWall(_sqliteDatabase, wall)
    }

    fun saveWalls(walls: List<Wall>) {
        // Bulk local write of walls.
        sqliteSaveWalls(_sqliteDatabase, walls)
    }

    fun updateWalls(wallRejections: List<WallRejection>) {
        // Applies the server's wall rejections to the local rows.
        sqliteUpdateWalls(_sqliteDatabase, wallRejections)
    }

    fun saveLastViewedWallClimbUUID(wallUUID: String, climbUUID: String?) {
        val session = readSession()

        if (session != null) {
            // climbUUID may be null and is passed through as it is.
            sharedPreferencesSaveLastViewedWallClimbUUID(_sharedPreferences, session.userId, wallUUID, climbUUID)
        }
    }

    fun readLastViewedWallClimbUUID(wallUUID: String): String? {
        val session = readSession()

        return if (session != null) {
            // Null is returned both when signed out and when nothing was saved for this wall.
            sharedPreferencesReadLastViewedWallClimbUUID(_sharedPreferences, session.userId, wallUUID)
        } else {
            null
        }
    }

    fun saveLocalAngle(angle: Int, wallUUID: String) {
        val session = readSession()

        // The early return is logged, so a missing saved angle can be traced to having no session.
        if (session == null) {
            Log.d("<AuroraBoard>", "<AllServices><saveLocalAngle> END No session. Bailing out.")
            return
        }

        sharedPreferencesSaveLocalAngle(_sharedPreferences, angle, session.userId, wallUUID)
    }

    fun readLocalAngle(wallUUID: String): Int? {
        val session = readSession()

        if (session == null) {
            Log.d("<AuroraBoard>", "<AllServices><readLocalAngle> END No session. Bailing out.")
            return null
        }

        // Null means this user has stored no angle for the wall. readCurrentAngle then falls back
        // to the wall's own angle.
        return sharedPreferencesReadLocalAngle(_sharedPreferences, session.userId, wallUUID)
    }

    fun readCurrentAngle(wall: Wall): Int {
        // A per-user stored angle wins over the wall's own angle. With wall.angle 40 and a stored
        // 25 the result is 25. Signed out, or with nothing stored, it is 40.
        return readLocalAngle(wall.uuid) ?: wall.angle
    }

    fun readWallDetails(wallUUID: String): WallDetails? {
        // Returns null when the wall is not in SQLite. Otherwise it converts the stored wall and
        // needs no session.
        val wall = sqliteReadWall(_sqliteDatabase, wallUUID) ?: return null

        return createWallDetailsFromWall(wall)
    }

    // *****************************************************************************************************************
    // Wall Expungements
    // *****************************************************************************************************************

    fun readWallExpungementsForSync(userId: Int): List<WallExpungement> {
        // Local read for the given user with no session check.
        return sqliteReadWallExpungementsForSync(_sqliteDatabase, userId)
    }

    fun saveWallExpungements(wallExpungements: List<WallExpungement>) {
        // Bulk local write of wall expungement records.
        sqliteSaveWallExpungements(_sqliteDatabase, wallExpungements)
    }

    fun updateWallExpungements(wallExpungementRejections: List<WallExpungementRejection>) {
        // Applies the server's expungement rejections to the local rows.
        sqliteUpdateWallExpungements(_sqliteDatabase, wallExpungementRejections)
    }

    fun localExpungeWall(wallUUID: String) {
        // Local only. Nothing is sent to the server from here.
        sqliteExpungeWall(_sqliteDatabase, wallUUID)
    }

    // *****************************************************************************************************************
    // Which Wall should we use to display a climb?
    // *****************************************************************************************************************

    fun cacheRecentlyUsedWall(wall: Wall) {
        Log.d("<AuroraBoard>", "<determineWall><AllServices><cacheRecentlyUsedWall> BEGIN")
        val session = readSession()

        // Cached only for a signed-in user. The BEGIN and END logs fire either way.
        if (session != null) {
            sharedPreferencesCacheRecentlyUsedWall(_sharedPreferences, wall, session.userId)
        }

        Log.d("<AuroraBoard>", "<determineWall><AllServices><cacheRecentlyUsedWall> END")
    }

    fun giveMeSyntheticWallsToDisplay(climbUUID: String): List<Wall> {
        Log.d("<AuroraBoard>", "<determineWall><AllServices><giveMeSyntheticWallsToDisplay> BEGIN")
        val session = readSession()

        // Two early exits, for no session and for an unknown climb, each return an empty list and
        // log why.
        if (session == null) {
            Log.d("<AuroraBoard>", "<determineWall><AllServices><giveMeSyntheticWallsToDisplay> END No session. Return empty list.")
            return emptyList()
        }

        val climb = readClimb(climbUUID)

        if (climb == null) {
            Log.d("<AuroraBoard>", "<determineWall><AllServices><giveMeSyntheticWallsToDisplay> END Could not read climb. Return empty list.")
            return emptyList()
        }

        // Synthesizes candidate walls for the climb, scoped to the session user.
        val walls = sqliteSynthesizeWallsToDisplay(_sqliteDatabase, climb, session.userId)

        Log.d("<AuroraBoard>", "<determineWall><AllServices><giveMeSyntheticWallsToDisplay> END")
        return walls
    }

    fun giveMeWallToDisplay(climb: Climb): Wall? {
        Log.d("<AuroraBoard>", "<determineWall><AllServices><giveMeWallToDisplay> BEGIN")

        val session = readSession()
        // Signed out, null is returned before any wall is considered.
        if (session == null) {
            Log.d("<AuroraBoard>", "<determineWall><AllServices><giveMeWallToDisplay> END No session. Return null.")
            return null
        }

        // Recently used walls are tried in the order the cache returns them. The first one the
        // helper says can show the climb wins, even if a listed wall would also fit.
        for (cachedWall in sharedPreferencesReadRecentlyUsedWalls(_sharedPreferences, session.userId)) {
            if (sqliteCanWallDisplayClimb(_sqliteDatabase, cachedWall, climb)) {
                Log.d("<AuroraBoard>", "<determineWall><AllServices><giveMeWallToDisplay> END Found a recently used wall \"${cachedWall.name}\".")
                return cachedWall
            }
        }

        // Reached only when no cached wall fits. Listed walls are then tried in the order the
        // helper returns them.
        for (listedWall in sqliteReadListedWalls(_sqliteDatabase, session.userId)) {
            if (sqliteCanWallDisplayClimb(_sqliteDatabase, listedWall, climb)) {
                Log.d("<AuroraBoard>", "<determineWall><AllServices><giveMeWallToDisplay> END Found a listed wall \"${listedWall.name}\".")
                return listedWall
            }
        }

        // Last resort: a wall is synthesized for the climb. A null result means no wall can
        // display it.
        val synthWall = sqliteSynthesizeWallToDisplay(_sqliteDatabase, climb, session.userId)

        if (synthWall != null) {
            Log.d("<AuroraBoard>", "<determineWall><AllServices><giveMeWallToDisplay> END Successfully synthesized a wall. Return synthWall.")
            return synthWall
        }

        Log.d("<AuroraBoard>", "<determineWall><AllServices><giveMeWallToDisplay> END Failed to synthesize a wall. Return null.")
        return null
    }

    // *****************************************************************************************************************
    // Calls of other screens: local first logging, bids, beta, exhibits, leaderboards, workouts, account
    // *****************************************************************************************************************

    /**
     * The cookie-family endpoints need an App Check token beside the session token. The listener runs
     * on the calling thread, so the call that follows blocks it like every other remote call here.
     */
    private fun withAppCheckToken(onFailure: () -> Unit, onSuccess: (String) -> Unit) {
        // Executor { it.run() } runs the listener on whichever thread delivers it, with no thread
        // switch. The exception given to onFailure is dropped, so callers only learn that no token
        // was obtained.
        AppCheckManager.readAppCheckToken(Executor { it.run() }, object : AppCheckCallbacks {
            override fun onSuccess(appcheckToken: String) = onSuccess.invoke(appcheckToken)
            override fun onFailure(e: Exception) = onFailure.invoke()
        })
    }

    fun saveAscent(ascent: Ascent) {
        // Local-only overload. The saveAscent that takes details and callbacks goes to the server
        // instead.
        sqliteSaveAscent(_sqliteDatabase, ascent)
    }

    @Throws(ValidationException::class)
    fun logAscent(ascentDetails: AscentDetails): Ascent {
        // Delegates all the work to fullLogAscent. A ValidationException from it reaches the
        // caller unchanged.
        return fullLogAscent(ascentDetails)
    }

    fun saveClimbStat(climbStat: ClimbStat) {
        // Single local write of one climb stat.
        sqliteSaveClimbStat(_sqliteDatabase, climbStat)
    }

    fun readRecentlyAscendedClimbUUIDs(angle: Int): Set<String> {
        // Signed out, the result is an empty set. Otherwise the lookup is scoped to the session
        // user and the given angle.
        val session = readSession() ?: return emptySet()
        return sqliteReadRecentlyAscendedClimbUUIDs(_sqliteDatabase, session.userId, angle)
    }

    fun saveBid(details: BidDetails, callbacks: SaveBidCallbacks) {
        // This returns the Unit from the callback, so the method ends right after reporting. A
        // token failure reports onSaveBidException instead, which keeps "not signed in" apart from
        // "could not get a token".
        val session = readSession() ?: return callbacks.onSaveBidUnauthorized()
        withAppCheckToken({ callbacks.onSaveBidException() }) { appcheckToken ->
            centralServerSaveBid(_apiServerHost, session.token, appcheckToken, details, callbacks)
        }
    }

    fun delistBid(bidUUID: String, callbacks: DelistBidCallbacks) {
        // Same split as saveBid: no session gives Unauthorized, and a token failure gives
        // Exception.
        val session = readSession() ?: return callbacks.onDelistBidUnauthorized()
        withAppCheckToken({ callbacks.onDelistBidException() }) { appcheckToken ->
            centralServerDelistBid(_apiServerHost, session.token, appcheckToken, bidUUID, callbacks)
        }
    }

    fun delistWall(wallUUID: String, callbacks: DelistWallCallbacks) {
        // Same split as saveBid, for delisting a wall on the server.
        val session = readSession() ?: return callbacks.onDelistWallUnauthorized()
        withAppCheckToken({ callbacks.onDelistWallException() }) { appcheckToken ->
            centralServerDelistWall(_apiServerHost, session.token, appcheckToken, wallUUID, callbacks)
        }
    }

    fun readClimbBeta(climbUUID: String, callbacks: ReadClimbBetaCallbacks) {
        // Same split as saveBid. The beta is read for one climb.
        val session = readSession() ?: return callbacks.onReadClimbBetaUnauthorized()
        withAppCheckToken({ callbacks.onReadClimbBetaException() }) { appcheckToken ->
            centralServerReadClimbBeta(_apiServerHost, session.token, appcheckToken, climbUUID, callbacks)
        }
    }

    fun readUserBeta(userID: Int, callbacks: ReadUserBetaCallbacks) {
        // Same split as saveBid. The beta is read for one user.
        val session = readSession() ?: return callbacks.onReadUserBetaUnauthorized()
        withAppCheckToken({ callbacks.onReadUserBetaException() }) { appcheckToken ->
            centralServerReadUserBeta(_apiServerHost, session.token, appcheckToken, userID, callbacks)
        }
    }

    fun readExhibits(parameters: ExhibitsFilter, callbacks: ReadExhibitsCallbacks) {
        // Unlike the bid and beta calls, no session and a token failure both reach the same
        // onReadExhibitsFailure, with the filter passed back.
        val session = readSession() ?: return callbacks.onReadExhibitsFailure(parameters)
        withAppCheckToken({ callbacks.onReadExhibitsFailure(parameters) }) { appcheckToken ->
            centralServerReadExhibits(_apiServerHost, session.token, appcheckToken, parameters, callbacks)
        }
    }

    fun readNotifications(parameters: NotificationsFilter, callbacks: ReadNotificationsCallbacks) {
        // Another name for readFeedEvents, with the same session handling.
        readFeedEvents(parameters, callbacks)
    }

    fun readUserNotifications(userID: Int, parameters: NotificationsFilter, callbacks: ReadNotificationsCallbacks) {
        // The extra list gives the path segments, so user 7 reads v2/users/7/notifications.
        // readFeedEvents calls the same helper without this list.
        val session = readSession() ?: return callbacks.onReadNotificationsFailure(parameters)
        centralServerReadNotifications(_apiServerHost, session.token, parameters, callbacks,
            listOf("v2", "users", userID.toString(), "notifications"))
    }

    fun readClimbNotifications(climbUUID: String, filter: NotificationsFilter, callbacks: ReadNotificationsCallbacks) {
        // Same helper as readUserNotifications, with the climb UUID as a path segment under
        // v2/climbs.
        val session = readSession() ?: return callbacks.onReadNotificationsFailure(filter)
        centralServerReadNotifications(_apiServerHost, session.token, filter, callbacks,
            listOf("v2", "climbs", climbUUID, "notifications"))
    }

    fun readClimbLogbook(climbUUID: String, parameters: NotificationsFilter, callbacks: ReadNotificationsCallbacks) {
        // Same as readClimbNotifications, but the last path segment is logbook.
        val session = readSession() ?: return callbacks.onReadNotificationsFailure(parameters)
        centralServerReadNotifications(_apiServerHost, session.token, parameters, callbacks,
            listOf("v2", "climbs", climbUUID, "logbook"))
    }

    /**
     * Leaderboards are a server-granted feature, like benchmarks.
     */
    fun displayLeaderboards(): Boolean {
        // Unlike displayBenchmarks, there is no resource override: only the locally stored
        // permission decides.
        return canSessionUser("leaderboards")
    }

    fun readLeaderboards(callbacks: ReadLeaderboardsCallbacks) {
        // No session or token is involved, so leaderboards can be read while signed out.
        centralServerReadLeaderboards("https://${_apiServerHost}/leaderboards", callbacks)
    }

    fun readLeaderboardScores(leaderboardID: Int, offset: Int, callbacks: ReadLeaderboardScoresCallbacks) {
        // The board id and offset are passed through to the server call, also without a session.
        centralServerReadLeaderboardScores("https://${_apiServerHost}/leaderboard_scores", leaderboardID, offset, callbacks)
    }

    /**
     * Workouts are made for the wall's layout, edges, hold sets and current angle.
     */
    fun readWorkoutTemplates(wall: Wall, callbacks: ReadWorkoutTemplatesCallbacks) {
        // Two early exits share one failure callback: no session, or no local ProductSize for the
        // wall. The product size supplies the four edges sent with the request.
        val session = readSession() ?: return callbacks.onReadWorkoutTemplatesFailure()
        val productSize = readProductSize(wall.productSizeId) ?: return callbacks.onReadWorkoutTemplatesFailure()
        withAppCheckToken({ callbacks.onReadWorkoutTemplatesFailure() }) { appcheckToken ->
            centralServerReadWorkoutTemplates(_apiServerHost, session.token, appcheckToken, wall.layoutId,
                productSize.edgeLeft, productSize.edgeRight, productSize.edgeBottom, productSize.edgeTop,
                wall.hsm, readCurrentAngle(wall), callbacks)
        }
    }

    /**
     * readCurrentAngle runs inside the lambda, after the token arrives, so the angle sent is the
     * one current at that moment. params and regen are forwarded untouched.
     */
    fun readWorkout(wall: Wall, templateName: String, params: Map<String, Any>, regen: Boolean, callbacks: ReadWorkoutCallbacks) {
        val session = readSession() ?: return callbacks.onReadWorkoutFailure()
        val productSize = readProductSize(wall.productSizeId) ?: return callbacks.onReadWorkoutFailure()
        withAppCheckToken({ callbacks.onReadWorkoutFailure() }) { appcheckToken ->
            centralServerReadWorkout(_apiServerHost, session.token, appcheckToken, wall.layoutId,
                productSize.edgeLeft, productSize.edgeRight, productSize.edgeBottom, productSize.edgeTop,
                wall.hsm, readCurrentAngle(wall), templateName, params, regen, callbacks)
        }
    }

    fun workoutTemplateIconURL(template: WorkoutTemplate): String {
        return "https://${_apiServerHost}/img/workout_templates/${template.name}.png"
    }

    fun readBoardsSelectedTabKey(): String? {
        // Signed out, the result is null, the same as when no tab key was saved.
        val session = readSession() ?: return null
        return sharedPreferencesReadBoardsSelectedTabKey(_sharedPreferences, session.userId)
    }

    fun saveBoardsSelectedTabKey(key: String) {
        // Signed out, this is a no-op.
        val session = readSession() ?: return
        sharedPreferencesSaveBoardsSelectedTabKey(_sharedPreferences, session.userId, key)
    }

    fun deleteHomeSelectedTabKey() {
        // Signed out, this is a no-op. Otherwise only this user's stored key is removed.
        val session = readSession() ?: return
        sharedPreferencesDeleteHomeSelectedTabKey(_sharedPreferences, session.userId)
    }

    fun saveSessionLocally(session: Session) {
        // Stores a session without any server call. readSession returns it from the next call on.
        sharedPreferencesSaveSession(_sharedPreferences, session)
    }

    fun deleteSessionLocally() {
        // Clears the stored session without telling the server, unlike signOut.
        sharedPreferencesDeleteSession(_sharedPreferences)
    }

    fun deleteLocalSession() {
        // Another name for deleteSessionLocally.
        deleteSessionLocally()
    }

    fun deleteUser(userID: Int, password: String, callbacks: DeleteUserCallbacks) {
        // No session and a token failure both report onDeleteUserFailure. The password goes to the
        // server together with the session and app-check tokens.
        val session = readSession() ?: return callbacks.onDeleteUserFailure()
        withAppCheckToken({ callbacks.onDeleteUserFailure() }) { appcheckToken ->
            centralServerDeleteUser(_apiServerHost, session.token, appcheckToken, userID, password, callbacks)
        }
    }
}
