/*
 * Builds and runs SQLite queries that list, count or fetch climb summaries.
 * buildSelectClimbsFromAndWhere turns the filter arguments into FROM joins and WHERE conditions on
 * a SQLSelectBuilder. sqliteReadClimbSummaries then adds ordering and paging, and
 * sqliteReadClimbsCount adds a count(*) column; both pass identical filter arguments through the
 * same builder, so they apply the same conditions. selectClimbSummariesHelper appends the eleven
 * climb columns, runs the query and maps each row to a ClimbSummary, and sqliteReadClimbSummary
 * reuses it with only a uuid condition. Each SQLClause carries its bound values beside its
 * placeholders, so names and circuit uuids are passed as parameters rather than pasted into the
 * SQL.
 */
package com.galvira.auroraboard.local

import android.database.sqlite.SQLiteDatabase

import com.galvira.auroraboard.model.ClimbSummary
import com.galvira.auroraboard.model.Wall

/**
 * Returns a builder holding only FROM and WHERE parts, with no columns, order or limit, so the
 * caller decides whether it lists rows or counts them. Boolean pairs that are both false add the
 * condition (0 = 1), which matches nothing, so the result is empty rather than unfiltered. angle
 * selects which climb_stats rows are joined, and the difficulty, established/project, benchmark
 * and sort logic all read that joined angle_climb_stats alias.
 */
