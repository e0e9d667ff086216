/*
 * Stand-in for the Norritix backend ("Souverains" API + signaling relay), which can't be had here.
 * Not part of the product: a small working replacement, one process = one system, that follows
 * ../shared/PROTOCOL.md §3–§5. HTTP `POST /<endpoint>` and the WebSocket relay `/ws?uuid=&device=`
 * share one port on 127.0.0.1; all state (users, friendships, groups/meetings, presence, alerts,
 * blocks, videos, challenges, pinned keys) lives in memory and every reply is computed from it.
 */
package standin

import io.javalin.Javalin
import io.javalin.websocket.WsContext
import java.time.Duration
import java.util.Base64
import java.util.UUID
import java.security.SecureRandom
import org.json.JSONArray
import org.json.JSONObject

class StandInServer {
    private class User(val uuid: String, val accountName: String, val code: String) {
        val friends = LinkedHashSet<String>()
        val names = HashMap<String, String>()      // this user's own names for others
        var active = true
        var pubkey: String? = null
        var lastSeen = 0L                            // epoch ms of the last call or socket close
    }
    private class Member(var absent: Boolean = false, var presentUntil: Long = 0,
                         var alert1: Any? = null, var alert2: Any? = null)
    private class Group(val id: Int, var name: String, val creator: String, var admin: String,
                        var meetingStart: Long? = null, var meetingEnd: Long? = null) {
        var aboutUs: String? = null
        var active = true
        val members = LinkedHashMap<String, Member>()
    }
    private class Sock(val uuid: String, val device: String, val ctx: WsContext)
    private class ApiError(val code: String, msg: String) : Exception(msg)

    private val lock = Any()
    private val users = LinkedHashMap<String, User>()
    private val groups = LinkedHashMap<Int, Group>()
    private var nextGroupId = 1
    private val blocks = HashMap<Set<String>, Boolean>()  // unordered pair -> permanent
    private val videos = HashMap<String, Pair<String, String>>()
    private val challenges = HashMap<String, List<String>>()
    private val sockets = LinkedHashMap<String, Sock>()     // by session id
    private val random = SecureRandom()

    /** The `settings` snapshot this system hands out. */
    val settings: JSONObject = JSONObject().put("bluetooth_discovery", false)
        .put("system_name", "Stand-in").put("color_hex", "#3F51B5")
    /** The `turn_credentials` list: `{urls, username, credential}` objects; empty on loopback. */
    val iceServers = mutableListOf<JSONObject>()

    private var app: Javalin? = null
    val port: Int get() = app?.port() ?: -1
    val baseUrl: String get() = "http://127.0.0.1:$port"

    fun addUser(uuid: String, name: String, code: String) {
        val id = uuid.trim().lowercase()
        synchronized(lock) { users[id] = User(id, name, code) }
    }

    fun start(port: Int = 0): StandInServer {
        app = Javalin.create { cfg ->
            cfg.showJavalinBanner = false
            cfg.http.maxRequestSize = 256L * 1024 * 1024
            cfg.jetty.modifyWebSocketServletFactory {
                it.idleTimeout = Duration.ofHours(24)
                it.maxTextMessageSize = 64L * 1024 * 1024
            }
        }.apply {
            post("/{endpoint}") { ctx ->
                val out = ArrayList<Pair<List<Sock>, String>>()
                val reply = try {
                    val body = try { JSONObject(ctx.body().ifBlank { "{}" }) }
                        catch (e: Exception) { throw ApiError("bad_request", "body is not a JSON object") }
                    synchronized(lock) { handle(ctx.pathParam("endpoint"), body, out) }.put("success", true)
                } catch (e: ApiError) {
                    JSONObject().put("success", false).put("error", e.code).put("message", e.message)
                }
                deliver(out)
                ctx.contentType("application/json").result(reply.toString())
            }
            ws("/ws") { ws ->
                ws.onConnect { ctx -> onOpen(ctx) }
                ws.onMessage { ctx -> onFrame(ctx.sessionId(), ctx.message()) }
                ws.onClose { ctx -> onGone(ctx.sessionId()) }
                ws.onError { ctx -> onGone(ctx.sessionId()) }
            }
        }.start("127.0.0.1", port)
        return this
    }

