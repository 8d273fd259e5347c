// Stand-in for the app's central API server: the endpoints and the in-memory data they work on.
package com.galvira.auroraboard.stubs

import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONObject.NULL
import java.io.File
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.IdentityHashMap
import java.util.UUID

class Http(val code: Int, val json: JSONObject = JSONObject()) : RuntimeException("HTTP $code")

class Res(val code: Int, val body: ByteArray, val type: String = "application/json; charset=utf-8")

class Req(val method: String, val path: String, val query: Map<String, String>, val token: String?, val cookie: String?, val contentType: String, val body: ByteArray) {
    val json: JSONObject by lazy { JSONObject(String(body, Charsets.UTF_8)) }
}

fun JSONArray?.objs(): List<JSONObject> = if (this == null) emptyList() else (0 until length()).map { getJSONObject(it) }
fun JSONArray?.items(): List<Any> = if (this == null) emptyList() else (0 until length()).map { get(it) }
fun ok(o: JSONObject, code: Int = 200) = Res(code, o.toString().toByteArray())
fun fieldErrors(field: String, message: String) = Http(422, JSONObject().put("errors", JSONObject().put(field, JSONArray().put(JSONObject().put("message", message)))))

/** Server time: "yyyy-MM-dd HH:mm:ss.SSSSSS" UTC, strictly increasing, so it also serves as the sync cursor. */
object Clock {
    private var last = 0L
    private val fmt = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneOffset.UTC)
    @Synchronized fun now(): String {
        val t = Instant.now()
        last = maxOf(t.epochSecond * 1_000_000 + t.nano / 1000, last + 1)
        return fmt.format(Instant.ofEpochSecond(last / 1_000_000)) + "." + (last % 1_000_000).toString().padStart(6, '0')
    }
    fun seconds(): String = fmt.format(Instant.now())
}

class Api(catalogue: JSONObject, private val imgDir: File) {
    private val tables = HashMap<String, MutableList<JSONObject>>()
    private val stamps = IdentityHashMap<JSONObject, String>()
    private val avatars = HashMap<String, ByteArray>()

    private fun rows(t: String) = tables.getOrPut(t) { mutableListOf() }
    fun table(t: String) = JSONArray(rows(t)).toString()
    private fun find(t: String, vararg kv: Pair<String, Any?>) = rows(t).firstOrNull { r -> kv.all { (k, v) -> r.opt(k)?.toString() == v?.toString() } }
    private fun touch(o: JSONObject): JSONObject { stamps[o] = Clock.now(); return o }
    private fun replace(t: String, key: String, o: JSONObject): JSONObject {
        rows(t).removeAll { it.opt(key)?.toString() == o.opt(key)?.toString() }; rows(t).add(o); return touch(o)
    }
    private fun uuid() = UUID.randomUUID().toString().replace("-", "")
    private fun user(id: Any?) = find("users", "id" to id)
    private fun JSONObject.id() = getInt("id")
    private fun perm(u: JSONObject, p: String) = u.optJSONArray("permissions").items().contains(p)

    init {
        for (name in catalogue.keys()) {
            val v = catalogue.get(name)
            if (name.startsWith("_")) continue
            val list = if (v is JSONObject) {
                val cols = v.getJSONArray("cols").items().map { it.toString() }
                v.getJSONArray("rows").items().map { r -> JSONObject().also { o -> cols.forEachIndexed { i, c -> o.put(c, (r as JSONArray).get(i)) } } }
            } else (v as JSONArray).objs()
            list.forEach { rows(name).add(touch(it)) }
        }
        rows("climbs").forEach { complete(it) }
        rows("ascents").forEach { it.put("is_listed", true) }
        rows("ascents").map { it.getString("climb_uuid") to it.getInt("angle") }.distinct().forEach { restat(it.first, it.second) }
    }

    // ---- sessions ----

    private fun me(r: Req): JSONObject? {
        val token = r.token ?: return null
        return user(find("logins", "token" to token)?.get("user_id") ?: throw Http(401)) ?: throw Http(401)
    }
    private fun need(r: Req) = me(r) ?: throw Http(401)

    private fun login(u: JSONObject, code: Int, extra: JSONObject = JSONObject()): Res {
        val token = uuid() + uuid()
        rows("logins").add(JSONObject().put("token", token).put("user_id", u.id()).put("created_at", Clock.now()))
        return ok(extra.put("login", JSONObject().put("token", token).put("user_id", u.id())), code)
    }

    private fun errors(e: Map<String, String?>): Http? {
        val o = JSONObject()
        e.forEach { (k, m) -> if (m != null) o.put(k, JSONArray().put(JSONObject().put("message", m))) }
        return if (o.length() > 0) Http(422, JSONObject().put("errors", o)) else null
    }

