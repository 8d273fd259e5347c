/*
 * Wraps one sync response from the server: the body is parsed into a JSONObject once, and the
 * parsed tree is exposed as the typed collections that SyncResponseBody declares. Each getter
 * walks the same tree on every access. Rows to store come from arrays under the top-level "PUT"
 * object, and rejections come from arrays under "PATCH". A missing section or missing array gives
 * an empty result, but a missing or mistyped required field inside an element makes org.json throw
 * JSONException, which ends that whole getter. Climb stats, ascents and circuits are passed
 * through as raw JSONArray, and nothing is cached, so every read builds a new list.
 */
package com.galvira.auroraboard.remote

import android.util.Log

import com.galvira.auroraboard.bizop.SyncResponseBody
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
import com.galvira.auroraboard.model.climbFromJSONData
import com.galvira.auroraboard.model.wallFromJSONData

import org.json.JSONArray
import org.json.JSONObject

/**
 * The only state is the parsed tree, and no getter modifies it, so callers may read the getters in
 * any order and as often as they like; each call repeats the full walk of its array.
 */
class CentralServerSyncResponseBody(body: String) : SyncResponseBody {
    /**
     * Parsing happens at construction, so text that is not a JSON object makes the constructor
     * throw JSONException before any getter can run.
     */
    private val data = JSONObject(body)

    override val walls: List<Wall>
        get() {
            val listToReturn: MutableList<Wall> = ArrayList()
            // Both the "PUT" section and the "walls" array are optional; if either is absent, the
            // getter returns an empty list instead of throwing.
            if (data.has("PUT")) {
                // getJSONObject throws if "PUT" is present but holds something other than an
                // object, such as an array or a string.
                val putData = data.getJSONObject("PUT")
                if (putData.has("walls")) {
                    val jsonArray = putData.getJSONArray("walls")
                    // The loop runs by index; getJSONObject(i) throws if an element is not an
                    // object, which aborts the whole list rather than skipping that one element.
                    for (i in 0 until jsonArray.length()) {
                        val jsonObjectWall = jsonArray.getJSONObject(i)
                        val wall = wallFromJSONData(jsonObjectWall)
                        // wallFromJSONData may return null, and such entries are dropped. The
                        // result can therefore be shorter than the array, with the surviving walls
                        // kept in server order; for example, 4 entries with one rejected give 3
                        // walls.
                        if (wall != null) {
                            listToReturn.add(wall)
                        }
                    }
                }
            }
            return listToReturn
        }

    /**
     * The same "wall_expungements" key can also appear under PATCH, where
     * wallExpungementRejections reads it. This getter reads only the PUT copy.
     */
    override val wallExpungements: List<WallExpungement>
        get() {
            val listToReturn: MutableList<WallExpungement> = ArrayList()
            if (data.has("PUT")) {
                val putData = data.getJSONObject("PUT")
                if (putData.has("wall_expungements")) {
                    val jsonArray = putData.getJSONArray("wall_expungements")
                    for (i in 0 until jsonArray.length()) {
                        val jsonObjectWallExpungement = jsonArray.getJSONObject(i)
                        // wall_uuid is required. created_at and rejection_reason_code become null
                        // when they hold JSON null, and because isNull is also true for an absent
                        // key, leaving either field out gives null rather than an exception.
                        val wallExpungement = WallExpungement(
                            jsonObjectWallExpungement.getString("wall_uuid"),
                            if (jsonObjectWallExpungement.isNull("created_at")) null else jsonObjectWallExpungement.getString(
                                "created_at"
                            ),
                            if (jsonObjectWallExpungement.isNull("rejection_reason_code")) null else jsonObjectWallExpungement.getInt(
                                "rejection_reason_code"
                            )
                        )
                        listToReturn.add(wallExpungement)
                    }
                }
            }
            return listToReturn
        }