private fun buildSelectClimbsFromAndWhere(
    sqliteDatabase: SQLiteDatabase,
    userID: Int,
    wall: Wall,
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
): SQLSelectBuilder {
    // Sections below only ever append, so the order of calls fixes the order of joins in the SQL.
    val q = SQLSelectBuilder()

    // Base table joined with its cached fields
    q.appendFrom(
        SQLClause(
            """ climbs """
        )
    )
    // LEFT OUTER keeps climbs that have no cached row; the sort clauses later read
    // climb_cache_fields as a fallback after the per-angle stats.
    q.appendFrom(
        SQLClause(
            """ LEFT OUTER JOIN climb_cache_fields ON climbs.uuid = climb_cache_fields.climb_uuid """
        )
    )

    // For limiting Climbs mounted on Wall
    val productSize = sqliteReadProductSize(sqliteDatabase, wall.productSizeId)
    // With no product size row for the wall, the four edge bounds are skipped and only layout and
    // hsm limit the climbs.
    if (productSize != null) {
        // The bounds are strict, so a climb must lie fully inside the product's edges; a climb
        // whose edge_left equals the product's edgeLeft is excluded.
        q.appendWhere(
            SQLClause(
                """ (? < climbs.edge_left) """,
                listOf("${productSize.edgeLeft}")
            )
        )
        q.appendWhere(
            SQLClause(
                """ (climbs.edge_right < ?) """,
                listOf("${productSize.edgeRight}")
            )
        )
        q.appendWhere(
            SQLClause(
                """ (? < climbs.edge_bottom) """,
                listOf("${productSize.edgeBottom}")
            )
        )
        q.appendWhere(
            SQLClause(
                """ (climbs.edge_top < ?) """,
                listOf("${productSize.edgeTop}")
            )
        )
    }
    // The layout condition is always added, whether or not a product size was found.
    q.appendWhere(
        SQLClause(
            """ (climbs.layout_id = ?) """,
            listOf("${wall.layoutId}")
        )
    )
    // Keeps a climb only if every bit set in its hsm is also set in the wall's hsm. Example: wall
    // hsm 5 (binary 101) keeps climb hsm 4, since 4 & 5 = 4, but drops climb hsm 2, since 2 & 5 =
    // 0.
    q.appendWhere(
        SQLClause(
            """ ((climbs.hsm & ?) = climbs.hsm) """,
            listOf("${wall.hsm}")
        )
    )

    // For building stats for specific angle
    q.appendFrom(
        SQLClause(
            """ LEFT OUTER JOIN (SELECT * FROM climb_stats WHERE angle = ?) AS angle_climb_stats ON climbs.uuid = angle_climb_stats.climb_uuid """,
            listOf("${angle}")
        )
    )

    // For filtering out unlisted climbs
    if (listed) {
        // With listed false no condition is added, so listed and unlisted climbs both appear.
        q.appendWhere(
            SQLClause(
                """ climbs.is_listed = 1 """
            )
        )
    }

    // For filtering by climb name
    if (climbName != null) {
        // The name is wrapped in % on both sides, so it matches anywhere in the climb name; an
        // empty string becomes %% and matches every non-null name.
        q.appendWhere(
            SQLClause(
                """ climbs.name LIKE ? """,
                listOf("%${climbName}%")
            )
        )
    }

    // For filtering by setter name
    if (setterName != null) {
        // Setter name must match exactly, unlike the substring match on the climb name.
        q.appendWhere(
            SQLClause(
                """ climbs.setter_username = ? """,
                listOf(setterName)
            )
        )
    }

    // For filtering by display difficulty range
    if (difficultyMin != null) {
        // Intentionally including instances where display difficulty is unspecified
        q.appendWhere(
            SQLClause(
                """ ((angle_climb_stats.display_difficulty IS NULL) OR (angle_climb_stats.display_difficulty >= ?)) """,
                listOf("${difficultyMin.toDouble() - 0.5}")
            )
        )
    }
    // The ±0.5 widening makes the bounds act on rounded grades. Example: min 10 and max 12 give
    // 9.5 <= d < 12.5, so 9.5 through about 12.49 pass, the values that round to 10 through 12.
    if (difficultyMax != null) {
        q.appendWhere(
            SQLClause(
                """ ((angle_climb_stats.display_difficulty IS NULL) OR (angle_climb_stats.display_difficulty < ?)) """,
                listOf("${difficultyMax.toDouble() + 0.5}")
            )
        )
    }

    // For filtering by boulders/routes
    if (includeBoulders && !includeRoutes) {
        // A single frame counts as a boulder and more than one as a route; when both are included
        // no condition is added.
        q.appendWhere(
            SQLClause(
                """ (climbs.frames_count = 1) """
            )
        )
    } else if (!includeBoulders && includeRoutes) {
        q.appendWhere(
            SQLClause(
                """ (climbs.frames_count > 1) """
            )
        )
    } else if (!includeBoulders && !includeRoutes) {
        // Neither boulders nor routes wanted, so the always-false condition empties the result.
        q.appendWhere(
            SQLClause(
                """ (0 = 1) """
            )
        )
    }

    // For filtering by established/project/draft
    if (!includeEstablisheds && !includeProjects && !includeDrafts) {
        // All three statuses excluded, so nothing can match.
        q.appendWhere(
            SQLClause(
                """ (0 = 1) """
            )
        )
    } else {
        // Phrases and their bound values are collected together so the only placeholder, from
        // drafts, gets its userID.
        val sqlWherePhrases = mutableListOf<String>()
        val sqlWhereParams = mutableListOf<String>()

        if (includeEstablisheds) {
            sqlWherePhrases.add(" (angle_climb_stats.display_difficulty IS NOT NULL) ")
        }
        if (includeProjects) {
            sqlWherePhrases.add(" ((angle_climb_stats.display_difficulty IS NULL) AND (climbs.is_draft = 0)) ")
        }
        if (includeDrafts) {
            // Drafts are limited to ones the current user set; other users' drafts never appear.
            sqlWherePhrases.add(" ((climbs.is_draft = 1) AND (climbs.setter_id = ?)) ")
            sqlWhereParams.add("${userID}")
        }

        // The phrases are ORed, so a climb passes if it matches any chosen status. Example:
        // establisheds plus drafts gives ((d IS NOT NULL)) OR ((is_draft = 1 AND setter_id = ?))
        // with params [userID].
        var sqlWherePhrasesNested = sqlWherePhrases
            .map { " ($it) " }
            .joinToString(" OR ")

        // The outer parentheses keep the OR group together when it is combined with the other
        // WHERE conditions.
        q.appendWhere(
            SQLClause(
                """ ($sqlWherePhrasesNested) """,
                sqlWhereParams
            )
        )
    }

    // For filtering by climbed/unclimbed
    if (!includeClimbedClimbs || !includeUnclimbedClimbs) { // if both booleans are true, then no action needed. Only need to act when at least one boolean is not true.
        // Both climbed and unclimbed excluded, so nothing can match and the ascent joins are
        // skipped.
        if (!includeClimbedClimbs && !includeUnclimbedClimbs) {
            q.appendWhere(
                SQLClause(
                    """ (0 = 1) """
                )
            )
        } else { // if and only if one of the two booleans is false
            // Ascents are reduced to distinct climb uuids for this user and angle, split into
            // normal and mirrored ascents, so each join adds at most one row per climb.
            q.appendFrom(
                SQLClause(
                    """ LEFT OUTER JOIN (SELECT DISTINCT climb_uuid FROM ascents WHERE user_id = ? AND angle = ? AND is_mirror = 0) AS regular_ascents ON climbs.uuid = regular_ascents.climb_uuid """,
                    listOf("${userID}", "${angle}")
                )
            )
            q.appendFrom(
                SQLClause(
                    """ LEFT OUTER JOIN (SELECT DISTINCT climb_uuid FROM ascents WHERE user_id = ? AND angle = ? AND is_mirror = 1) AS mirror_ascents ON climbs.uuid = mirror_ascents.climb_uuid """,
                    listOf("${userID}", "${angle}")
                )
            )
            // The layout join supplies is_mirrored, which decides whether a mirrored ascent is
            // also needed.
            q.appendFrom(
                SQLClause(
                    """ INNER JOIN layouts ON climbs.layout_id = layouts.id """
                )
            )
            // On a mirrored layout a climb counts as climbed only when it has both a normal and a
            // mirrored ascent; otherwise a normal ascent is enough.
            if (includeClimbedClimbs) {
                q.appendWhere(
                    SQLClause(
                        """(((layouts.is_mirrored = 0) AND (regular_ascents.climb_uuid IS NOT NULL)) OR ((layouts.is_mirrored = 1) AND ((regular_ascents.climb_uuid IS NOT NULL) AND (mirror_ascents.climb_uuid IS NOT NULL))))"""
                    )
                )
            }
            // The exact complement of the climbed rule: on a mirrored layout a climb missing
            // either ascent kind still counts as unclimbed.
            if (includeUnclimbedClimbs) {
                q.appendWhere(
                    SQLClause(
                        """(((layouts.is_mirrored = 0) AND (regular_ascents.climb_uuid IS NULL)) OR ((layouts.is_mirrored = 1) AND ((regular_ascents.climb_uuid IS NULL) OR (mirror_ascents.climb_uuid IS NULL))))"""
                    )
                )
            }
        }
    }

    // For filtering by liked climbs
    if (requireLike) {
        // Tags named ~flag for this user and still listed mark the liked climbs.
        q.appendFrom(
            SQLClause(
                """ LEFT OUTER JOIN (SELECT entity_uuid FROM tags WHERE name = "~flag" AND user_id = ? AND is_listed = 1) AS liked_entities ON climbs.uuid = liked_entities.entity_uuid """,
                listOf(
                    "${userID}"
                )
            )
        )
        // The LEFT JOIN plus IS NOT NULL keeps only climbs that found a matching tag.
        q.appendWhere(
            SQLClause(
                """ liked_entities.entity_uuid IS NOT NULL """
            )
        )
    }

    // For filtering by blocked climbs
    if (!includeBlocked) {
        // Runs when blocked climbs are excluded; the ~block tags of this user are joined so they
        // can be removed.
        q.appendFrom(
            SQLClause(
                """ LEFT OUTER JOIN (SELECT entity_uuid FROM tags WHERE name = "~block" AND user_id = ? AND is_listed = 1) AS blocked_entities ON climbs.uuid = blocked_entities.entity_uuid """,
                listOf(
                    "${userID}"
                )
            )
        )
        // An anti-join: a NULL match means no block tag, so the climb is kept.
        q.appendWhere(
            SQLClause(
                """ blocked_entities.entity_uuid IS NULL """
            )
        )
    }

    // For filtering by climbs with beta
    if (requireBetaLinks) {
        // DISTINCT gives one row per climb even when it has several beta links.
        q.appendFrom(
            SQLClause(
                """ LEFT OUTER JOIN (SELECT DISTINCT climb_uuid FROM beta_links) AS beta_link_climbs ON climbs.uuid = beta_link_climbs.climb_uuid """
            )
        )
        q.appendWhere(
            SQLClause(
                """ beta_link_climbs.climb_uuid IS NOT NULL """
            )
        )
    }

    // For filtering by benchmark climbs
    if (requireBenchmark) {
        // Benchmark status comes from the stats for the chosen angle, so a climb can pass at one
        // angle and fail at another.
        q.appendWhere(
            SQLClause(
                """ (angle_climb_stats.benchmark_difficulty IS NOT NULL) """
            )
        )
    }

    // For filtering by circuits: match any of circuits
    if (anyOfCircuitUUIDs.size > 0) {
        // One ? per uuid; three uuids give "?,?,?".
        val circuitUUIDsPlaceholder = anyOfCircuitUUIDs
            .map { "?" }
            .joinToString(",")

        // userID comes first because its placeholder appears before the IN list; three uuids give
        // params [userID, u1, u2, u3].
        val sqlWhereParams = mutableListOf<String>("${userID}")
        sqlWhereParams.addAll(anyOfCircuitUUIDs)

        // An INNER JOIN drops climbs in none of the listed circuits, and DISTINCT keeps a climb in
        // several of them from being repeated. Only circuits owned by userID are considered.
        q.appendFrom(
            SQLClause(
                """ INNER JOIN (SELECT DISTINCT circuits_climbs.climb_uuid FROM circuits_climbs INNER JOIN circuits ON circuits_climbs.circuit_uuid = circuits.uuid WHERE circuits.user_id = ? AND circuits.uuid IN ($circuitUUIDsPlaceholder)) AS any_of_circuit_climbs ON climbs.uuid = any_of_circuit_climbs.climb_uuid """,
                sqlWhereParams
            )
        )
    }

    // For filtering by circuits: match all of circuits
    if (allOfCircuitUUIDs.size > 0) {
        // One INNER JOIN per circuit, each needing the climb to be in that circuit, so together
        // they require membership in all of them.
        allOfCircuitUUIDs.forEachIndexed { index, allOfCircuitUUID ->
            val allOfCircuitClimbsTableName = "allofcircuitclimbs${index}"

            // The index in the alias keeps each join's name unique; two uuids give
            // allofcircuitclimbs0 and allofcircuitclimbs1.
            q.appendFrom(
                SQLClause(
                    """ INNER JOIN (SELECT circuits_climbs.climb_uuid FROM circuits_climbs INNER JOIN circuits ON circuits_climbs.circuit_uuid = circuits.uuid WHERE circuits.user_id = ? and circuits.uuid = ?) AS $allOfCircuitClimbsTableName ON climbs.uuid = $allOfCircuitClimbsTableName.climb_uuid """,
                    listOf("${userID}", "${allOfCircuitUUID}")
                )
            )
        }
    }

    // For filtering by circuits: must not be in any of circuits
    if (noneOfCircuitUUIDs.size > 0) {
        // Built the same way as the any-of list, with userID ahead of the uuids.
        val circuitUUIDsPlaceholder = noneOfCircuitUUIDs
            .map { "?" }
            .joinToString(",")

        val sqlWhereParams = mutableListOf<String>("${userID}")
        sqlWhereParams.addAll(noneOfCircuitUUIDs)

        // LEFT OUTER keeps every climb, then the IS NULL condition below drops those found in any
        // listed circuit.
        q.appendFrom(
            SQLClause(
                """ LEFT OUTER JOIN (SELECT DISTINCT circuits_climbs.climb_uuid FROM circuits_climbs INNER JOIN circuits ON circuits_climbs.circuit_uuid = circuits.uuid WHERE circuits.user_id = ? AND circuits.uuid IN ($circuitUUIDsPlaceholder)) AS none_of_circuit_climbs ON climbs.uuid = none_of_circuit_climbs.climb_uuid """,
                sqlWhereParams
            )
        )
        // A NULL match means the climb is in none of the excluded circuits.
        q.appendWhere(
            SQLClause(
                """ none_of_circuit_climbs.climb_uuid IS NULL """
            )
        )
    }

    // The caller must still add columns before reading q.sql.
    return q
}