    private fun taken(name: String) = rows("users").any { it.getString("username").equals(name, true) }
    private val email = Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")

    fun signUp(r: Req): Res {
        val b = r.json
        val name = b.optString("username"); val pw = b.optString("password"); val mail = b.optString("email_address")
        errors(mapOf(
            "username" to when {
                name.isBlank() -> "Username is required."
                name.length > 30 -> "Username too long. Maximum 30 characters."
                !name.matches(Regex("[A-Za-z0-9_.]+")) -> "Only letters, numbers, underscores, and periods."
                name.startsWith(".") -> "Username cannot start with period."
                name.endsWith(".") -> "Username cannot end with period."
                taken(name) -> "Username is not available."
                else -> null
            },
            "password" to when {
                pw.isEmpty() -> "Password is required."
                pw.length < 6 -> "Create a password at least 6 characters long."
                pw.length > 40 -> "Password too long. Maximum 40 characters."
                else -> null
            },
            "email_address" to when {
                mail.isBlank() -> "Email address is required."
                mail.length > 100 -> "Email address too long. Maximum 100 characters."
                !email.matches(mail) -> "Enter a valid email address."
                else -> null
            }))?.let { throw it }
        val u = JSONObject().put("id", (rows("users").maxOfOrNull { it.id() } ?: 0) + 1).put("username", name).put("password", pw)
            .put("email_address", mail).put("name", NULL).put("avatar_image", NULL).put("is_public", true)
            .put("created_at", Clock.now()).put("permissions", JSONArray())
        rows("users").add(touch(u))
        val out = JSONObject().put("user", JSONObject().put("id", u.id()).put("username", name))
        return if (r.query["login"] == "1") login(u, 201, out) else ok(out, 201)
    }

    fun signIn(r: Req): Res {
        val b = r.json
        val name = b.optString("username"); val pw = b.optString("password")
        val u = rows("users").firstOrNull { it.getString("username").equals(name.trim(), true) }
        errors(mapOf(
            "username" to if (name.isBlank()) "Username is required." else if (u == null) "Unknown username." else null,
            "password" to if (pw.isEmpty()) "Password is required." else if (u != null && u.getString("password") != pw) "Incorrect password." else null
        ))?.let { throw it }
        return login(u!!, 200)
    }

    fun signOut(r: Req, token: String): Res {
        val u = need(r)
        val l = find("logins", "token" to token, "user_id" to u.id()) ?: throw Http(404)
        rows("logins").remove(l)
        return ok(JSONObject())
    }

    // ---- catalogue derived values ----

    /** Fills in what the server owns on a climb: setter username, hold-set mask and edges from its placements. */
    private fun complete(c: JSONObject): JSONObject {
        var hsm = 0; val xs = mutableListOf<Int>(); val ys = mutableListOf<Int>()
        for (p in c.getJSONArray("placements").objs()) {
            val pl = find("placements", "id" to p.getInt("placement_id"))!!
            val hole = find("holes", "id" to pl.getInt("hole_id"))!!
            hsm = hsm or find("sets", "id" to find("holds", "id" to pl.getInt("hold_id"))!!.getInt("set_id"))!!.getInt("hsm")
            xs += hole.getInt("x"); ys += hole.getInt("y")
        }
        return c.put("setter_username", user(c.getInt("setter_id"))!!.getString("username")).put("hsm", hsm)
            .put("edge_left", xs.min()).put("edge_right", xs.max()).put("edge_bottom", ys.min()).put("edge_top", ys.max())
    }

    /** Recomputes the climb_stats row of a climb at an angle from the listed ascents; no ascents gives a row of nulls. */
    private fun restat(climb: String, angle: Int): JSONObject {
        val a = rows("ascents").filter { it.getString("climb_uuid") == climb && it.getInt("angle") == angle && it.getBoolean("is_listed") }
        val s = JSONObject().put("climb_uuid", climb).put("angle", angle)
        if (a.isEmpty()) listOf("benchmark_difficulty", "ascensionist_count", "difficulty_average", "quality_average", "fa_username", "fa_at").forEach { s.put(it, NULL) }
        else {
            val fa = a.minBy { it.getString("climbed_at") }
            val bench = a.filter { it.optBoolean("is_benchmark") }
            s.put("benchmark_difficulty", if (bench.isEmpty()) NULL else bench.map { it.getInt("difficulty") }.average())
                .put("ascensionist_count", a.map { it.getInt("user_id") }.distinct().size)
                .put("difficulty_average", a.map { it.getInt("difficulty") }.average())
                .put("quality_average", a.map { it.getInt("quality") }.average())
                .put("fa_username", user(fa.getInt("user_id"))!!.getString("username")).put("fa_at", fa.getString("climbed_at"))
        }
        rows("climb_stats").removeAll { it.getString("climb_uuid") == climb && it.getInt("angle") == angle }
        rows("climb_stats").add(touch(s))
        return s
    }

