/*
 * Parsed reply of a sync round, exposing one read-only property per kind of record the server
 * returns. StdSync reads every property once, in its own fixed order, and hands each to a matching
 * save or update call. Every getter is declared to throw JSONException, so reading any single
 * property can fail even after the body was obtained. Three properties are raw JSONArray values
 * rather than typed lists, and StdSync passes these to AllServices unconverted.
 */
package com.galvira.auroraboard.bizop

import com.galvira.auroraboard.model.AscentRejection
import com.galvira.auroraboard.model.Attempt
import com.galvira.auroraboard.model.BetaLink
import com.galvira.auroraboard.model.Climb
import com.galvira.auroraboard.model.Hold
import com.galvira.auroraboard.model.HoldSet
import com.galvira.auroraboard.model.Hole
import com.galvira.auroraboard.model.Kit
import com.galvira.auroraboard.model.Layout
import com.galvira.auroraboard.model.Led
import com.galvira.auroraboard.model.Placement
import com.galvira.auroraboard.model.PlacementRole
import com.galvira.auroraboard.model.Product
import com.galvira.auroraboard.model.ProductAngle
import com.galvira.auroraboard.model.ProductSize
import com.galvira.auroraboard.model.ProductSizeLayoutHoldSet
import com.galvira.auroraboard.model.Shape
import com.galvira.auroraboard.model.SharedSync
import com.galvira.auroraboard.model.Tag
import com.galvira.auroraboard.model.User
import com.galvira.auroraboard.model.UserSync
import com.galvira.auroraboard.model.Wall
import com.galvira.auroraboard.model.WallExpungement
import com.galvira.auroraboard.model.WallExpungementRejection
import com.galvira.auroraboard.model.WallRejection
import org.json.JSONArray
import org.json.JSONException

interface SyncResponseBody {
    /**
     * The three rejection lists describe local changes the server did not accept. StdSync applies
     * them before saving any returned data.
     */
    @get:Throws(JSONException::class)
    val wallRejections : List<WallRejection>
    @get:Throws(JSONException::class)
    val wallExpungementRejections : List<WallExpungementRejection>
    @get:Throws(JSONException::class)
    val ascentRejections : List<AscentRejection>
    @get:Throws(JSONException::class)
    val products : List<Product>
    @get:Throws(JSONException::class)
    val productSizes : List<ProductSize>
    @get:Throws(JSONException::class)
    val holes : List<Hole>
    @get:Throws(JSONException::class)
    val productAngles : List<ProductAngle>
    @get:Throws(JSONException::class)
    val layouts : List<Layout>
    @get:Throws(JSONException::class)
    val leds : List<Led>
    @get:Throws(JSONException::class)
    val productSizeLayoutHoldSets : List<ProductSizeLayoutHoldSet>
    @get:Throws(JSONException::class)
    val holdSets : List<HoldSet>
    @get:Throws(JSONException::class)
    val shapes : List<Shape>
    @get:Throws(JSONException::class)
    val holds : List<Hold>
    @get:Throws(JSONException::class)
    val placements : List<Placement>
    @get:Throws(JSONException::class)
    val placementRoles : List<PlacementRole>
    @get:Throws(JSONException::class)
    val attempts : List<Attempt>
    @get:Throws(JSONException::class)
    val kits : List<Kit>
    /**
     * StdSync stores these through localSaveUsers, not a plain save call.
     */
    @get:Throws(JSONException::class)
    val users : List<User>
    @get:Throws(JSONException::class)
    val walls : List<Wall>
    @get:Throws(JSONException::class)
    val wallExpungements : List<WallExpungement>
    @get:Throws(JSONException::class)
    val climbs : List<Climb>
    /**
     * Left as a JSONArray, unlike most other properties, and passed straight to saveClimbStats.
     */
    @get:Throws(JSONException::class)
    val climbStats : JSONArray
    @get:Throws(JSONException::class)
    val betaLinks : List<BetaLink>
    /**
     * Also raw JSON; StdSync hands it unchanged to saveAscents.
     */
    @get:Throws(JSONException::class)
    val ascents : JSONArray
    @get:Throws(JSONException::class)
    val tags : List<Tag>
    /**
     * Raw JSON as well, saved through localSaveCircuits.
     */
    @get:Throws(JSONException::class)
    val circuits : JSONArray
    /**
     * The two sync lists are saved last in StdSync. They are read back as sharedSyncs and
     * userSyncs when the next request is built.
     */
    @get:Throws(JSONException::class)
    val sharedSyncs : List<SharedSync>
    @get:Throws(JSONException::class)
    val userSyncs : List<UserSync>
}