/**
 * Appends eleven columns in a fixed order that the cursor reads by index 0 to 10, so adding or
 * reordering a column means changing both lists. Rows come back in the order the builder's ORDER
 * BY gives, or in SQLite's order if none was set.
 */
private fun selectClimbSummariesHelper(
    sqliteDatabase: SQLiteDatabase,
    q: SQLSelectBuilder,
): List<ClimbSummary> {
    // Climbs
    q.appendColumn(
        SQLClause(
            """climbs.uuid"""
        )
    )
    q.appendColumn(
        SQLClause(
            """climbs.layout_id"""
        )
    )
    q.appendColumn(
        SQLClause(
            """climbs.setter_id"""
        )
    )
    q.appendColumn(
        SQLClause(
            """climbs.setter_username"""
        )
    )
    q.appendColumn(
        SQLClause(
            """climbs.name"""
        )
    )
    q.appendColumn(
        SQLClause(
            """climbs.description"""
        )
    )
    q.appendColumn(
        SQLClause(
            """climbs.frames_count"""
        )
    )
    q.appendColumn(
        SQLClause(
            """climbs.frames_pace"""
        )
    )
    q.appendColumn(
        SQLClause(
            """climbs.is_draft"""
        )
    )
    q.appendColumn(
        SQLClause(
            """climbs.is_listed"""
        )
    )
    q.appendColumn(
        SQLClause(
            """climbs.created_at"""
        )
    )

    // Values are read after all clauses are appended, so they include the parameters of every join
    // and condition.
    val sql = q.sql
    val params = q.values.toTypedArray()
    val cursor = sqliteDatabase.rawQuery(sql, params)

    val climbs = mutableListOf<ClimbSummary>()

    // moveToFirst is false for an empty result, so the list stays empty.
    if (cursor.moveToFirst()) {
        do {
            // Climbs
            val uuid = cursor.getString(0)
            val layoutId = cursor.getInt(1)
            val setterId = cursor.getInt(2)
            val setterUsername = cursor.getString(3)
            val name = cursor.getString(4)
            val description = cursor.getString(5)
            val framesCount = cursor.getInt(6)
            val framesPace = cursor.getInt(7)
            // Flags are read as strings and only "0" means false; a stored 1 reads as "1" and
            // gives true.
            val isDraft = cursor.getString(8) != "0"
            val isListed = cursor.getString(9) != "0"
            val createdAt = cursor.getString(10)

            climbs.add(
                ClimbSummary(
                    uuid,
                    layoutId,
                    setterId,
                    setterUsername,
                    name,
                    description,
                    framesCount,
                    framesPace,
                    isDraft,
                    isListed,
                    createdAt,
                )
            )
        } while (cursor.moveToNext())
    }
    // Closed after all rows are copied, so the returned objects do not depend on the cursor.
    cursor.close()

    return climbs
}