    // ---- sync ----

    private val userTables = setOf("users", "walls", "wall_expungements", "draft_climbs", "ascents", "tags", "circuits")

    private fun saveWall(u: JSONObject?, w: JSONObject): Int {
        val old = find("walls", "uuid" to w.optString("uuid"))
        if (u == null || w.optInt("user_id") != u.id() || (old != null && old.getInt("user_id") != u.id())) return 1
        val sets = w.optJSONArray("set_ids").items().map { it.toString().toInt() }.distinct()
        val size = find("product_sizes", "id" to w.opt("product_size_id")); val layout = find("layouts", "id" to w.opt("layout_id"))
        if (size == null || layout == null || w.optString("name").isBlank() || sets.isEmpty() || !w.has("is_adjustable") || !w.has("angle")
            || size.getInt("product_id") != w.optInt("product_id") || layout.getInt("product_id") != w.optInt("product_id")
            || sets.any { find("product_sizes_layouts_sets", "product_size_id" to size.id(), "layout_id" to layout.id(), "set_id" to it) == null }) return 2
        replace("walls", "uuid", JSONObject().put("uuid", w.getString("uuid")).put("user_id", u.id()).put("name", w.getString("name"))
            .put("product_id", size.getInt("product_id")).put("is_adjustable", w.getBoolean("is_adjustable")).put("angle", w.getInt("angle"))
            .put("layout_id", layout.id()).put("product_size_id", size.id()).put("hsm", sets.fold(0) { h, s -> h or find("sets", "id" to s)!!.getInt("hsm") })
            .put("set_ids", JSONArray(sets)).put("created_at", old?.getString("created_at") ?: Clock.now()).put("rejection_reason_code", NULL))
        return 0
    }

    private fun syncRows(t: String, u: JSONObject?): List<JSONObject> = when (t) {
        "climbs" -> rows("climbs").filter { !it.getBoolean("is_draft") }
        "draft_climbs" -> rows("climbs").filter { it.getBoolean("is_draft") && it.getInt("setter_id") == u!!.id() }
        "users" -> rows("users").filter { it.id() == u!!.id() }
        in userTables -> rows(t).filter { it.optInt("user_id") == u!!.id() }
        else -> rows(t)
    }

    private fun wire(t: String, o: JSONObject) = if (t != "users") o else
        JSONObject().put("id", o.id()).put("username", o.getString("username")).put("created_at", o.getString("created_at")).put("permissions", o.getJSONArray("permissions"))

    fun sync(r: Req): Res {
        val u = me(r); val b = r.json; val patch = JSONObject()
        fun reject(key: String, idKey: String, id: String, code: Int) {
            (patch.optJSONArray(key) ?: JSONArray().also { patch.put(key, it) }).put(JSONObject().put(idKey, id).put("rejection_reason_code", code))
        }
        val put = b.optJSONObject("PUT")
        for (w in put?.optJSONArray("walls").objs()) {
            val code = try { saveWall(u, w) } catch (e: org.json.JSONException) { 2 }
            if (code != 0) reject("walls", "uuid", w.optString("uuid"), code)
        }
        for (x in put?.optJSONArray("wall_expungements").objs()) {
            val wall = find("walls", "uuid" to x.optString("wall_uuid"))
            if (u == null || wall == null || wall.getInt("user_id") != u.id()) reject("wall_expungements", "wall_uuid", x.optString("wall_uuid"), if (wall == null) 3 else 1)
            else replace("wall_expungements", "wall_uuid", JSONObject().put("wall_uuid", wall.getString("uuid")).put("user_id", u.id())
                .put("created_at", find("wall_expungements", "wall_uuid" to wall.getString("uuid"))?.getString("created_at") ?: Clock.now()).put("rejection_reason_code", NULL))
        }
        val q = b.optJSONObject("GET")?.optJSONObject("query") ?: JSONObject()
        val syncs = q.optJSONObject("syncs")
        val shared = syncs?.optJSONArray("shared_syncs").objs().associate { it.getString("table_name") to it.getString("last_synchronized_at") }
        val mine = syncs?.optJSONArray("user_syncs").objs().filter { it.getInt("user_id") == u?.id() }.associate { it.getString("table_name") to it.getString("last_synchronized_at") }
        val out = JSONObject(); val sharedOut = JSONArray(); val userOut = JSONArray(); val now = Clock.now()
        for (t in q.optJSONArray("tables").items().map { it.toString() }) {
            val isUser = t in userTables
            if (isUser && u == null) continue
            val since = (if (isUser) mine else shared)[t] ?: ""
            val changed = syncRows(t, u).filter { stamps[it]!! > since }
            if (changed.isNotEmpty()) out.put(t, JSONArray(changed.map { wire(t, it) }))
            val cursor = JSONObject().put("table_name", t).put("last_synchronized_at", now)
            if (isUser) userOut.put(cursor.put("user_id", u!!.id())) else sharedOut.put(cursor)
        }
        out.put("shared_syncs", sharedOut)
        if (u != null) out.put("user_syncs", userOut)
        val res = JSONObject().put("PUT", out)
        if (patch.length() > 0) res.put("PATCH", patch)
        return ok(res)
    }

