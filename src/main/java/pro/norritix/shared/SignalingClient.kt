package pro.norritix.shared

import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.WebSocket
import java.time.Duration
import java.util.concurrent.CompletionStage
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.future.await
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Signaling relay client: one WebSocket per active system at `<base as ws>/ws?uuid=…&device=…`,
 * reconnected with back-off while started. Each frame is one flat JSON object
 * `{"type", "to", …payload}`; every received frame goes to the [setOnSignal] handler, stamped
 * with `viaSystem` when it came on a non-default system's socket.
 */
object SignalingClient {

    private const val TAG = "NorritixSignal"
    private const val MAX_BACKOFF_MS = 30_000L

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val http: HttpClient = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build()

    /** LOCATIONS_CHANGED / OCCUPANCY relay pushes. */
    val heatMapPush = MutableSharedFlow<JSONObject>(extraBufferCapacity = 64)

    @Volatile
    private var onSignal: ((JSONObject) -> Unit)? = null

    fun setOnSignal(handler: (JSONObject) -> Unit) {
        onSignal = handler
    }

    /** One system's socket. */
    private class Link(val system: NorritixSystem) : WebSocket.Listener {
        @Volatile var socket: WebSocket? = null
        val closed = CompletableDeferred<Unit>()
        private val parts = StringBuilder()
        val sendLock = Any()

        override fun onOpen(webSocket: WebSocket) {
            socket = webSocket
            webSocket.request(1)
        }

        override fun onText(webSocket: WebSocket, data: CharSequence, last: Boolean): CompletionStage<*>? {
            parts.append(data)
            if (last) {
                val text = parts.toString()
                parts.setLength(0)
                deliver(system, text)
            }
            webSocket.request(1)
            return null
        }

        override fun onClose(webSocket: WebSocket, statusCode: Int, reason: String): CompletionStage<*>? {
            Log.i(TAG, "socket of ${system.id} closed ($statusCode $reason)")
            socket = null
            closed.complete(Unit)
            return null
        }

        override fun onError(webSocket: WebSocket, error: Throwable) {
            Log.w(TAG, "socket of ${system.id} failed: ${error.message}")
            socket = null
            closed.complete(Unit)
        }
    }

    /** Current link per system id. */
    private val links = ConcurrentHashMap<String, Link>()

    @Volatile
    private var job: Job? = null

    /** Open a socket on each active system and keep it open until [disconnect]. */
    @Synchronized
    fun connect() {
        if (job?.isActive == true) return
        val systems = listOfNotNull(NorritixSystems.defaultSystem().takeIf { NorritixSystems.defaultActive() }) +
            NorritixSystems.activeRegisteredOthers()
        job = scope.launch { systems.forEach { sys -> launch { keepOpen(sys) } } }
    }

    /** Close every socket and stop reconnecting. */
    @Synchronized
    fun disconnect() {
        job?.cancel()
        job = null
        links.values.forEach { link -> link.socket?.let { runCatching { it.sendClose(WebSocket.NORMAL_CLOSURE, "bye") } } }
        links.clear()
    }

    private fun wsUrl(system: NorritixSystem): URI {
        val base = system.url.trimEnd('/')
        val ws = when {
            base.startsWith("https://") -> "wss://" + base.removePrefix("https://")
            base.startsWith("http://") -> "ws://" + base.removePrefix("http://")
            else -> base
        }
        fun enc(s: String) = URLEncoder.encode(s, Charsets.UTF_8)
        return URI.create("$ws/ws?uuid=${enc(system.norritixId)}&device=${enc(Identity.deviceId())}")
    }

    /** Connect, wait for the close, reconnect after a back-off (1 s doubling to 30 s) while started. */
    private suspend fun CoroutineScope.keepOpen(system: NorritixSystem) {
        var backoff = 1_000L
        while (isActive) {
            val link = Link(system)
            try {
                val ws = http.newWebSocketBuilder().buildAsync(wsUrl(system), link).await()
                if (!link.closed.isCompleted) link.socket = ws
                links[system.id] = link
                backoff = 1_000L
                Log.i(TAG, "socket of ${system.id} open")
                if (system.isDefault) DeviceSync.onDefaultSocketOpen()
                link.closed.await()
            } catch (e: Exception) {
                if (e is kotlinx.coroutines.CancellationException) {
                    link.socket?.abort()
                    throw e
                }
                Log.w(TAG, "connect to ${system.id} failed: ${e.message}")
            } finally {
                links.remove(system.id, link)
            }
            delay(backoff)
            backoff = (backoff * 2).coerceAtMost(MAX_BACKOFF_MS)
        }
    }

    private fun deliver(system: NorritixSystem, text: String) {
        val json = runCatching { JSONObject(text) }.getOrElse {
            Log.w(TAG, "unreadable frame dropped: ${it.message}")
            return
        }
        if (!system.isDefault) json.put("viaSystem", system.id)
        onSignal?.invoke(json)
    }

    /**
     * Send a frame to a Norritix id or a group key, on that destination's system: the group key's
     * system, else the system the peer is known on, else the default one.
     */
    fun send(type: String, to: String, payload: JSONObject = JSONObject()): Boolean {
        val systemId = if (ChatManager.groupIdFrom(to) != null) ChatManager.groupSystemIdFrom(to)
        else ChatManager.knownSystem(to)?.id
        return sendOn(systemId, type, to, payload)
    }

    /** Send a frame on [systemId]'s socket (null = default); true when the open socket took it. */
    fun sendOn(systemId: String?, type: String, to: String, payload: JSONObject = JSONObject()): Boolean {
        val sys = NorritixSystems.byId(systemId)?.takeIf { !it.isDefault }?.id ?: NorritixSystems.DEFAULT_ID
        val link = links[sys] ?: return false
        // A group key of another system goes as `group-<gid>` on that system's socket.
        val wireTo = ChatManager.groupIdFrom(to)?.let { "group-$it" } ?: to
        val frame = JSONObject().put("type", type).put("to", wireTo)
        payload.keys().forEach { k -> if (k != "type" && k != "to") frame.put(k, payload.get(k)) }
        return synchronized(link.sendLock) {
            val ws = link.socket ?: return false
            runCatching { ws.sendText(frame.toString(), true).get(10, TimeUnit.SECONDS) }
                .onFailure { Log.w(TAG, "$type to $wireTo not sent: ${it.message}") }
                .isSuccess
        }
    }
}