/**
 * Fetches one climb by uuid with no wall, angle or user filtering, so drafts, unlisted and blocked
 * climbs are all returned.
 */
fun sqliteReadClimbSummary(
    sqliteDatabase: SQLiteDatabase,
    uuid: String,
): ClimbSummary? {
    val q = SQLSelectBuilder()
    q.appendFrom(
        SQLClause(
            """ climbs """
        )
    )
    // uuid is bound as a parameter, not written into the SQL text.
    q.appendWhere(
        SQLClause(
            """ climbs.uuid = ? """,
            listOf(uuid)
        )
    )

    val result = selectClimbSummariesHelper(sqliteDatabase, q)

    // Returns the first row if several share the uuid, or null when none do.
    if (result.size > 0) {
        return result[0]
    } else {
        return null
    }
}

/**
 * Pages through filtered climbs. sort chooses the ORDER BY and any unknown value falls to the
 * default quality order; limit and offset are set on the builder for paging.
 */
fun sqliteReadClimbSummaries(
    sqliteDatabase: SQLiteDatabase,
    userID: Int,
    wall: Wall,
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
    offset: Int,
): List<ClimbSummary> {
    // Named arguments pass every filter straight through, matching sqliteReadClimbsCount.
    val q = buildSelectClimbsFromAndWhere(
        sqliteDatabase = sqliteDatabase,
        userID = userID,
        wall = wall,
        angle = angle,
        listed = listed,
        climbName = climbName,
        setterName = setterName,
        difficultyMin = difficultyMin,
        difficultyMax = difficultyMax,
        includeBoulders = includeBoulders,
        includeRoutes = includeRoutes,
        includeEstablisheds = includeEstablisheds,
        includeProjects = includeProjects,
        includeDrafts = includeDrafts,
        includeClimbedClimbs = includeClimbedClimbs,
        includeUnclimbedClimbs = includeUnclimbedClimbs,
        requireLike = requireLike,
        includeBlocked = includeBlocked,
        requireBetaLinks = requireBetaLinks,
        requireBenchmark = requireBenchmark,
        anyOfCircuitUUIDs = anyOfCircuitUUIDs,
        allOfCircuitUUIDs = allOfCircuitUUIDs,
        noneOfCircuitUUIDs = noneOfCircuitUUIDs,
    )

    // For ordering Climbs
    if (sort == "newest") {
        // Most orders end with climbs.created_at DESC to break ties. SQLite sorts NULL lowest, so
        // DESC puts climbs without stats last on its own, while ASC orders like easiest and
        // least_repeats first sort on "IS NULL ASC", where non-null gives 0 and sorts first.
        // Per-angle stats come before climb_cache_fields, which decides only among climbs tied on
        // the angle values. Rounding groups near-equal grades and quality so later keys can break
        // their ties.
        q.appendOrderBy(
            SQLClause(
                """ climbs.created_at DESC """
            )
        )
    } else if (sort == "oldest") {
        q.appendOrderBy(
            SQLClause(
                """ climbs.created_at ASC """
            )
        )
    } else if (sort == "easiest") {
        // NULL-Lowest
        q.appendOrderBy(
            SQLClause(
                "\n" +
                    "angle_climb_stats.display_difficulty IS NULL ASC,\n" +
                    "round(angle_climb_stats.display_difficulty) ASC,\n" +
                    "round(angle_climb_stats.quality_average) DESC,\n" +
                    "angle_climb_stats.ascensionist_count DESC,\n" +
                    "climb_cache_fields.display_difficulty IS NULL ASC,\n" +
                    "round(climb_cache_fields.display_difficulty) ASC,\n" +
                    "round(climb_cache_fields.quality_average) DESC,\n" +
                    "climb_cache_fields.ascensionist_count DESC,\n" +
                    " climbs.created_at DESC " +
                    "\n"
            )
        )
    } else if (sort == "hardest") {
        // NULL-Lowest
        q.appendOrderBy(
            SQLClause(
                "\n" +
                    "round(angle_climb_stats.display_difficulty) DESC,\n" +
                    "round(angle_climb_stats.quality_average) DESC,\n" +
                    "angle_climb_stats.ascensionist_count DESC,\n" +
                    "round(climb_cache_fields.display_difficulty) DESC,\n" +
                    "round(climb_cache_fields.quality_average) DESC,\n" +
                    "climb_cache_fields.ascensionist_count DESC,\n" +
                    " climbs.created_at DESC " +
                    "\n"
            )
        )
    } else if (sort == "most_repeats") {
        // NULL-Lowest
        q.appendOrderBy(
            SQLClause(
                "\n" +
                    "angle_climb_stats.ascensionist_count DESC,\n" +
                    "round(angle_climb_stats.quality_average) DESC,\n" +
                    "climb_cache_fields.ascensionist_count DESC,\n" +
                    "round(climb_cache_fields.quality_average) DESC,\n" +
                    " climbs.created_at DESC " +
                    "\n"
            )
        )
    } else if (sort == "least_repeats") {
        // NULL-Lowest
        q.appendOrderBy(
            SQLClause(
                "\n" +
                    "angle_climb_stats.ascensionist_count IS NULL ASC,\n" +
                    "angle_climb_stats.ascensionist_count ASC,\n" +
                    "round(angle_climb_stats.quality_average) DESC,\n" +
                    "climb_cache_fields.ascensionist_count IS NULL ASC,\n" +
                    "climb_cache_fields.ascensionist_count ASC,\n" +
                    "round(climb_cache_fields.quality_average) DESC,\n" +
                    " climbs.created_at DESC " +
                    "\n"
            )
        )
    } else if (sort == "random") {
        // The positions table is joined only for this order; climbs without a position get NULL,
        // which sorts before any number in ASC.
        q.appendFrom(
            SQLClause(
                """ LEFT OUTER JOIN climb_random_positions ON climbs.uuid = climb_random_positions.climb_uuid """
            )
        )
        // uuid breaks ties between equal or missing positions, so the order repeats the same way
        // from page to page.
        q.appendOrderBy(
            SQLClause(
                "\n" +
                    "climb_random_positions.position ASC,\n" +
                    "climbs.uuid ASC\n"
            )
        )
    } else {
        // Default sort order
        // NULL-Lowest
        q.appendOrderBy(
            SQLClause(
                "\n" +
                    "round(angle_climb_stats.quality_average) DESC,\n" +
                    "angle_climb_stats.ascensionist_count DESC,\n" +
                    "round(climb_cache_fields.quality_average) DESC,\n" +
                    "climb_cache_fields.ascensionist_count DESC,\n" +
                    " climbs.created_at DESC " +
                    "\n"
            )
        )
    }

    // For limiting/offsetting Climbs (pagination)
    q.limit = limit
    // Offset counts rows in the final sorted order, so the same sort must be used across pages.
    q.offset = offset

    // The helper appends the columns onto the builder that already holds the filters and sort.
    return selectClimbSummariesHelper(sqliteDatabase, q)
}