    fun image(name: String): Res {
        avatars[name]?.let { return Res(200, it, "image/jpeg") }
        val f = File(imgDir, name)
        if (name.contains("..") || !f.isFile) throw Http(404)
        return Res(200, f.readBytes(), "image/png")
    }

    // ---- climbs ----

    private fun climb(uuid: String) = find("climbs", "uuid" to uuid) ?: throw Http(404)

    fun saveClimb(r: Req, uuid: String): Res {
        val u = need(r); val b = r.json
        val old = find("climbs", "uuid" to uuid)
        val layout = find("layouts", "id" to b.opt("layout_id")) ?: throw fieldErrors("layout_id", "Unknown layout.")
        val frames = b.getInt("frames_count"); val name = b.getString("name").trim()
        if (b.getInt("setter_id") != u.id() || (old != null && (old.getInt("setter_id") != u.id() || !old.getBoolean("is_draft"))))
            throw fieldErrors("setter_id", "This climb cannot be changed by you.")
        if (name.isEmpty()) throw fieldErrors("name", "Name is required.")
        if (rows("climbs").any { it.getString("uuid") != uuid && it.getString("name").equals(name, true) }) throw fieldErrors("name", "Name is already in use.")
        if (frames < 1 || (frames > 1 && !perm(u, "set_route"))) throw fieldErrors("frames_count", "Not allowed to set routes.")
        val placements = b.getJSONArray("placements").objs()
        if (placements.isEmpty() || placements.any { p ->
                find("placements", "id" to p.getInt("placement_id"), "layout_id" to layout.id()) == null
                    || find("placement_roles", "id" to p.getInt("role_id"), "product_id" to layout.getInt("product_id")) == null
                    || p.optString("frames", "0").split(",").any { (it.toIntOrNull() ?: -1) !in 0 until frames } })
            throw fieldErrors("placements", "Invalid placements.")
        val draft = b.getBoolean("is_draft")
        val c = JSONObject().put("uuid", uuid).put("layout_id", layout.id()).put("setter_id", u.id()).put("name", name)
            .put("description", b.optString("description")).put("frames_count", frames).put("frames_pace", b.optInt("frames_pace"))
            .put("is_draft", draft).put("is_listed", true).put("created_at", if (draft && old != null) old.getString("created_at") else Clock.now())
            .put("placements", JSONArray(placements.map { JSONObject().put("placement_id", it.getInt("placement_id")).put("role_id", it.getInt("role_id")).put("frames", it.optString("frames", "0")) }))
        return ok(replace("climbs", "uuid", complete(c)))
    }

    fun listClimb(r: Req, uuid: String): Res {
        val u = need(r); val c = climb(uuid)
        if (c.getInt("setter_id") != u.id() && !perm(u, "delist_climb")) throw fieldErrors("is_listed", "Not allowed to delist this climb.")
        touch(c.put("is_listed", r.json.getBoolean("is_listed")))
        return ok(JSONObject().put("uuid", uuid).put("is_listed", c.getBoolean("is_listed")))
    }

    fun climbInfo(r: Req, uuid: String): Res {
        need(r); climb(uuid)
        val angle = r.query["angle"]?.toIntOrNull()
        val a = rows("ascents").filter { it.getString("climb_uuid") == uuid && it.getBoolean("is_listed") && (angle == null || it.getInt("angle") == angle) }
            .sortedByDescending { it.getString("climbed_at") }
        fun bars(k: String) = JSONArray(a.groupingBy { it.getInt(k) }.eachCount().toSortedMap().map { (v, n) -> JSONObject().put(k, v).put("count", n) })
        return ok(JSONObject().put("quality", bars("quality")).put("difficulty", bars("difficulty")).put("ascents", JSONArray(a.map { x ->
            val who = user(x.getInt("user_id"))!!
            JSONObject().put("user_id", who.id()).put("user_username", who.getString("username")).also { if (!who.isNull("avatar_image")) it.put("user_avatar_image", who.getString("avatar_image")) }
                .also { o -> listOf("angle", "is_mirror", "attempt_id", "quality", "difficulty", "is_benchmark", "comment", "climbed_at").forEach { o.put(it, x.get(it)) } }
        })))
    }

    // ---- ascents ----