    fun stop() { app?.stop(); app = null }

    // ---- HTTP ----

    private fun fail(code: String, msg: String): Nothing = throw ApiError(code, msg)
    private fun JSONObject.id(key: String) = optString(key).trim().lowercase()
    private fun JSONObject.longOrNull(key: String) = if (isNull(key)) null else getLong(key)

    private fun user(id: String): User =
        users[id]?.also { it.lastSeen = System.currentTimeMillis() } ?: fail("unknown_user", "no user '$id'")

    private fun group(body: JSONObject, me: User, admin: Boolean = false): Group {
        val g = groups[body.optInt("group_id")] ?: fail("not_found", "no group ${body.opt("group_id")}")
        if (me.uuid !in g.members) fail("not_member", "not a member of group ${g.id}")
        if (admin && g.admin != me.uuid) fail("forbidden", "only the group's admin may do this")
        return g
    }

    private fun handle(endpoint: String, b: JSONObject, out: MutableList<Pair<List<Sock>, String>>): JSONObject {
        val r = JSONObject()
        val now = System.currentTimeMillis()
        when (endpoint) {
            "settings" -> return JSONObject(settings.toString())
            "human_challenge" -> {
                val id = UUID.randomUUID().toString()
                val tiles = List(9) { Base64.getUrlEncoder().withoutPadding()
                    .encodeToString(ByteArray(12).also(random::nextBytes)) }
                challenges[id] = tiles
                return r.put("id", id).put("tiles", JSONArray(tiles))
            }
            "check_peer" -> (b.id("uuid") in users).let { return r.put("exists", it).put("stale", !it) }
            "get_norritix" -> {
                val me = user(b.id("caller_id"))
                val who = users[b.id("uuid")] ?: fail("not_found", "no user '${b.id("uuid")}'")
                return r.put("profile", profile(who, me))
            }
        }
        val me = user(b.id("uuid"))
        when (endpoint) {
            "activate_user" -> me.active = b.optBoolean("active", true)
            "get_friends" -> r.put("friends", JSONArray(me.friends.mapNotNull { users[it] }.map { profile(it, me) }))
            "add_friend" -> {
                val f = users[b.id("friend")] ?: fail("not_found", "no user '${b.id("friend")}'")
                if (f === me) fail("bad_request", "cannot befriend oneself")
                me.friends += f.uuid; f.friends += me.uuid
            }
            "cancel_friend" -> { me.friends -= b.id("friend"); users[b.id("friend")]?.friends?.remove(me.uuid) }
            "set_friend_name" -> {
                val f = users[b.id("friend")] ?: fail("not_found", "no user '${b.id("friend")}'")
                b.optString("name").trim().let { if (it.isEmpty()) me.names.remove(f.uuid) else me.names[f.uuid] = it }
            }
            "find_by_code" -> {
                val code = b.optString("code").trim()
                val f = users.values.firstOrNull { it.code.equals(code, ignoreCase = true) }
                    ?: fail("not_found", "no user with code '$code'")
                r.put("profile", profile(f, me))
            }
            "block_user" -> {
                val peer = users[b.id("peer")] ?: fail("not_found", "no user '${b.id("peer")}'")
                blocks[setOf(me.uuid, peer.uuid)] = b.optBoolean("permanent")
            }
            "souverains_online" -> {
                val ids = b.optJSONArray("ids")?.let { a -> (0 until a.length()).map { a.optString(it).trim().lowercase() } }
                    ?: fail("bad_request", "ids missing")
                val connected = sockets.values.map { it.uuid }.toSet()
                fun pick(p: (String) -> Boolean) = JSONArray(ids.filter(p).distinct())
                r.put("connected", pick { it in connected })
                    .put("online", pick { it in connected || (users[it]?.lastSeen ?: 0) > now - 120_000 })
                    .put("inactive", pick { users[it]?.active == false })
                    .put("blocked", pick { setOf(me.uuid, it) in blocks })
                    .put("closed", pick { it !in users })
                    .put("hidden_live", JSONArray())
            }
            "register_key" -> {
                val key = b.optString("pubkey").trim().ifEmpty { fail("bad_request", "pubkey missing") }
                if (me.pubkey != null && me.pubkey != key) fail("forbidden", "a different key is already pinned")
                me.pubkey = key
            }
            "turn_credentials" -> r.put("ice_servers", JSONArray(iceServers.map { JSONObject(it.toString()) }))
            "get_groups" -> r.put("groups", JSONArray(groups.values.filter { me.uuid in it.members }.map { groupJson(it, me, now) }))
            "group_members" -> r.put("members", JSONArray(group(b, me).members.keys.mapNotNull { users[it] }.map { profile(it, me) }))
            "create_group", "create_meeting" -> {
                val name = b.optString("name").trim().ifEmpty { fail("bad_request", "name missing") }
                val g = Group(nextGroupId++, name, me.uuid, me.uuid)
                if (endpoint == "create_meeting") {
                    g.meetingStart = b.longOrNull("meeting_start") ?: fail("bad_request", "meeting_start missing")
                    g.meetingEnd = b.longOrNull("meeting_end")
                    r.put("meeting_id", g.id)
                }
                g.members[me.uuid] = Member()
                groups[g.id] = g
                r.put("group_id", g.id)
            }
            "join_group" -> {
                val g = groups[b.optInt("group_id")]
                g?.members?.getOrPut(me.uuid) { Member() }
                r.put("joined", g != null)
            }
            "leave_group" -> removeMember(group(b, me), me.uuid)
            "delete_group" -> {
                val g = group(b, me, admin = true)
                groups.remove(g.id)
                push(out, g.members.keys - me.uuid, me, JSONObject().put("type", "GROUP_DELETED").put("groupId", g.id)
                    .put("groupName", g.name).put("text", me.accountName).putOpt("meetingStart", g.meetingStart))
            }
            "remove_group_member" -> {
                val g = group(b, me, admin = true)
                if (b.id("member") !in g.members) fail("not_member", "'${b.id("member")}' is not a member")
                removeMember(g, b.id("member"))
            }
            "update_group_about_us" -> group(b, me).aboutUs = b.optString("about_us")
            "update_meeting" -> {
                val g = group(b, me, admin = true)
                if (!b.isNull("name")) g.name = b.getString("name")
                b.longOrNull("meeting_start")?.let { g.meetingStart = it }
                b.longOrNull("meeting_end")?.let { g.meetingEnd = it }
                push(out, g.members.keys - me.uuid, me, JSONObject().put("type", "MEETING_UPDATED").put("groupId", g.id)
                    .put("groupName", g.name).put("meetingStart", g.meetingStart ?: JSONObject.NULL)
                    .putOpt("meetingEnd", g.meetingEnd).put("senderName", me.accountName))
            }
            "cancel_meeting" -> {
                val g = group(b, me, admin = true)
                g.active = false
                push(out, g.members.keys - me.uuid, me, JSONObject().put("type", "MEETING_CANCELLED").put("groupId", g.id)
                    .put("groupName", g.name).put("senderName", me.accountName))
            }
            "meeting_attendance" -> group(b, me).members.getValue(me.uuid).absent = b.optBoolean("absent")
            "meeting_presence" -> group(b, me).members.getValue(me.uuid).presentUntil =
                if (b.optBoolean("present")) now + 420_000 else 0
            "set_meeting_alerts" -> group(b, me).members.getValue(me.uuid).let { it.alert1 = b.opt("alert1"); it.alert2 = b.opt("alert2") }
            "upload_chat_video" -> {
                val video = b.optString("video").ifEmpty { fail("bad_request", "video missing") }
                val id = UUID.randomUUID().toString()
                videos[id] = video to b.optString("cover")
                r.put("video_id", id)
            }
            else -> fail("not_found", "no endpoint '$endpoint'")
        }
        return r
    }