    /**
     * Published climbs come first and drafts are appended after them, both decoded by
     * getClimbsHelper. For example, 3 entries under "climbs" and 2 under "draft_climbs" give 5
     * climbs, with indices 0 to 2 from "climbs", provided climbFromJSONData accepts all five.
     */
    override val climbs: List<Climb>
        get() {
            val listToReturn: MutableList<Climb> = getClimbsHelper("climbs")
            // The counts are logged after getClimbsHelper has dropped null results, so they report
            // decoded climbs, not raw array lengths.
            Log.d("<AuroraBoard>", "<CentralServerSyncResponseBody><getClimbs> There are ${listToReturn.size} climbs in the server response.")
            val draftList = getClimbsHelper("draft_climbs")
            Log.d("<AuroraBoard>", "<CentralServerSyncResponseBody><getClimbs> There are ${draftList.size} draft climbs in the server response.")
            // += appends in place to the mutable list the helper returned, which is why
            // getClimbsHelper's return type is MutableList rather than List.
            listToReturn += draftList
            return listToReturn
        }

    /**
     * Shared by both climb keys so that published and draft climbs get identical decoding and
     * null-skipping. Each call returns a new list, and an absent key gives an empty one.
     */
    private fun getClimbsHelper(key: String): MutableList<Climb> {
        val listToReturn: MutableList<Climb> = ArrayList()
        if (data.has("PUT")) {
            val putData = data.getJSONObject("PUT")
            if (putData.has(key)) {
                val jsonArray = putData.getJSONArray(key)
                for (i in 0 until jsonArray.length()) {
                    val jsonObjectClimb = jsonArray.getJSONObject(i)
                    val climb = climbFromJSONData(jsonObjectClimb)
                    // Entries for which climbFromJSONData returns null are left out without any
                    // log of how many were skipped.
                    if (climb != null) {
                        listToReturn.add(climb)
                    }
                }
            }
        }
        return listToReturn
    }

    /**
     * Climb stats are not turned into model objects here. The caller gets the raw array, or a new
     * empty JSONArray when "PUT" or "climb_stats" is missing, so it can loop over length() without
     * a null check.
     */
    override val climbStats: JSONArray
        get() = if (data.has("PUT")) {
            val putData = data.getJSONObject("PUT")
            if (putData.has("climb_stats")) {
                putData.getJSONArray("climb_stats")
            } else {
                JSONArray()
            }
        } else {
            JSONArray()
        }

    /**
     * Every placement field except default_placement_role_id is required. That one becomes null
     * when it is JSON null or absent.
     */
    override val placements: List<Placement>
        get() {
            val listToReturn: MutableList<Placement> = ArrayList()
            if (data.has("PUT")) {
                val putData = data.getJSONObject("PUT")
                if (putData.has("placements")) {
                    val jsonArray = putData.getJSONArray("placements")
                    for (i in 0 until jsonArray.length()) {
                        val jsonObjectPlacement = jsonArray.getJSONObject(i)
                        // org.json's getInt also accepts numeric strings and truncates fractional
                        // numbers, so "7" and 7.9 both give 7; a value that cannot be read as a
                        // number throws.
                        val placement = Placement(
                            jsonObjectPlacement.getInt("id"),
                            jsonObjectPlacement.getInt("layout_id"),
                            jsonObjectPlacement.getInt("hole_id"),
                            jsonObjectPlacement.getInt("hold_id"),
                            jsonObjectPlacement.getInt("rotation"),
                            if (jsonObjectPlacement.isNull("default_placement_role_id")) null else jsonObjectPlacement.getInt(
                                "default_placement_role_id"
                            )
                        )
                        listToReturn.add(placement)
                    }
                }
            }
            return listToReturn
        }

    /**
     * Holds carry set_id and shape_id as plain ints; nothing here checks that those ids occur in
     * holdSets or shapes from the same response.
     */
    override val holds: List<Hold>
        get() {
            val listToReturn: MutableList<Hold> = ArrayList()
            if (data.has("PUT")) {
                val putData = data.getJSONObject("PUT")
                if (putData.has("holds")) {
                    val jsonArray = putData.getJSONArray("holds")
                    for (i in 0 until jsonArray.length()) {
                        val jsonObjectHold = jsonArray.getJSONObject(i)
                        val hold = Hold(
                            jsonObjectHold.getInt("id"),
                            jsonObjectHold.getInt("set_id"),
                            jsonObjectHold.getInt("shape_id")
                        )
                        listToReturn.add(hold)
                    }
                }
            }
            return listToReturn
        }