    fun saveAscent(r: Req, uuid: String): Res {
        val u = need(r); val b = r.json
        val old = find("ascents", "uuid" to uuid)
        if (b.getInt("user_id") != u.id() || (old != null && old.getInt("user_id") != u.id())) throw Http(403)
        climb(b.getString("climb_uuid"))
        if (find("attempts", "id" to b.getInt("attempt_id")) == null || b.getString("comment").length > 255) throw fieldErrors("ascent", "Invalid ascent.")
        val a = JSONObject().put("uuid", uuid).put("wall_uuid", NULL)
        listOf("climb_uuid", "angle", "is_mirror", "attempt_id", "quality", "difficulty", "comment", "climbed_at").forEach { a.put(it, b.get(it)) }
        a.put("user_id", u.id()).put("is_benchmark", b.optBoolean("is_benchmark") && perm(u, "benchmark"))
            .put("created_at", old?.getString("created_at") ?: Clock.now()).put("is_listed", true)
        replace("ascents", "uuid", a)
        val events = JSONArray().put(JSONObject().put("_type", "ascent_saved").put("ascent", a))
        val keys = listOfNotNull(old?.let { it.getString("climb_uuid") to it.getInt("angle") }, a.getString("climb_uuid") to a.getInt("angle")).distinct()
        keys.forEach { events.put(JSONObject().put("_type", "climb_stat_saved").put("climb_stat", restat(it.first, it.second))) }
        return ok(JSONObject().put("events", events))
    }

    fun delistAscent(r: Req, uuid: String): Res {
        val u = need(r)
        val a = find("ascents", "uuid" to uuid, "is_listed" to true) ?: throw Http(404)
        if (a.getInt("user_id") != u.id()) throw Http(403)
        touch(a.put("is_listed", false))
        return ok(JSONObject().put("events", JSONArray().put(JSONObject().put("_type", "ascent_delisted").put("ascent_uuid", uuid))
            .put(JSONObject().put("_type", "climb_stat_saved").put("climb_stat", restat(a.getString("climb_uuid"), a.getInt("angle"))))))
    }

    fun userAscents(r: Req, id: Int): Res {
        val u = need(r); val who = user(id) ?: throw Http(404)
        if (!visible(u.id(), who)) throw Http(403)
        return ok(JSONObject().put("ascents", JSONArray(rows("ascents").filter { it.getInt("user_id") == id && it.getBoolean("is_listed") }.sortedByDescending { it.getString("climbed_at") })))
    }

    // ---- circuits ----

    private fun ownCircuit(u: JSONObject, uuid: String) = (find("circuits", "uuid" to uuid) ?: throw Http(404)).also { if (it.getInt("user_id") != u.id()) throw Http(403) }
    private fun events(vararg e: JSONObject) = ok(JSONObject().put("events", JSONArray(e.toList())))

    fun saveCircuit(r: Req, uuid: String): Res {
        val u = need(r); val b = r.json
        val c = find("circuits", "uuid" to uuid)?.also { if (it.getInt("user_id") != u.id()) throw Http(403) }
            ?: JSONObject().put("uuid", uuid).put("user_id", u.id()).put("is_listed", true).put("created_at", Clock.now()).put("climbs", JSONArray())
        if (b.getString("name").isBlank()) throw fieldErrors("name", "Name is required.")
        c.put("name", b.getString("name")).put("description", b.optString("description")).put("color", b.optString("color", "000000"))
            .put("is_public", b.optBoolean("is_public")).put("updated_at", Clock.now())
        return events(JSONObject().put("_type", "circuit_saved").put("circuit", replace("circuits", "uuid", c)))
    }

    fun delistCircuit(r: Req, uuid: String): Res {
        val c = ownCircuit(need(r), uuid)
        touch(c.put("is_listed", false).put("updated_at", Clock.now()))
        return events(JSONObject().put("_type", "circuit_delisted").put("circuit_uuid", uuid))
    }

    fun saveCircuitClimbs(r: Req, uuid: String): Res {
        val c = ownCircuit(need(r), uuid)
        val climbs = r.json.getJSONArray("climbs").items().map { climb(it.toString()).getString("uuid") }
        touch(c.put("climbs", JSONArray(climbs.mapIndexed { i, s -> JSONObject().put("uuid", s).put("position", i) })).put("updated_at", Clock.now()))
        return events(JSONObject().put("_type", "circuit_climbs_saved").put("circuit_uuid", uuid).put("climbs", c.getJSONArray("climbs")))
    }

