/*
 * Shared fixture: one lazily started server seeded with three users, helpers that call its HTTP
 * API as any user, a polling wait, and a Peer that plays another user's device over its WebSocket.
 * The first use of server starts it on a free port and sets the norritix.dataDir and
 * norritix.server system properties, and startEngine touches server before it saves my profile and
 * starts the engine. Tests then act through the app's managers and check results either with api
 * calls made as another user or through a Peer's frame queue, waiting with eventually or
 * Peer.await.
 */
package pro.norritix.shared

import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.net.http.WebSocket
import java.nio.file.Files
import java.util.concurrent.CompletionStage
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import standin.StandInServer

/**
 * Shared test fixture: one stand-in server and one data dir per test JVM (each test class runs in its own JVM,
 * so the project's singletons start fresh), the local user "me" and remote users played through the stand-in.
 */
object TestSupport {
    const val ME = "aaaaaaaa-0000-0000-0000-000000000001"
    const val BOB = "bbbbbbbb-0000-0000-0000-000000000002"
    const val CAROL = "cccccccc-0000-0000-0000-000000000003"

    /**
     * by lazy starts the server once per JVM, on first use. start(0) binds any free port, and
     * baseUrl is read after start, so the property holds the real port.
     */
    val server: StandInServer by lazy {
        StandInServer().apply {
            addUser(ME, "Me", "ME0001"); addUser(BOB, "Bob", "BOB002"); addUser(CAROL, "Carol", "CAR003")
        }.start(0).also {
            // A fresh temporary directory, so no files are left over from another run.
            System.setProperty("norritix.dataDir", Files.createTempDirectory("norritix-test").toString())
            System.setProperty("norritix.server", it.baseUrl)
        }
    }

    private val http = HttpClient.newHttpClient()

    /** One call of the stand-in's API (or another system's at [base]), as another user would make it. */
    fun api(endpoint: String, body: JSONObject, base: String = server.baseUrl): JSONObject {
        val req = HttpRequest.newBuilder(URI.create("$base/$endpoint"))
            .POST(HttpRequest.BodyPublishers.ofString(body.toString())).build()
        return JSONObject(http.send(req, HttpResponse.BodyHandlers.ofString()).body())
    }

    /** Saves my profile, points the server setting at the stand-in and starts the engine with its socket open. */
    fun startEngine() {
        // Reading server forces the lazy start and sets the system properties before anything
        // below runs.
        server
        Identity.save(ME, "Me", "ME0001")
        Identity.saveServerBase(server.baseUrl)
        Engine.start()
        // Waits up to ten seconds until the server reports a socket of mine as open.
        eventually { isConnected(ME) }
    }

    /**
     * Asks about this one uuid only, so the result is true exactly when connected holds one entry.
     * A missing array gives null, which is not 1, so false.
     */
    fun isConnected(uuid: String): Boolean =
        api("souverains_online", JSONObject().put("uuid", uuid).put("ids", JSONArray().put(uuid)))
            .optJSONArray("connected")?.length() == 1

    /** The groups [uuid] is a member of on the stand-in. */
    fun serverGroups(uuid: String): List<JSONObject> =
        api("get_groups", JSONObject().put("uuid", uuid)).getJSONArray("groups").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }

    /**
     * null when the server doesn't list uuid as a member of gid.
     */
    fun serverGroup(uuid: String, gid: Int): JSONObject? = serverGroups(uuid).firstOrNull { it.getInt("id") == gid }

    fun befriend(a: String, b: String) {
        // The reply is ignored, so a refused request goes unnoticed here.
        api("add_friend", JSONObject().put("uuid", a).put("friend", b))
    }

    /** Polls [cond] until it holds or [ms] pass; fails with [what] otherwise. */
    fun eventually(ms: Long = 10_000, what: String = "condition", cond: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            if (runCatching(cond).getOrDefault(false)) return
            Thread.sleep(50)
        }
        throw AssertionError("timed out waiting for $what")
    }
}

/** Everything [flow] emits from now on. */
fun <T> collected(flow: Flow<T>): MutableList<T> = CopyOnWriteArrayList<T>().also { got ->
    CoroutineScope(Dispatchers.Unconfined).launch(start = CoroutineStart.UNDISPATCHED) { flow.collect { got += it } }
}

/** The host app calls the managers on its UI thread. */
fun <T> onMain(block: () -> T): T = runBlocking(Dispatchers.Main) { block() }

/** Another user's device on the stand-in's relay socket. */
class Peer(val uuid: String, val device: String = "dev-$uuid") : WebSocket.Listener {
    /**
     * Complete frames in arrival order. await consumes them, while a test may also scan the queue
     * without consuming it.
     */
    val frames = LinkedBlockingQueue<JSONObject>()
    /**
     * Holds the fragments of a text message until its last fragment arrives.
     */
    private val parts = StringBuilder()
    /**
     * Turns http into ws in the base URL, connects as uuid and device, and blocks up to ten
     * seconds for the handshake.
     */
    val ws: WebSocket = HttpClient.newHttpClient().newWebSocketBuilder()
        .buildAsync(URI.create(TestSupport.server.baseUrl.replace("http", "ws") + "/ws?uuid=$uuid&device=$device"), this)
        .get(10, TimeUnit.SECONDS)

    override fun onText(webSocket: WebSocket, data: CharSequence, last: Boolean): CompletionStage<*>? {
        parts.append(data)
        // The joined text must be one JSON object, or the constructor throws.
        if (last) { frames.add(JSONObject(parts.toString())); parts.setLength(0) }
        // Asks for the next message; without this request the socket delivers nothing more.
        webSocket.request(1)
        // null tells the WebSocket the data may be reclaimed at once, since it has already been
        // copied.
        return null
    }

    fun send(type: String, to: String, payload: JSONObject = JSONObject()) {
        // put changes the caller's payload. Sends are serialized because the WebSocket rejects a
        // new send while one is still pending.
        synchronized(this) { ws.sendText(payload.put("type", type).put("to", to).toString(), true).get(10, TimeUnit.SECONDS) }
    }

    /** The next frame of [type] (others are skipped), or a failure after [ms]. */
    fun await(type: String, ms: Long = 10_000): JSONObject {
        // Frames of other types are taken off the queue and lost. The deadline covers the whole
        // search: with ms 10 000 and a skipped frame after 4 s, the next poll waits at most 6 s.
        val end = System.currentTimeMillis() + ms
        while (true) {
            val left = end - System.currentTimeMillis()
            val f = if (left > 0) frames.poll(left, TimeUnit.MILLISECONDS) else null
            f ?: throw AssertionError("no $type frame for $uuid")
            if (f.optString("type") == type) return f
        }
    }

    /** The next frame of [type] that meets [cond]. */
    fun awaitWhere(type: String, cond: (JSONObject) -> Boolean): JSONObject {
        // Each await restarts its own ten-second limit. Frames that fail cond are consumed.
        while (true) await(type).let { if (cond(it)) return it }
    }

    /**
     * A failed close is ignored, and so is one that takes longer than five seconds.
     */
    fun close() { runCatching { ws.sendClose(WebSocket.NORMAL_CLOSURE, "").get(5, TimeUnit.SECONDS) } }
}