    /**
     * All seven placement-role fields are required, and led_color and screen_color are kept as the
     * strings received, with no colour parsing at this point.
     */
    override val placementRoles: List<PlacementRole>
        get() {
            val listToReturn: MutableList<PlacementRole> = ArrayList()
            if (data.has("PUT")) {
                val putData = data.getJSONObject("PUT")
                if (putData.has("placement_roles")) {
                    val jsonArray = putData.getJSONArray("placement_roles")
                    for (i in 0 until jsonArray.length()) {
                        val jsonObjectPlacementRole = jsonArray.getJSONObject(i)
                        val placementRole = PlacementRole(
                            jsonObjectPlacementRole.getInt("id"),
                            jsonObjectPlacementRole.getInt("product_id"),
                            jsonObjectPlacementRole.getInt("position"),
                            jsonObjectPlacementRole.getString("name"),
                            jsonObjectPlacementRole.getString("full_name"),
                            jsonObjectPlacementRole.getString("led_color"),
                            jsonObjectPlacementRole.getString("screen_color")
                        )
                        listToReturn.add(placementRole)
                    }
                }
            }
            return listToReturn
        }

    /**
     * Hold sets are read from the "sets" key, and all three fields, including hsm, are required.
     */
    override val holdSets: List<HoldSet>
        get() {
            val listToReturn: MutableList<HoldSet> = ArrayList()
            if (data.has("PUT")) {
                val putData = data.getJSONObject("PUT")
                if (putData.has("sets")) {
                    val jsonArray = putData.getJSONArray("sets")
                    for (i in 0 until jsonArray.length()) {
                        val jsonObjectHoldSet = jsonArray.getJSONObject(i)
                        val set = HoldSet(
                            jsonObjectHoldSet.getInt("id"),
                            jsonObjectHoldSet.getString("name"),
                            jsonObjectHoldSet.getInt("hsm")
                        )
                        listToReturn.add(set)
                    }
                }
            }
            return listToReturn
        }

    /**
     * Shapes need both id and name; a missing name throws and ends the whole list.
     */
    override val shapes: List<Shape>
        get() {
            val listToReturn: MutableList<Shape> = ArrayList()
            if (data.has("PUT")) {
                val putData = data.getJSONObject("PUT")
                if (putData.has("shapes")) {
                    val jsonArray = putData.getJSONArray("shapes")
                    for (i in 0 until jsonArray.length()) {
                        val jsonObjectShape = jsonArray.getJSONObject(i)
                        val shape = Shape(
                            jsonObjectShape.getInt("id"),
                            jsonObjectShape.getString("name")
                        )
                        listToReturn.add(shape)
                    }
                }
            }
            return listToReturn
        }

    /**
     * mirrored_hole_id may be JSON null or absent and then becomes null, whereas mirror_group is
     * read with getInt and must be present on every hole.
     */
    override val holes: List<Hole>
        get() {
            val listToReturn: MutableList<Hole> = ArrayList()
            if (data.has("PUT")) {
                val putData = data.getJSONObject("PUT")
                if (putData.has("holes")) {
                    val jsonArray = putData.getJSONArray("holes")
                    for (i in 0 until jsonArray.length()) {
                        val jsonObjectHole = jsonArray.getJSONObject(i)
                        val hole = Hole(
                            jsonObjectHole.getInt("id"),
                            jsonObjectHole.getInt("product_id"),
                            jsonObjectHole.getString("name"),
                            jsonObjectHole.getInt("x"),
                            jsonObjectHole.getInt("y"),
                            if (jsonObjectHole.isNull("mirrored_hole_id")) null else jsonObjectHole.getInt(
                                "mirrored_hole_id"
                            ),
                            jsonObjectHole.getInt("mirror_group")
                        )
                        listToReturn.add(hole)
                    }
                }
            }
            return listToReturn
        }

    /**
     * Each entry maps hole_id to a position for one product_size_id; all four fields are required,
     * and duplicate rows are kept exactly as sent.
     */
    override val leds: List<Led>
        get() {
            val listToReturn: MutableList<Led> = ArrayList()
            if (data.has("PUT")) {
                val putData = data.getJSONObject("PUT")
                if (putData.has("leds")) {
                    val jsonArray = putData.getJSONArray("leds")
                    for (i in 0 until jsonArray.length()) {
                        val jsonObjectLed = jsonArray.getJSONObject(i)
                        val led = Led(
                            jsonObjectLed.getInt("id"),
                            jsonObjectLed.getInt("product_size_id"),
                            jsonObjectLed.getInt("hole_id"),
                            jsonObjectLed.getInt("position")
                        )
                        listToReturn.add(led)
                    }
                }
            }
            return listToReturn
        }