    fun saveClimbCircuits(r: Req, uuid: String): Res {
        val u = need(r); climb(uuid)
        val want = r.json.getJSONArray("circuits").items().map { ownCircuit(u, it.toString()).getString("uuid") }.toSet()
        val out = mutableListOf<JSONObject>()
        for (c in rows("circuits").filter { it.getInt("user_id") == u.id() && it.getBoolean("is_listed") }) {
            val list = c.getJSONArray("climbs").objs(); val cu = c.getString("uuid")
            val has = list.any { it.getString("uuid") == uuid }
            if (has && cu !in want) {
                c.put("climbs", JSONArray(list.filter { it.getString("uuid") != uuid }))
                out += JSONObject().put("_type", "climb_removed_from_circuit").put("climb_uuid", uuid).put("circuit_uuid", cu)
            } else if (!has && cu in want) {
                val pos = (list.maxOfOrNull { it.getInt("position") } ?: -1) + 1
                c.getJSONArray("climbs").put(JSONObject().put("uuid", uuid).put("position", pos))
                out += JSONObject().put("_type", "climb_added_to_circuit").put("circuit_uuid", cu).put("climb_uuid", uuid).put("position", pos)
            } else continue
            touch(c.put("updated_at", Clock.now()))
        }
        return events(*out.toTypedArray())
    }

    fun readCircuit(r: Req, uuid: String): Res {
        val u = need(r)
        val c = find("circuits", "uuid" to uuid)?.takeIf { it.getBoolean("is_listed") && (it.getBoolean("is_public") || it.getInt("user_id") == u.id()) } ?: throw Http(404)
        val o = JSONObject(c.toString()).put("climbs", JSONArray(c.getJSONArray("climbs").objs().sortedBy { it.getInt("position") }.map { JSONObject().put("uuid", it.getString("uuid")) }))
        return ok(JSONObject().put("circuit", o.put("user", profile(user(c.getInt("user_id"))!!, u.id()))))
    }

    private fun circuitSummary(c: JSONObject, viewer: Int) = JSONObject(c.toString()).put("count", c.getJSONArray("climbs").length())
        .put("user", profile(user(c.getInt("user_id"))!!, viewer)).also { it.remove("climbs") }

    // ---- tags, reports, exhibits ----

    fun saveTag(r: Req): Res {
        val u = need(r); val b = r.json
        if (b.getInt("user_id") != u.id()) throw fieldErrors("user_id", "Not your tag.")
        val climbUUID = b.getString("entity_uuid"); val name = b.getString("name"); val listed = b.getBoolean("is_listed")
        if (find("climbs", "uuid" to climbUUID) == null) throw fieldErrors("entity_uuid", "Unknown entity.")
        val t = find("tags", "entity_uuid" to climbUUID, "user_id" to u.id(), "name" to name)
            ?: JSONObject().put("uuid", uuid()).put("entity_uuid", climbUUID).put("user_id", u.id()).put("name", name).also { rows("tags").add(it) }
        if (listed && !t.optBoolean("is_listed")) t.put("created_at", Clock.now())
        return ok(JSONObject().put("tag", touch(t.put("is_listed", listed))))
    }

    fun reportClimb(r: Req): Res {
        val u = need(r); val b = r.json
        if (b.getInt("user_id") != u.id() || find("climbs", "uuid" to b.getString("climb_uuid")) == null) throw fieldErrors("climb_uuid", "Cannot report this climb.")
        val report = JSONObject().put("uuid", uuid()).put("climb_uuid", b.getString("climb_uuid")).put("user_id", u.id()).put("message", b.getString("message")).put("created_at", Clock.now())
        rows("climb_reports").add(report)
        return ok(JSONObject().put("climb_report", report), 201)
    }

    fun saveExhibit(r: Req): Res {
        val u = need(r); val b = r.json
        climb(b.getString("climb_uuid"))
        val e = JSONObject().put("climb_uuid", b.getString("climb_uuid")).put("serial_number", b.optString("serial_number")).put("user_id", u.id()).put("created_at", Clock.seconds())
        rows("exhibits").add(e)
        return ok(JSONObject().put("exhibit", e), 201)
    }

    fun readExhibits(r: Req): Res {
        user(find("logins", "token" to (r.cookie ?: throw Http(401)))?.get("user_id")) ?: throw Http(401)
        val before = r.query["before"]; val after = r.query["after"]
        return ok(JSONObject().put("exhibits", JSONArray(rows("exhibits").filter {
            val at = it.getString("created_at")
            it.getString("serial_number") == r.query["serial_number"] && (before == null || at < before) && (after == null || at > after)
        }.sortedByDescending { it.getString("created_at") }.take(20).map { JSONObject(it.toString()).also { o -> o.remove("user_id") } })))
    }

    // ---- people ----

    private fun follow(follower: Int, followee: Int) = find("follows", "follower_id" to follower, "followee_id" to followee)
    private fun state(follower: Int, followee: Int) = follow(follower, followee)?.getString("state") ?: "none"
    private fun visible(viewer: Int, u: JSONObject) = viewer == u.id() || u.getBoolean("is_public") || state(viewer, u.id()) == "accepted"