    /** Drops a member; the admin role passes to the next member, an empty group is deleted. */
    private fun removeMember(g: Group, uuid: String) {
        g.members.remove(uuid)
        if (g.members.isEmpty()) groups.remove(g.id)
        else if (g.admin == uuid) g.admin = g.members.keys.first()
    }

    private fun profile(u: User, caller: User) = JSONObject().put("uuid", u.uuid)
        .put("name", caller.names[u.uuid] ?: u.accountName).put("account_name", u.accountName)
        .put("image_base64", JSONObject.NULL).put("about_me", "").put("code", u.code).putOpt("pubkey", u.pubkey)

    private fun groupJson(g: Group, me: User, now: Long) = JSONObject().put("id", g.id).put("name", g.name)
        .put("creator_id", g.creator).put("admin_uuid", g.admin).put("image_base64", JSONObject.NULL)
        .put("about_us", g.aboutUs ?: JSONObject.NULL)
        .put("meeting_id", if (g.meetingStart != null) g.id else JSONObject.NULL)
        .put("meeting_start", g.meetingStart ?: JSONObject.NULL).put("meeting_end", g.meetingEnd ?: JSONObject.NULL)
        .put("meeting_active", g.active).put("meeting_absent", g.members[me.uuid]?.absent == true)
        .put("meeting_present", g.members.values.count { it.presentUntil > now })