    /**
     * Each field re-fetches the same element with getJSONObject(i), which returns the same object
     * each time, so the result is the same as reading it once into a local.
     */
    override val productSizes: List<ProductSize>
        get() {
            val listToReturn: MutableList<ProductSize> = ArrayList()
            if (data.has("PUT")) {
                val putData = data.getJSONObject("PUT")
                if (putData.has("product_sizes")) {
                    val jsonArray = putData.getJSONArray("product_sizes")
                    for (i in 0 until jsonArray.length()) {
                        // getBoolean on is_listed also accepts the strings "true" and "false" in
                        // any letter case; any other value throws.
                        val productSize = ProductSize(
                            jsonArray.getJSONObject(i).getInt("id"),
                            jsonArray.getJSONObject(i).getInt("product_id"),
                            jsonArray.getJSONObject(i).getInt("edge_left"),
                            jsonArray.getJSONObject(i).getInt("edge_right"),
                            jsonArray.getJSONObject(i).getInt("edge_bottom"),
                            jsonArray.getJSONObject(i).getInt("edge_top"),
                            jsonArray.getJSONObject(i).getString("name"),
                            jsonArray.getJSONObject(i).getString("description"),
                            jsonArray.getJSONObject(i).getString("image_filename"),
                            jsonArray.getJSONObject(i).getInt("position"),
                            jsonArray.getJSONObject(i).getBoolean("is_listed")
                        )
                        listToReturn.add(productSize)
                    }
                }
            }
            return listToReturn
        }

    /**
     * Every layout field except password is required, including created_at and instagram_caption.
     */
    override val layouts: List<Layout>
        get() {
            val listToReturn: MutableList<Layout> = ArrayList()
            if (data.has("PUT")) {
                val putData = data.getJSONObject("PUT")
                if (putData.has("layouts")) {
                    val jsonArray = putData.getJSONArray("layouts")
                    for (i in 0 until jsonArray.length()) {
                        // password becomes null when the key is absent or holds JSON null;
                        // otherwise its string is passed through unchanged.
                        val layout = Layout(
                            jsonArray.getJSONObject(i).getInt("id"),
                            jsonArray.getJSONObject(i).getInt("product_id"),
                            jsonArray.getJSONObject(i).getString("name"),
                            jsonArray.getJSONObject(i).getString("instagram_caption"),
                            jsonArray.getJSONObject(i).getBoolean("is_mirrored"),
                            jsonArray.getJSONObject(i).getBoolean("is_listed"),
                            if (jsonArray.getJSONObject(i)
                                    .has("password") && !jsonArray.getJSONObject(i)
                                    .isNull("password")
                            ) jsonArray.getJSONObject(i).getString("password") else null,
                            jsonArray.getJSONObject(i).getString("created_at")
                        )
                        listToReturn.add(layout)
                    }
                }
            }
            return listToReturn
        }

    /**
     * The server key is spelled "products_angles". One ProductAngle is built per array entry, and
     * duplicate product and angle pairs are kept.
     */
    override val productAngles: List<ProductAngle>
        get() {
            val listToReturn: MutableList<ProductAngle> = ArrayList()
            if (data.has("PUT")) {
                val putData = data.getJSONObject("PUT")
                if (putData.has("products_angles")) {
                    val jsonArray = putData.getJSONArray("products_angles")
                    for (i in 0 until jsonArray.length()) {
                        val productAngle = ProductAngle(
                            jsonArray.getJSONObject(i).getInt("product_id"),
                            jsonArray.getJSONObject(i).getInt("angle")
                        )
                        listToReturn.add(productAngle)
                    }
                }
            }
            return listToReturn
        }