    private fun profile(u: JSONObject, viewer: Int?, full: Boolean = false): JSONObject {
        val id = u.id()
        val p = JSONObject().put("_type", "user").put("id", id).put("username", u.getString("username")).put("name", u.opt("name") ?: NULL)
            .put("avatar_image", u.opt("avatar_image") ?: NULL).put("is_public", u.getBoolean("is_public")).put("is_verified", false).put("created_at", u.getString("created_at"))
        if (viewer != null && viewer != id) p.put("followee_state", state(viewer, id)).put("follower_state", state(id, viewer))
        if (!full) return p
        fun count(k: String, v: Int, s: String) = rows("follows").count { it.getInt(k) == v && it.getString("state") == s }
        p.put("social", JSONObject().put("followees_accepted", count("follower_id", id, "accepted"))
            .put("followers_accepted", count("followee_id", id, "accepted")).put("followers_pending", count("followee_id", id, "pending")))
        u.optJSONObject("gym")?.let { p.put("gym", JSONObject(it.toString()).put("user_id", id)) }
        if (viewer == id) p.put("email_address", u.getString("email_address"))
            .put("walls", JSONArray(rows("walls").filter { it.getInt("user_id") == id && find("wall_expungements", "wall_uuid" to it.getString("uuid")) == null }))
        if (viewer == null || !visible(viewer, u)) return p
        p.put("logbook", JSONObject().put("count", rows("ascents").count { it.getInt("user_id") == id && it.getBoolean("is_listed") }))
        return p.put("circuits", JSONArray(rows("circuits").filter { it.getInt("user_id") == id && it.getBoolean("is_listed") && (it.getBoolean("is_public") || viewer == id) }
            .map { JSONObject(it.toString()).put("count", it.getJSONArray("climbs").length()).also { o -> o.remove("climbs") } }))
    }

    fun readProfile(r: Req, id: Int): Res {
        val u = need(r)
        return ok(JSONObject().put("user", profile(user(id) ?: throw Http(404), u.id(), true)))
    }

    fun saveProfile(r: Req, id: Int): Res {
        val u = need(r)
        if (u.id() != id) throw Http(403)
        val boundary = r.contentType.substringAfter("boundary=", "").trim('"')
        val parts = String(r.body, Charsets.ISO_8859_1).split("--$boundary").mapNotNull { part ->
            val name = Regex("name=\"([^\"]*)\"").find(part.substringBefore("\r\n\r\n"))?.groupValues?.get(1) ?: return@mapNotNull null
            name to part.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
        }.toMap()
        val name = parts["name"]?.toString(Charsets.UTF_8)?.trim(); val mail = parts["email_address"]?.toString(Charsets.UTF_8)?.trim() ?: ""
        val avatar = parts["avatar"]?.takeIf { it.toString(Charsets.ISO_8859_1) != "null" }
        val errs = JSONObject()
        fun err(k: String, m: String?) { if (m != null) errs.put(k, JSONArray().put(m)) }
        err("name", if ((name?.length ?: 0) > 100) "too long" else null)
        err("email_address", if (mail.isEmpty()) "required" else if (mail.length > 100) "too long" else if (!email.matches(mail)) "invalid" else null)
        err("avatar", if (avatar == null) null else if (avatar.size > 2_000_000) "too large"
            else if (!(avatar.size > 3 && (avatar[0] == 0xFF.toByte() && avatar[1] == 0xD8.toByte() || avatar[1] == 'P'.code.toByte() && avatar[2] == 'N'.code.toByte()))) "invalid" else null)
        if (errs.length() > 0) throw Http(400, JSONObject().put("errors", errs))
        u.put("name", if (name.isNullOrEmpty()) NULL else name).put("email_address", mail).put("is_public", parts["is_public"]?.toString(Charsets.UTF_8) == "true")
        if (parts.containsKey("avatar")) u.put("avatar_image", if (avatar == null) NULL else "avatars/$id-${uuid().take(8)}.jpg".also { avatars[it] = avatar })
        touch(u)
        return ok(JSONObject().put("user", profile(u, id, true)))
    }