/**
 * Counts the climbs that match the same filters as sqliteReadClimbSummaries, with no ordering or
 * paging.
 */
fun sqliteReadClimbsCount(
    sqliteDatabase: SQLiteDatabase,
    userID: Int,
    wall: Wall,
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
): Int {
    // Arguments mirror sqliteReadClimbSummaries so the same conditions are built.
    val q = buildSelectClimbsFromAndWhere(
        sqliteDatabase = sqliteDatabase,
        userID = userID,
        wall = wall,
        angle = angle,
        listed = listed,
        climbName = climbName,
        setterName = setterName,
        difficultyMin = difficultyMin,
        difficultyMax = difficultyMax,
        includeBoulders = includeBoulders,
        includeRoutes = includeRoutes,
        includeEstablisheds = includeEstablisheds,
        includeProjects = includeProjects,
        includeDrafts = includeDrafts,
        includeClimbedClimbs = includeClimbedClimbs,
        includeUnclimbedClimbs = includeUnclimbedClimbs,
        requireLike = requireLike,
        includeBlocked = includeBlocked,
        requireBetaLinks = requireBetaLinks,
        requireBenchmark = requireBenchmark,
        anyOfCircuitUUIDs = anyOfCircuitUUIDs,
        allOfCircuitUUIDs = allOfCircuitUUIDs,
        noneOfCircuitUUIDs = noneOfCircuitUUIDs,
    )

    // The builder has no other columns, so count(*) is column 0 of the single result row.
    q.appendColumn(
        SQLClause(
            """ count(*) """
        )
    )

    // No ORDER BY or limit is set, so the count covers every matching row.
    val sql = q.sql
    val params = q.values.toTypedArray()
    val cursor = sqliteDatabase.rawQuery(sql, params)
    // Falls back to 0 if the cursor has no row.
    val result = if (cursor.moveToFirst()) {
        cursor.getInt(0)
    } else {
        0
    }
    // The cursor is closed after the count is read into result.
    cursor.close()

    return result
}