    /**
     * Read from "product_sizes_layouts_sets". Each row carries product_size_id, layout_id and
     * set_id as plain ints, with no cross-check against productSizes, layouts or holdSets here.
     */
    override val productSizeLayoutHoldSets: List<ProductSizeLayoutHoldSet>
        get() {
            val listToReturn: MutableList<ProductSizeLayoutHoldSet> = ArrayList()
            if (data.has("PUT")) {
                val putData = data.getJSONObject("PUT")
                if (putData.has("product_sizes_layouts_sets")) {
                    val jsonArray = putData.getJSONArray("product_sizes_layouts_sets")
                    for (i in 0 until jsonArray.length()) {
                        val productSizeLayoutHoldSet = ProductSizeLayoutHoldSet(
                            jsonArray.getJSONObject(i).getInt("id"),
                            jsonArray.getJSONObject(i).getInt("product_size_id"),
                            jsonArray.getJSONObject(i).getInt("layout_id"),
                            jsonArray.getJSONObject(i).getInt("set_id"),
                            jsonArray.getJSONObject(i).getString("image_filename"),
                            jsonArray.getJSONObject(i).getBoolean("is_listed")
                        )
                        listToReturn.add(productSizeLayoutHoldSet)
                    }
                }
            }
            return listToReturn
        }

    /**
     * All three attempt fields are required, and entries stay in array order; nothing here sorts
     * them by position.
     */
    override val attempts: List<Attempt>
        get() {
            val listToReturn: MutableList<Attempt> = ArrayList()
            if (data.has("PUT")) {
                val putData = data.getJSONObject("PUT")
                if (putData.has("attempts")) {
                    val jsonArray = putData.getJSONArray("attempts")
                    for (i in 0 until jsonArray.length()) {
                        val attempt = Attempt(
                            jsonArray.getJSONObject(i).getInt("id"),
                            jsonArray.getJSONObject(i).getInt("position"),
                            jsonArray.getJSONObject(i).getString("name")
                        )
                        listToReturn.add(attempt)
                    }
                }
            }
            return listToReturn
        }

    /**
     * thumbnail is the only optional beta-link field. Unlike layouts and kits, it is checked with
     * isNull alone, which already gives null for an absent key.
     */
    override val betaLinks: List<BetaLink>
        get() {
            val listToReturn: MutableList<BetaLink> = ArrayList()
            if (data.has("PUT")) {
                val putData = data.getJSONObject("PUT")
                if (putData.has("beta_links")) {
                    val jsonArray = putData.getJSONArray("beta_links")
                    for (i in 0 until jsonArray.length()) {
                        // climb_uuid is required and is not checked against the climbs decoded
                        // from the same response.
                        val betaLink = BetaLink(
                            jsonArray.getJSONObject(i).getString("climb_uuid"),
                            jsonArray.getJSONObject(i).getString("link"),
                            if (jsonArray.getJSONObject(i)
                                    .isNull("thumbnail")
                            ) null else jsonArray.getJSONObject(i).getString("thumbnail"),
                            jsonArray.getJSONObject(i).getBoolean("is_listed"),
                            jsonArray.getJSONObject(i).getString("created_at")
                        )
                        listToReturn.add(betaLink)
                    }
                }
            }
            return listToReturn
        }

    /**
     * As with climbStats, ascents are returned as raw JSON, or a new empty array when missing. The
     * PATCH "ascents" array is a different list and is read by ascentRejections.
     */
    override val ascents: JSONArray
        get() = if (data.has("PUT")) {
            val putData = data.getJSONObject("PUT")
            if (putData.has("ascents")) {
                putData.getJSONArray("ascents")
            } else {
                JSONArray()
            }
        } else {
            JSONArray()
        }

    /**
     * Tags are built from entity_uuid, user_id, name and is_listed, all required; duplicates are
     * kept in array order.
     */
    override val tags: List<Tag>
        get() {
            val listToReturn: MutableList<Tag> = ArrayList()
            if (data.has("PUT")) {
                val putData = data.getJSONObject("PUT")
                if (putData.has("tags")) {
                    val jsonArray = putData.getJSONArray("tags")
                    for (i in 0 until jsonArray.length()) {
                        val tag = Tag(
                            jsonArray.getJSONObject(i).getString("entity_uuid"),
                            jsonArray.getJSONObject(i).getInt("user_id"),
                            jsonArray.getJSONObject(i).getString("name"),
                            jsonArray.getJSONObject(i).getBoolean("is_listed")
                        )
                        listToReturn.add(tag)
                    }
                }
            }
            return listToReturn
        }