    /** Queues a server push (no senderDevice) to every socket of [to]; sent once the lock is released. */
    private fun push(out: MutableList<Pair<List<Sock>, String>>, to: Collection<String>, actor: User, frame: JSONObject) {
        frame.put("sender", actor.uuid).put("ts", System.currentTimeMillis() / 1000.0)
        out += sockets.values.filter { it.uuid in to } to frame.toString()
    }

    private fun deliver(out: List<Pair<List<Sock>, String>>) {
        for ((socks, text) in out) for (s in socks) synchronized(s) {
            try { s.ctx.send(text) } catch (e: Exception) { /* closing socket: its onClose cleans up */ }
        }
    }

    // ---- WebSocket relay ----

    private fun onOpen(ctx: WsContext) {
        val uuid = ctx.queryParam("uuid").orEmpty().trim().lowercase()
        val out = ArrayList<Pair<List<Sock>, String>>()
        synchronized(lock) {
            val u = users[uuid]
            if (u == null) { ctx.closeSession(1008, "unknown_user"); return }
            val first = sockets.values.none { it.uuid == uuid }
            sockets[ctx.sessionId()] = Sock(uuid, ctx.queryParam("device").orEmpty(), ctx)
            if (first) presence(out, u, true)
        }
        deliver(out)
    }

    private fun onGone(sessionId: String) {
        val out = ArrayList<Pair<List<Sock>, String>>()
        synchronized(lock) {
            val s = sockets.remove(sessionId) ?: return
            val u = users[s.uuid] ?: return
            u.lastSeen = System.currentTimeMillis()
            if (sockets.values.none { it.uuid == s.uuid }) presence(out, u, false)
        }
        deliver(out)
    }

    private fun presence(out: MutableList<Pair<List<Sock>, String>>, u: User, online: Boolean) =
        push(out, u.friends, u, JSONObject().put("type", "PRESENCE_CHANGED").put("uuid", u.uuid)
            .put("online", online).put("hiddenLive", false))

    /** Stamps and relays one client frame by the rules of PROTOCOL.md §4; unknown destinations are dropped. */
    private fun onFrame(sessionId: String, text: String) {
        val frame = try { JSONObject(text) } catch (e: Exception) { return }
        val targets = synchronized(lock) {
            val from = sockets[sessionId] ?: return
            val to = frame.optString("to").trim().lowercase()
            frame.put("to", to).put("sender", from.uuid).put("senderDevice", from.device)
                .put("ts", System.currentTimeMillis() / 1000.0)
            val target = frame.optString("targetDevice").ifEmpty { null }
            val others = sockets.values.filter { it !== from && !(it.uuid == from.uuid && it.device == from.device) }
            when {
                to.startsWith("group-") -> groups[to.removePrefix("group-").toIntOrNull()]
                    ?.takeIf { from.uuid in it.members }?.let { g -> others.filter { it.uuid in g.members } }
                to in users -> others.filter { it.uuid == to && (target == null || it.device == target) }
                else -> null
            }.orEmpty()
        }
        val out = frame.toString()
        for (s in targets) synchronized(s) { try { s.ctx.send(out) } catch (e: Exception) { } }
    }
}