    fun saveFollow(r: Req): Res {
        val u = need(r); val b = r.json
        val followee = b.getInt("followee_id"); val follower = b.getInt("follower_id"); val wanted = b.getString("state")
        val target = user(followee) ?: throw Http(404); user(follower) ?: throw Http(404)
        if (followee == follower) throw Http(403)
        val old = follow(follower, followee); val was = old?.getString("state") ?: "none"
        val state = when {
            u.id() == follower && wanted in setOf("pending", "accepted") && was != "blocked" ->
                if (was == "accepted" || target.getBoolean("is_public")) "accepted" else "pending"
            u.id() == follower && wanted in setOf("unfollowed", "none") && was != "blocked" -> "unfollowed"
            u.id() == followee && wanted in setOf("accepted", "declined", "blocked") && (old != null || wanted == "blocked") -> wanted
            else -> throw Http(403)
        }
        val f = old ?: JSONObject().put("uuid", uuid()).put("follower_id", follower).put("followee_id", followee).also { rows("follows").add(it) }
        if (state != was && state in setOf("pending", "accepted")) f.put("created_at", Clock.now())
        f.put("state", state)
        return ok(JSONObject().put("follow", JSONObject().put("uuid", f.getString("uuid")).put("state", state).put("followee_id", followee).put("follower_id", follower)))
    }

    fun follows(r: Req, id: Int, type: String): Res {
        val u = need(r); user(id) ?: throw Http(404)
        val (mineKey, otherKey) = if (type == "followers") "followee_id" to "follower_id" else if (type == "followees") "follower_id" to "followee_id" else throw Http(404)
        val list = rows("follows").filter { it.getInt(mineKey) == id && (it.getString("state") == "accepted" || (it.getString("state") == "pending" && id == u.id())) }
        return ok(JSONObject().put("users", JSONArray(list.map { profile(user(it.getInt(otherKey))!!, u.id()) })))
    }

    private fun exploreClimb(c: JSONObject, viewer: Int) = JSONObject().put("_type", "climb").put("uuid", c.getString("uuid")).put("name", c.getString("name"))
        .put("created_at", c.getString("created_at")).put("user", profile(user(c.getInt("setter_id"))!!, viewer))
    private fun published() = rows("climbs").filter { !it.getBoolean("is_draft") && it.getBoolean("is_listed") }

    fun explore(r: Req): Res {
        val u = need(r); val q = r.query["q"]?.trim()?.lowercase() ?: ""; val t = r.query["t"]
        fun hit(vararg s: Any?) = s.any { it is String && it.lowercase().contains(q) }
        val out = mutableListOf<JSONObject>()
        if (t == null || t == "user") rows("users").filter { hit(it.getString("username"), it.opt("name")) }.forEach { out += profile(it, u.id()) }
        if (t == null || t == "climb") published().filter { hit(it.getString("name")) }.forEach { out += exploreClimb(it, u.id()) }
        if (t == null || t == "circuit") rows("circuits").filter { it.getBoolean("is_listed") && (it.getBoolean("is_public") || it.getInt("user_id") == u.id()) && hit(it.getString("name")) }
            .forEach { out += circuitSummary(it, u.id()).put("_type", "circuit") }
        return ok(JSONObject().put("results", JSONArray(out.sortedByDescending { it.getString("created_at") }.take(50))))
    }

    /** What other users did, newest first: joins, new climbs, ascents, likes, and follows of the reader. */
    fun notifications(r: Req): Res {
        val u = need(r); val me = u.id()
        val types = r.query["types"].orEmpty().split(",").toSet(); val before = r.query["before"]
        fun seen(id: Int) = id != me && visible(me, user(id)!!)
        val out = mutableListOf<JSONObject>()
        if ("user" in types) rows("users").filter { seen(it.id()) }.forEach { out += profile(it, me) }
        if ("climb" in types) published().filter { seen(it.getInt("setter_id")) }.forEach { out += exploreClimb(it, me) }
        if ("ascent" in types) rows("ascents").filter { it.getBoolean("is_listed") && seen(it.getInt("user_id")) }.forEach { a ->
            out += JSONObject(a.toString()).put("_type", "ascent").put("climb", exploreClimb(climb(a.getString("climb_uuid")), me)).put("user", profile(user(a.getInt("user_id"))!!, me))
        }
        if ("like" in types) rows("tags").filter { it.getString("name") == "~flag" && it.getBoolean("is_listed") && seen(it.getInt("user_id")) }.forEach { l ->
            out += JSONObject().put("_type", "like").put("uuid", l.getString("uuid")).put("created_at", l.getString("created_at"))
                .put("climb", exploreClimb(climb(l.getString("entity_uuid")), me)).put("user", profile(user(l.getInt("user_id"))!!, me))
        }
        if ("follow" in types) rows("follows").filter { it.getInt("followee_id") == me && it.getString("state") in setOf("pending", "accepted") }.forEach { f ->
            out += JSONObject().put("_type", "follow").put("uuid", f.getString("uuid")).put("state", f.getString("state")).put("created_at", f.getString("created_at"))
                .put("user", profile(user(f.getInt("follower_id"))!!, me))
        }
        return ok(JSONObject().put("notifications", JSONArray(out.filter { before == null || it.getString("created_at") < before }.sortedByDescending { it.getString("created_at") }.take(20))))
    }
}