    /**
     * serial_number, both flags and both timestamps are required, while name becomes null when it
     * is absent or JSON null.
     */
    override val kits: List<Kit>
        get() {
            val listToReturn: MutableList<Kit> = ArrayList()
            if (data.has("PUT")) {
                val putData = data.getJSONObject("PUT")
                if (putData.has("kits")) {
                    val jsonArray = putData.getJSONArray("kits")
                    for (i in 0 until jsonArray.length()) {
                        val kit = Kit(
                            jsonArray.getJSONObject(i).getString("serial_number"),
                            if (jsonArray.getJSONObject(i)
                                    .has("name") && !jsonArray.getJSONObject(i).isNull("name")
                            ) jsonArray.getJSONObject(i).getString("name") else null,
                            jsonArray.getJSONObject(i).getBoolean("is_autoconnect"),
                            jsonArray.getJSONObject(i).getBoolean("is_listed"),
                            jsonArray.getJSONObject(i).getString("created_at"),
                            jsonArray.getJSONObject(i).getString("updated_at")
                        )
                        listToReturn.add(kit)
                    }
                }
            }
            return listToReturn
        }

    /**
     * Circuits are passed through as raw JSON in the same way as climbStats and ascents, with a
     * new empty JSONArray when the section or key is missing.
     */
    override val circuits: JSONArray
        get() = if (data.has("PUT")) {
            val putData = data.getJSONObject("PUT")
            if (putData.has("circuits")) {
                putData.getJSONArray("circuits")
            } else {
                JSONArray()
            }
        } else {
            JSONArray()
        }

    /**
     * min_count_in_frame and max_count_in_frame are each optional and become null independently,
     * so a product may carry only one of the two bounds.
     */
    override val products: List<Product>
        get() {
            val listToReturn: MutableList<Product> = ArrayList()
            if (data.has("PUT")) {
                val putData = data.getJSONObject("PUT")
                if (putData.has("products")) {
                    val jsonArray = putData.getJSONArray("products")
                    for (i in 0 until jsonArray.length()) {

                        val product = Product(
                            jsonArray.getJSONObject(i).getInt("id"),
                            jsonArray.getJSONObject(i).getString("name"),
                            jsonArray.getJSONObject(i).getBoolean("is_listed"),
                            if (jsonArray.getJSONObject(i).has("min_count_in_frame") && !jsonArray.getJSONObject(i).isNull("min_count_in_frame")) jsonArray.getJSONObject(i).getInt("min_count_in_frame") else null,
                            if (jsonArray.getJSONObject(i).has("max_count_in_frame") && !jsonArray.getJSONObject(i).isNull("max_count_in_frame")) jsonArray.getJSONObject(i).getInt("max_count_in_frame") else null
                        )
                        listToReturn.add(product)
                    }
                }
            }
            return listToReturn
        }

    override val users: List<User>
        get() {
            val listToReturn: MutableList<User> = ArrayList()
            if (data.has("PUT")) {
                val putData = data.getJSONObject("PUT")
                if (putData.has("users")) {
                    val jsonArray = putData.getJSONArray("users")
                    // A new permission set is built for each user, so permissions never leak from
                    // one user into the next.
                    for (i in 0 until jsonArray.length()) {

                        // Parse permissions.

                        val permissions: MutableSet<String> = LinkedHashSet()
                        // A user without a "permissions" key gets an empty set. If the key is
                        // present but is not an array, getJSONArray throws and the whole user list
                        // fails.
                        if (jsonArray.getJSONObject(i).has("permissions")) {
                            val permissionsJSON = jsonArray.getJSONObject(i).getJSONArray("permissions")
                            // The inner loop variable shadows the outer i only inside this loop,
                            // so after it ends, the User fields below read the current user's
                            // element again.
                            for (i in 0 until permissionsJSON.length()) {
                                val permission = permissionsJSON.getString(i)
                                permissions.add(permission)
                            }
                        }

                        // id, username and created_at are required; created_at stays a string as
                        // sent.
                        val user = User(
                            jsonArray.getJSONObject(i).getInt("id"),
                            jsonArray.getJSONObject(i).getString("username"),
                            jsonArray.getJSONObject(i).getString("created_at"),
                            permissions
                        )
                        listToReturn.add(user)
                    }
                }
            }
            return listToReturn
        }

