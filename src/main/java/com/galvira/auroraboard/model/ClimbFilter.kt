/*
 * Holds one immutable set of climb search settings: a name and setter text, type and status
 * toggles, circuit membership lists, a difficulty range and a sort key. Every change goes through
 * a newChanging method, which copies every field into a new ClimbFilter and overrides one. Some of
 * these methods also adjust a partner field so that paired settings stay consistent: boulders with
 * routes, establisheds with projects and drafts, climbed with unclimbed, and minimum with maximum
 * difficulty. toData turns the current state into a JSONObject holding only the entries that
 * differ from their defaults. isActiveAdvanced answers the same question for everything except the
 * climb name.
 */
package com.galvira.auroraboard.model

import org.json.JSONObject

/**
 * Every property is a val, so an instance never changes once built. The primary constructor
 * accepts any combination of values and checks none of the pairing rules. Those rules are kept
 * only when a filter is derived step by step through the newChanging methods. A caller that builds
 * a filter directly, for example while restoring saved data, must supply consistent values itself.
 */
class ClimbFilter (
	val climbName: String?,
	val setterName: String?,
	val includeBoulders: Boolean,
	val includeRoutes: Boolean,
	val includeEstablisheds: Boolean,
	val includeProjects: Boolean,
	val includeDrafts: Boolean,
	val includeClimbedClimbs: Boolean,
	val includeUnclimbedClimbs: Boolean,
	val requireLike: Boolean,
	val includeBlocked: Boolean,
	val requireBetaLinks: Boolean,
	val requireBenchmark: Boolean,
	val anyOfCircuitUUIDs: List<String>,
	val allOfCircuitUUIDs: List<String>,
	val noneOfCircuitUUIDs: List<String>,
	val minDifficulty: Int?,
	val maxDifficulty: Int?,
	val sort: String
) {
	/**
	 * Builds a filter with every field set to its default, so toData on the result writes no keys
	 * and isActiveAdvanced returns false. It is the natural starting point for a chain of
	 * newChanging calls.
	 */
	constructor() : this(
		climbName				= defaultClimbName,
		setterName				= defaultSetterName,
		includeBoulders			= defaultIncludeBoulders,
		includeRoutes			= defaultIncludeRoutes,
		includeEstablisheds		= defaultIncludeEstablisheds,
		includeProjects			= defaultIncludeProjects,
		includeDrafts			= defaultIncludeDrafts,
		includeClimbedClimbs	= defaultIncludeClimbedClimbs,
		includeUnclimbedClimbs	= defaultIncludeUnclimbedClimbs,
		requireLike				= defaultRequireLike,
		includeBlocked			= defaultIncludeBlocked,
		requireBetaLinks		= defaultRequireBetaLinks,
		requireBenchmark		= defaultRequireBenchmark,
		anyOfCircuitUUIDs		= defaultAnyOfCircuitUUIDs,
		allOfCircuitUUIDs		= defaultAllOfCircuitUUIDs,
		noneOfCircuitUUIDs		= defaultNoneOfCircuitUUIDs,
		minDifficulty			= defaultMinDifficulty,
		maxDifficulty			= defaultMaxDifficulty,
		sort					= defaultSort,
	)

	// ── Queries ──────────────────────────────────────────────────────────

	/** True when any filter other than the climb name differs from its default. */

	fun isActiveAdvanced(): Boolean =
		setterName      != defaultSetterName ||
			includeBoulders     != defaultIncludeBoulders ||
			includeRoutes       != defaultIncludeRoutes ||
			includeEstablisheds != defaultIncludeEstablisheds ||
			includeProjects     != defaultIncludeProjects ||
			includeDrafts       != defaultIncludeDrafts ||
			includeClimbedClimbs != defaultIncludeClimbedClimbs ||
			includeUnclimbedClimbs != defaultIncludeUnclimbedClimbs ||
			requireLike         != defaultRequireLike ||
			includeBlocked      != defaultIncludeBlocked ||
			requireBetaLinks    != defaultRequireBetaLinks ||
			requireBenchmark    != defaultRequireBenchmark ||
			anyOfCircuitUUIDs.isNotEmpty() ||
			allOfCircuitUUIDs.isNotEmpty() ||
			noneOfCircuitUUIDs.isNotEmpty() ||
			minDifficulty   != defaultMinDifficulty ||
			maxDifficulty   != defaultMaxDifficulty ||
			sort            != defaultSort

	// ── Serialisation ────────────────────────────────────────────────────

	// Only values that differ from their defaults are written.
	fun toData(): JSONObject = JSONObject().apply {
		// Kotlin's != on String? compares content, not identity, so a name equal in text to the
		// default is treated as unchanged and omitted. Unlike isActiveAdvanced, this method also
		// writes climb_name. A filter whose only change is a name such as "Arete" yields a one-key
		// object even though isActiveAdvanced reports false.
		if (climbName               != defaultClimbName)
			put("climb_name",                climbName)
		if (setterName              != defaultSetterName)
			put("setter_name",               setterName)
		// The boolean keys are written only when they differ from their defaults, so a reader of
		// this JSON must fall back to the same defaults for any key it does not find. Changing a
		// default therefore changes how older stored objects are read back.
		if (includeBoulders         != defaultIncludeBoulders)
			put("include_boulders",          includeBoulders)
		if (includeRoutes           != defaultIncludeRoutes)
			put("include_routes",            includeRoutes)
		if (includeEstablisheds     != defaultIncludeEstablisheds)
			put("include_establisheds",      includeEstablisheds)
		if (includeProjects         != defaultIncludeProjects)
			put("include_projects",          includeProjects)
		if (includeDrafts           != defaultIncludeDrafts)
			put("include_drafts",            includeDrafts)
		if (includeClimbedClimbs    != defaultIncludeClimbedClimbs)
			put("include_climbed_climbs",    includeClimbedClimbs)
		if (includeUnclimbedClimbs  != defaultIncludeUnclimbedClimbs)
			put("include_unclimbed_climbs",  includeUnclimbedClimbs)
		if (requireLike             != defaultRequireLike)
			put("require_like",              requireLike)
		if (includeBlocked          != defaultIncludeBlocked)
			put("include_blocked",           includeBlocked)
		if (requireBetaLinks        != defaultRequireBetaLinks)
			put("require_beta_links",        requireBetaLinks)
		if (requireBenchmark        != defaultRequireBenchmark)
			put("require_benchmark",         requireBenchmark)
		// The three circuit lists are tested with isNotEmpty rather than against their default
		// constants, matching isActiveAdvanced. Each list is converted by listOfStringToJSONArray
		// before it is stored under its snake_case key.
		if (anyOfCircuitUUIDs.isNotEmpty())
			put("any_of_circuit_uuids",      listOfStringToJSONArray(anyOfCircuitUUIDs))
		if (allOfCircuitUUIDs.isNotEmpty())
			put("all_of_circuit_uuids",      listOfStringToJSONArray(allOfCircuitUUIDs))
		if (noneOfCircuitUUIDs.isNotEmpty())
			put("none_of_circuit_uuids",     listOfStringToJSONArray(noneOfCircuitUUIDs))
		// The two difficulty bounds are compared with != on Int?, so null and a number always
		// count as different. Each bound is written independently of the other.
		if (minDifficulty           != defaultMinDifficulty)
			put("min_difficulty",            minDifficulty)
		if (maxDifficulty           != defaultMaxDifficulty)
			put("max_difficulty",            maxDifficulty)
		// The sort key is compared by content, like the name fields, and written as the raw string
		// it holds.
		if (sort != defaultSort)
			put("sort",                      sort)
	}

	// ── Init changes ─────────────────────────────────────────────────────

	fun newChangingClimbName(climbName: String?): ClimbFilter =
		ClimbFilter(
			climbName                = climbName,
			setterName               = setterName,
			includeBoulders          = includeBoulders,
			includeRoutes            = includeRoutes,
			includeEstablisheds      = includeEstablisheds,
			includeProjects          = includeProjects,
			includeDrafts            = includeDrafts,
			includeClimbedClimbs     = includeClimbedClimbs,
			includeUnclimbedClimbs   = includeUnclimbedClimbs,
			requireLike              = requireLike,
			includeBlocked           = includeBlocked,
			requireBetaLinks         = requireBetaLinks,
			requireBenchmark         = requireBenchmark,
			anyOfCircuitUUIDs        = anyOfCircuitUUIDs,
			allOfCircuitUUIDs        = allOfCircuitUUIDs,
			noneOfCircuitUUIDs       = noneOfCircuitUUIDs,
			minDifficulty            = minDifficulty,
			maxDifficulty            = maxDifficulty,
			sort                     = sort,
		)

	/**
	 * Copies every field and replaces only the setter name, which may be null. Any value that
	 * differs from the default makes isActiveAdvanced return true and adds setter_name to toData.
	 */
	fun newChangingSetterName(setterName: String?): ClimbFilter =
		ClimbFilter(
			climbName                = climbName,
			setterName               = setterName,
			includeBoulders          = includeBoulders,
			includeRoutes            = includeRoutes,
			includeEstablisheds      = includeEstablisheds,
			includeProjects          = includeProjects,
			includeDrafts            = includeDrafts,
			includeClimbedClimbs     = includeClimbedClimbs,
			includeUnclimbedClimbs   = includeUnclimbedClimbs,
			requireLike              = requireLike,
			includeBlocked           = includeBlocked,
			requireBetaLinks         = requireBetaLinks,
			requireBenchmark         = requireBenchmark,
			anyOfCircuitUUIDs        = anyOfCircuitUUIDs,
			allOfCircuitUUIDs        = allOfCircuitUUIDs,
			noneOfCircuitUUIDs       = noneOfCircuitUUIDs,
			minDifficulty            = minDifficulty,
			maxDifficulty            = maxDifficulty,
			sort                     = sort,
		)

	/**
	 * Sets the lower difficulty bound and raises the upper bound when it would otherwise fall
	 * below it. For example, with max 5 and a new min of 7, the result has min 7 and max 7. With
	 * max 8 and a new min of 7, max stays 8. If either value is null, the range is left open on
	 * that side and max is copied unchanged.
	 */
	fun newChangingMinDifficulty(minDifficulty: Int?): ClimbFilter =
		ClimbFilter(
			climbName                = climbName,
			setterName               = setterName,
			includeBoulders          = includeBoulders,
			includeRoutes            = includeRoutes,
			includeEstablisheds      = includeEstablisheds,
			includeProjects          = includeProjects,
			includeDrafts            = includeDrafts,
			includeClimbedClimbs     = includeClimbedClimbs,
			includeUnclimbedClimbs   = includeUnclimbedClimbs,
			requireLike              = requireLike,
			includeBlocked           = includeBlocked,
			requireBetaLinks         = requireBetaLinks,
			requireBenchmark         = requireBenchmark,
			anyOfCircuitUUIDs        = anyOfCircuitUUIDs,
			allOfCircuitUUIDs        = allOfCircuitUUIDs,
			noneOfCircuitUUIDs       = noneOfCircuitUUIDs,
			minDifficulty            = minDifficulty,
			maxDifficulty            = if (minDifficulty != null && maxDifficulty != null && maxDifficulty < minDifficulty)
				minDifficulty else maxDifficulty,
			sort = sort,
		)

	/**
	 * Mirror of newChangingMinDifficulty: sets the upper bound and lowers the lower bound when the
	 * new maximum is below it. For example, with min 6 and a new max of 3, both end up at 3. With
	 * min 2 it stays 2. A null on either side skips the adjustment.
	 */
	fun newChangingMaxDifficulty(maxDifficulty: Int?): ClimbFilter =
		ClimbFilter(
			climbName                = climbName,
			setterName               = setterName,
			includeBoulders          = includeBoulders,
			includeRoutes            = includeRoutes,
			includeEstablisheds      = includeEstablisheds,
			includeProjects          = includeProjects,
			includeDrafts            = includeDrafts,
			includeClimbedClimbs     = includeClimbedClimbs,
			includeUnclimbedClimbs   = includeUnclimbedClimbs,
			requireLike              = requireLike,
			includeBlocked           = includeBlocked,
			requireBetaLinks         = requireBetaLinks,
			requireBenchmark         = requireBenchmark,
			anyOfCircuitUUIDs        = anyOfCircuitUUIDs,
			allOfCircuitUUIDs        = allOfCircuitUUIDs,
			noneOfCircuitUUIDs       = noneOfCircuitUUIDs,
			minDifficulty            = if (maxDifficulty != null && minDifficulty != null && maxDifficulty < minDifficulty)
				maxDifficulty else minDifficulty,
			maxDifficulty            = maxDifficulty,
			sort                     = sort,
		)

	/**
	 * Turning boulders off forces routes on, so at least one climb type is always selected. For
	 * example, boulders true and routes false, then includeBoulders(false), gives boulders false
	 * and routes true. Turning boulders on leaves routes as it was.
	 */
	fun newChangingIncludeBoulders(includeBoulders: Boolean): ClimbFilter =
		ClimbFilter(
			climbName                = climbName,
			setterName               = setterName,
			includeBoulders          = includeBoulders,
			// Route and boulder cannot both be false:
			includeRoutes            = if (!includeBoulders) true else includeRoutes,
			includeEstablisheds      = includeEstablisheds,
			includeProjects          = includeProjects,
			includeDrafts            = includeDrafts,
			includeClimbedClimbs     = includeClimbedClimbs,
			includeUnclimbedClimbs   = includeUnclimbedClimbs,
			requireLike              = requireLike,
			includeBlocked           = includeBlocked,
			requireBetaLinks         = requireBetaLinks,
			requireBenchmark         = requireBenchmark,
			anyOfCircuitUUIDs        = anyOfCircuitUUIDs,
			allOfCircuitUUIDs        = allOfCircuitUUIDs,
			noneOfCircuitUUIDs       = noneOfCircuitUUIDs,
			minDifficulty            = minDifficulty,
			maxDifficulty            = maxDifficulty,
			sort                     = sort,
		)

	/**
	 * Mirror of newChangingIncludeBoulders: turning routes off forces boulders on, and turning
	 * routes on leaves boulders untouched. The guard on the line below tests the parameter, not
	 * the current property.
	 */
	fun newChangingIncludeRoutes(includeRoutes: Boolean): ClimbFilter =
		ClimbFilter(
			climbName                = climbName,
			setterName               = setterName,
			// Route and boulder cannot both be false:
			includeBoulders          = if (!includeRoutes) true else includeBoulders,
			includeRoutes            = includeRoutes,
			includeEstablisheds      = includeEstablisheds,
			includeProjects          = includeProjects,
			includeDrafts            = includeDrafts,
			includeClimbedClimbs     = includeClimbedClimbs,
			includeUnclimbedClimbs   = includeUnclimbedClimbs,
			requireLike              = requireLike,
			includeBlocked           = includeBlocked,
			requireBetaLinks         = requireBetaLinks,
			requireBenchmark         = requireBenchmark,
			anyOfCircuitUUIDs        = anyOfCircuitUUIDs,
			allOfCircuitUUIDs        = allOfCircuitUUIDs,
			noneOfCircuitUUIDs       = noneOfCircuitUUIDs,
			minDifficulty            = minDifficulty,
			maxDifficulty            = maxDifficulty,
			sort                     = sort,
		)

	/**
	 * When the new value is false and the current projects and drafts flags are both false, both
	 * of them are switched on, not just one. For example, establisheds true with projects and
	 * drafts false, then includeEstablisheds(false), gives false, true, true. If either of the
	 * other two is already true, or the new value is true, nothing else changes.
	 */
	fun newChangingIncludeEstablisheds(includeEstablisheds: Boolean): ClimbFilter =
		ClimbFilter(
			climbName                = climbName,
			setterName               = setterName,
			includeBoulders          = includeBoulders,
			includeRoutes            = includeRoutes,
			// At least one of the three must always remain true:
			includeEstablisheds      = includeEstablisheds,
			includeProjects          = if (!includeEstablisheds && !includeProjects && !includeDrafts) true else includeProjects,
			includeDrafts            = if (!includeEstablisheds && !includeProjects && !includeDrafts) true else includeDrafts,
			includeClimbedClimbs     = includeClimbedClimbs,
			includeUnclimbedClimbs   = includeUnclimbedClimbs,
			requireLike              = requireLike,
			includeBlocked           = includeBlocked,
			requireBetaLinks         = requireBetaLinks,
			requireBenchmark         = requireBenchmark,
			anyOfCircuitUUIDs        = anyOfCircuitUUIDs,
			allOfCircuitUUIDs        = allOfCircuitUUIDs,
			noneOfCircuitUUIDs       = noneOfCircuitUUIDs,
			minDifficulty            = minDifficulty,
			maxDifficulty            = maxDifficulty,
			sort                     = sort,
		)

	/**
	 * Unlike the establisheds case, only establisheds is re-enabled here when all three status
	 * flags would end up false. For example, projects true with establisheds and drafts false,
	 * then includeProjects(false), gives establisheds true, projects false and drafts false.
	 * Drafts is always copied as is.
	 */
	fun newChangingIncludeProjects(includeProjects: Boolean): ClimbFilter =
		ClimbFilter(
			climbName                = climbName,
			setterName               = setterName,
			includeBoulders          = includeBoulders,
			includeRoutes            = includeRoutes,
			includeEstablisheds      = if (!includeProjects && !includeEstablisheds && !includeDrafts) true else includeEstablisheds,
			includeProjects          = includeProjects,
			includeDrafts            = includeDrafts,
			includeClimbedClimbs     = includeClimbedClimbs,
			includeUnclimbedClimbs   = includeUnclimbedClimbs,
			requireLike              = requireLike,
			includeBlocked           = includeBlocked,
			requireBetaLinks         = requireBetaLinks,
			requireBenchmark         = requireBenchmark,
			anyOfCircuitUUIDs        = anyOfCircuitUUIDs,
			allOfCircuitUUIDs        = allOfCircuitUUIDs,
			noneOfCircuitUUIDs       = noneOfCircuitUUIDs,
			minDifficulty            = minDifficulty,
			maxDifficulty            = maxDifficulty,
			sort                     = sort,
		)

	/**
	 * Same rule as newChangingIncludeProjects: if drafts, establisheds and projects would all be
	 * false, establisheds alone is switched back on. Projects is copied unchanged in every case.
	 */
	fun newChangingIncludeDrafts(includeDrafts: Boolean): ClimbFilter =
		ClimbFilter(
			climbName                = climbName,
			setterName               = setterName,
			includeBoulders          = includeBoulders,
			includeRoutes            = includeRoutes,
			includeEstablisheds      = if (!includeDrafts && !includeEstablisheds && !includeProjects) true else includeEstablisheds,
			includeProjects          = includeProjects,
			includeDrafts            = includeDrafts,
			includeClimbedClimbs     = includeClimbedClimbs,
			includeUnclimbedClimbs   = includeUnclimbedClimbs,
			requireLike              = requireLike,
			includeBlocked           = includeBlocked,
			requireBetaLinks         = requireBetaLinks,
			requireBenchmark         = requireBenchmark,
			anyOfCircuitUUIDs        = anyOfCircuitUUIDs,
			allOfCircuitUUIDs        = allOfCircuitUUIDs,
			noneOfCircuitUUIDs       = noneOfCircuitUUIDs,
			minDifficulty            = minDifficulty,
			maxDifficulty            = maxDifficulty,
			sort                     = sort,
		)

	// At most one of climbedClimbs and unclimbedClimbs can be false:
	fun newChangingIncludeClimbedClimbs(includeClimbedClimbs: Boolean): ClimbFilter =
		ClimbFilter(
			climbName                = climbName,
			setterName               = setterName,
			includeBoulders          = includeBoulders,
			includeRoutes            = includeRoutes,
			includeEstablisheds      = includeEstablisheds,
			includeProjects          = includeProjects,
			includeDrafts            = includeDrafts,
			includeClimbedClimbs     = includeClimbedClimbs,
			includeUnclimbedClimbs   = if (!includeClimbedClimbs) true else includeUnclimbedClimbs,
			requireLike              = requireLike,
			includeBlocked           = includeBlocked,
			requireBetaLinks         = requireBetaLinks,
			requireBenchmark         = requireBenchmark,
			anyOfCircuitUUIDs        = anyOfCircuitUUIDs,
			allOfCircuitUUIDs        = allOfCircuitUUIDs,
			noneOfCircuitUUIDs       = noneOfCircuitUUIDs,
			minDifficulty            = minDifficulty,
			maxDifficulty            = maxDifficulty,
			sort                     = sort,
		)

	// At most one of climbedClimbs and unclimbedClimbs can be false:
	fun newChangingIncludeUnclimbedClimbs(includeUnclimbedClimbs: Boolean): ClimbFilter =
		ClimbFilter(
			climbName                = climbName,
			setterName               = setterName,
			includeBoulders          = includeBoulders,
			includeRoutes            = includeRoutes,
			includeEstablisheds      = includeEstablisheds,
			includeProjects          = includeProjects,
			includeDrafts            = includeDrafts,
			includeClimbedClimbs     = if (!includeUnclimbedClimbs) true else includeClimbedClimbs,
			includeUnclimbedClimbs   = includeUnclimbedClimbs,
			requireLike              = requireLike,
			includeBlocked           = includeBlocked,
			requireBetaLinks         = requireBetaLinks,
			requireBenchmark         = requireBenchmark,
			anyOfCircuitUUIDs        = anyOfCircuitUUIDs,
			allOfCircuitUUIDs        = allOfCircuitUUIDs,
			noneOfCircuitUUIDs       = noneOfCircuitUUIDs,
			minDifficulty            = minDifficulty,
			maxDifficulty            = maxDifficulty,
			sort                     = sort,
		)

	/**
	 * Plain copy with requireLike replaced. No other field depends on it, so any combination with
	 * the other toggles is allowed.
	 */
	fun newChangingRequireLike(requireLike: Boolean): ClimbFilter =
		ClimbFilter(
			climbName                = climbName,
			setterName               = setterName,
			includeBoulders          = includeBoulders,
			includeRoutes            = includeRoutes,
			includeEstablisheds      = includeEstablisheds,
			includeProjects          = includeProjects,
			includeDrafts            = includeDrafts,
			includeClimbedClimbs     = includeClimbedClimbs,
			includeUnclimbedClimbs   = includeUnclimbedClimbs,
			requireLike              = requireLike,
			includeBlocked           = includeBlocked,
			requireBetaLinks         = requireBetaLinks,
			requireBenchmark         = requireBenchmark,
			anyOfCircuitUUIDs        = anyOfCircuitUUIDs,
			allOfCircuitUUIDs        = allOfCircuitUUIDs,
			noneOfCircuitUUIDs       = noneOfCircuitUUIDs,
			minDifficulty            = minDifficulty,
			maxDifficulty            = maxDifficulty,
			sort                     = sort,
		)

	/**
	 * Plain copy with includeBlocked replaced. No partner field is adjusted.
	 */
	fun newChangingIncludeBlocked(includeBlocked: Boolean): ClimbFilter =
		ClimbFilter(
			climbName                = climbName,
			setterName               = setterName,
			includeBoulders          = includeBoulders,
			includeRoutes            = includeRoutes,
			includeEstablisheds      = includeEstablisheds,
			includeProjects          = includeProjects,
			includeDrafts            = includeDrafts,
			includeClimbedClimbs     = includeClimbedClimbs,
			includeUnclimbedClimbs   = includeUnclimbedClimbs,
			requireLike              = requireLike,
			includeBlocked           = includeBlocked,
			requireBetaLinks         = requireBetaLinks,
			requireBenchmark         = requireBenchmark,
			anyOfCircuitUUIDs        = anyOfCircuitUUIDs,
			allOfCircuitUUIDs        = allOfCircuitUUIDs,
			noneOfCircuitUUIDs       = noneOfCircuitUUIDs,
			minDifficulty            = minDifficulty,
			maxDifficulty            = maxDifficulty,
			sort                     = sort,
		)

	/**
	 * Plain copy with requireBetaLinks replaced. No partner field is adjusted.
	 */
	fun newChangingRequireBetaLinks(requireBetaLinks: Boolean): ClimbFilter =
		ClimbFilter(
			climbName                = climbName,
			setterName               = setterName,
			includeBoulders          = includeBoulders,
			includeRoutes            = includeRoutes,
			includeEstablisheds      = includeEstablisheds,
			includeProjects          = includeProjects,
			includeDrafts            = includeDrafts,
			includeClimbedClimbs     = includeClimbedClimbs,
			includeUnclimbedClimbs   = includeUnclimbedClimbs,
			requireLike              = requireLike,
			includeBlocked           = includeBlocked,
			requireBetaLinks         = requireBetaLinks,
			requireBenchmark         = requireBenchmark,
			anyOfCircuitUUIDs        = anyOfCircuitUUIDs,
			allOfCircuitUUIDs        = allOfCircuitUUIDs,
			noneOfCircuitUUIDs       = noneOfCircuitUUIDs,
			minDifficulty            = minDifficulty,
			maxDifficulty            = maxDifficulty,
			sort                     = sort,
		)

	/**
	 * Plain copy with requireBenchmark replaced. No partner field is adjusted.
	 */
	fun newChangingRequireBenchmark(requireBenchmark: Boolean): ClimbFilter =
		ClimbFilter(
			climbName                = climbName,
			setterName               = setterName,
			includeBoulders          = includeBoulders,
			includeRoutes            = includeRoutes,
			includeEstablisheds      = includeEstablisheds,
			includeProjects          = includeProjects,
			includeDrafts            = includeDrafts,
			includeClimbedClimbs     = includeClimbedClimbs,
			includeUnclimbedClimbs   = includeUnclimbedClimbs,
			requireLike              = requireLike,
			includeBlocked           = includeBlocked,
			requireBetaLinks         = requireBetaLinks,
			requireBenchmark         = requireBenchmark,
			anyOfCircuitUUIDs        = anyOfCircuitUUIDs,
			allOfCircuitUUIDs        = allOfCircuitUUIDs,
			noneOfCircuitUUIDs       = noneOfCircuitUUIDs,
			minDifficulty            = minDifficulty,
			maxDifficulty            = maxDifficulty,
			sort                     = sort,
		)

	/**
	 * Stores the given list as is, with no deduplication and no check against the all-of or
	 * none-of lists. The other two lists are handed over as the same List objects, so the old and
	 * new filters share them. Passing an empty list removes the any_of entry from toData.
	 */
	fun newChangingAnyOfCircuitUUIDs(anyOfCircuitUUIDs: List<String>): ClimbFilter =
		ClimbFilter(
			climbName                = climbName,
			setterName               = setterName,
			includeBoulders          = includeBoulders,
			includeRoutes            = includeRoutes,
			includeEstablisheds      = includeEstablisheds,
			includeProjects          = includeProjects,
			includeDrafts            = includeDrafts,
			includeClimbedClimbs     = includeClimbedClimbs,
			includeUnclimbedClimbs   = includeUnclimbedClimbs,
			requireLike              = requireLike,
			includeBlocked           = includeBlocked,
			requireBetaLinks         = requireBetaLinks,
			requireBenchmark         = requireBenchmark,
			anyOfCircuitUUIDs        = anyOfCircuitUUIDs,
			allOfCircuitUUIDs        = allOfCircuitUUIDs,
			noneOfCircuitUUIDs       = noneOfCircuitUUIDs,
			minDifficulty            = minDifficulty,
			maxDifficulty            = maxDifficulty,
			sort                     = sort,
		)

	/**
	 * Same handling as newChangingAnyOfCircuitUUIDs. The list is stored unchecked, the sibling
	 * lists are shared by reference, and an empty list drops all_of_circuit_uuids from the JSON.
	 */
	fun newChangingAllOfCircuitUUIDs(allOfCircuitUUIDs: List<String>): ClimbFilter =
		ClimbFilter(
			climbName                = climbName,
			setterName               = setterName,
			includeBoulders          = includeBoulders,
			includeRoutes            = includeRoutes,
			includeEstablisheds      = includeEstablisheds,
			includeProjects          = includeProjects,
			includeDrafts            = includeDrafts,
			includeClimbedClimbs     = includeClimbedClimbs,
			includeUnclimbedClimbs   = includeUnclimbedClimbs,
			requireLike              = requireLike,
			includeBlocked           = includeBlocked,
			requireBetaLinks         = requireBetaLinks,
			requireBenchmark         = requireBenchmark,
			anyOfCircuitUUIDs        = anyOfCircuitUUIDs,
			allOfCircuitUUIDs        = allOfCircuitUUIDs,
			noneOfCircuitUUIDs       = noneOfCircuitUUIDs,
			minDifficulty            = minDifficulty,
			maxDifficulty            = maxDifficulty,
			sort                     = sort,
		)

	/**
	 * Same handling as the other circuit setters. A UUID may appear here and in the any-of or
	 * all-of lists at once, because no overlap is checked. An empty list removes
	 * none_of_circuit_uuids from toData.
	 */
	fun newChangingNoneOfCircuitUUIDs(noneOfCircuitUUIDs: List<String>): ClimbFilter =
		ClimbFilter(
			climbName                = climbName,
			setterName               = setterName,
			includeBoulders          = includeBoulders,
			includeRoutes            = includeRoutes,
			includeEstablisheds      = includeEstablisheds,
			includeProjects          = includeProjects,
			includeDrafts            = includeDrafts,
			includeClimbedClimbs     = includeClimbedClimbs,
			includeUnclimbedClimbs   = includeUnclimbedClimbs,
			requireLike              = requireLike,
			includeBlocked           = includeBlocked,
			requireBetaLinks         = requireBetaLinks,
			requireBenchmark         = requireBenchmark,
			anyOfCircuitUUIDs        = anyOfCircuitUUIDs,
			allOfCircuitUUIDs        = allOfCircuitUUIDs,
			noneOfCircuitUUIDs       = noneOfCircuitUUIDs,
			minDifficulty            = minDifficulty,
			maxDifficulty            = maxDifficulty,
			sort                     = sort,
		)

	/**
	 * Accepts any string as the sort key without checking it against known values. It counts as
	 * changed, both here and in toData, whenever its content differs from defaultSort.
	 */
	fun newChangingSort(sort: String): ClimbFilter =
		ClimbFilter(
			climbName                = climbName,
			setterName               = setterName,
			includeBoulders          = includeBoulders,
			includeRoutes            = includeRoutes,
			includeEstablisheds      = includeEstablisheds,
			includeProjects          = includeProjects,
			includeDrafts            = includeDrafts,
			includeClimbedClimbs     = includeClimbedClimbs,
			includeUnclimbedClimbs   = includeUnclimbedClimbs,
			requireLike              = requireLike,
			includeBlocked           = includeBlocked,
			requireBetaLinks         = requireBetaLinks,
			requireBenchmark         = requireBenchmark,
			anyOfCircuitUUIDs        = anyOfCircuitUUIDs,
			allOfCircuitUUIDs        = allOfCircuitUUIDs,
			noneOfCircuitUUIDs       = noneOfCircuitUUIDs,
			minDifficulty            = minDifficulty,
			maxDifficulty            = maxDifficulty,
			sort                     = sort,
		)

	// Keeps the climb name and resets every other filter to its default.
	fun newWithAdvancedDefaults(): ClimbFilter =
		ClimbFilter(
			climbName                = climbName,
			setterName               = defaultSetterName,
			includeBoulders          = defaultIncludeBoulders,
			includeRoutes            = defaultIncludeRoutes,
			includeEstablisheds      = defaultIncludeEstablisheds,
			includeProjects          = defaultIncludeProjects,
			includeDrafts            = defaultIncludeDrafts,
			includeClimbedClimbs     = defaultIncludeClimbedClimbs,
			includeUnclimbedClimbs   = defaultIncludeClimbedClimbs,
			requireLike              = defaultRequireLike,
			includeBlocked           = defaultIncludeBlocked,
			requireBetaLinks         = defaultRequireBetaLinks,
			requireBenchmark         = defaultRequireBenchmark,
			anyOfCircuitUUIDs        = defaultAnyOfCircuitUUIDs,
			allOfCircuitUUIDs        = defaultAllOfCircuitUUIDs,
			noneOfCircuitUUIDs       = defaultNoneOfCircuitUUIDs,
			minDifficulty            = defaultMinDifficulty,
			maxDifficulty            = defaultMaxDifficulty,
			sort                     = defaultSort,
		)

}