    /**
     * Each entry pairs a table_name with its last_synchronized_at string. Both are required and
     * kept as text, with no date parsing here.
     */
    override val sharedSyncs: List<SharedSync>
        get() {
            val listToReturn: MutableList<SharedSync> = ArrayList()
            if (data.has("PUT")) {
                val putData = data.getJSONObject("PUT")
                if (putData.has("shared_syncs")) {
                    val jsonArray = putData.getJSONArray("shared_syncs")
                    for (i in 0 until jsonArray.length()) {

                        val sharedSync = SharedSync(
                            jsonArray.getJSONObject(i).getString("table_name"),
                            jsonArray.getJSONObject(i).getString("last_synchronized_at")
                        )
                        listToReturn.add(sharedSync)
                    }
                }
            }
            return listToReturn
        }

    /**
     * Like sharedSyncs, but each entry also carries a user_id, so the same table_name can appear
     * once for each user.
     */
    override val userSyncs: List<UserSync>
        get() {
            val listToReturn: MutableList<UserSync> = ArrayList()
            if (data.has("PUT")) {
                val putData = data.getJSONObject("PUT")
                if (putData.has("user_syncs")) {
                    val jsonArray = putData.getJSONArray("user_syncs")
                    for (i in 0 until jsonArray.length()) {

                        val userSync = UserSync(
                            jsonArray.getJSONObject(i).getInt("user_id"),
                            jsonArray.getJSONObject(i).getString("table_name"),
                            jsonArray.getJSONObject(i).getString("last_synchronized_at")
                        )
                        listToReturn.add(userSync)
                    }
                }
            }
            return listToReturn
        }

    /**
     * Reads the PATCH section, where "walls" holds rejections rather than wall rows. Each element
     * supplies only the wall's uuid and a rejection_reason_code, both required, and an absent
     * "PATCH" or "walls" gives an empty list.
     */
    override val wallRejections: List<WallRejection>
        get() {
            val listToReturn: MutableList<WallRejection> = ArrayList()
            if (data.has("PATCH")) {
                val patchData = data.getJSONObject("PATCH")
                if (patchData.has("walls")) {
                    val jsonArray = patchData.getJSONArray("walls")
                    for (i in 0 until jsonArray.length()) {
                        val jsonObjectWallRejection = jsonArray.getJSONObject(i)
                        val wallRejection = WallRejection(
                            jsonObjectWallRejection.getString("uuid"),
                            jsonObjectWallRejection.getInt("rejection_reason_code")
                        )
                        listToReturn.add(wallRejection)
                    }
                }
            }
            return listToReturn
        }

    /**
     * Reads PATCH "wall_expungements", keyed by wall_uuid. Unlike the PUT copy read in
     * wallExpungements, rejection_reason_code is required here, so a null or missing code throws.
     */
    override val wallExpungementRejections: List<WallExpungementRejection>
        get() {
            val listToReturn: MutableList<WallExpungementRejection> = ArrayList()
            if (data.has("PATCH")) {
                val patchData = data.getJSONObject("PATCH")
                if (patchData.has("wall_expungements")) {
                    val jsonArray = patchData.getJSONArray("wall_expungements")
                    for (i in 0 until jsonArray.length()) {
                        val jsonObjectWallExpungementRejection = jsonArray.getJSONObject(i)
                        val wallExpungementRejection = WallExpungementRejection(
                            jsonObjectWallExpungementRejection.getString("wall_uuid"),
                            jsonObjectWallExpungementRejection.getInt("rejection_reason_code")
                        )
                        listToReturn.add(wallExpungementRejection)
                    }
                }
            }
            return listToReturn
        }

    /**
     * Reads PATCH "ascents", whose elements carry a uuid and a required rejection_reason_code.
     * This list is separate from the raw PUT ascents array returned by the ascents getter.
     */
    override val ascentRejections: List<AscentRejection>
        get() {
            val listToReturn: MutableList<AscentRejection> = ArrayList()
            if (data.has("PATCH")) {
                val patchData = data.getJSONObject("PATCH")
                if (patchData.has("ascents")) {
                    val jsonArray = patchData.getJSONArray("ascents")
                    for (i in 0 until jsonArray.length()) {
                        val jsonObjectAscentRejection = jsonArray.getJSONObject(i)
                        val ascentRejection = AscentRejection(
                            jsonObjectAscentRejection.getString("uuid"),
                            jsonObjectAscentRejection.getInt("rejection_reason_code")
                        )
                        listToReturn.add(ascentRejection)
                    }
                }
            }
            return listToReturn
        }
}
