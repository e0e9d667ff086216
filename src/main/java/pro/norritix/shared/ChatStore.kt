/*
 * Keeps each conversation's message list as a JSON array in its own file and reads it back. save
 * turns every ChatMessage into a JSONObject through toJson and replaces the file's whole content.
 * load parses the array and rebuilds the messages through fromJson, skipping entries that are not
 * objects. Both go through file(), which maps a key to a file name, and both swallow errors: save
 * logs them and load returns an empty list. The field names written by toJson and read by fromJson
 * must stay identical, or a saved value silently comes back as its default.
 */
package pro.norritix.shared

import java.io.File
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

/**
 * Transcripts on disk: one JSON file per conversation key (a peer's uuid or a group key) under
 * `chats/` in the data dir, rewritten whole on every save.
 */
object ChatStore {
    /**
     * A getter, not a stored value, so the folder is worked out from DesktopPlatform.dataDir on
     * each use; save creates it when missing, load never does.
     */
    private val dir: File get() = File(DesktopPlatform.dataDir, "chats")

    /**
     * URL-encoding turns separators and other reserved characters into percent escapes, so a key
     * like "a/b" maps to "a%2Fb.json" rather than to a subfolder, and distinct keys give distinct
     * names.
     */
    private fun file(key: String) = File(dir, URLEncoder.encode(key, Charsets.UTF_8) + ".json")

    /** Best effort: on failure the transcript stays in memory and the error is logged. */
    fun save(key: String, messages: List<ChatMessage>) {
        // Any exception, from creating the folder, building the JSON or writing, is caught here
        // and only logged.
        runCatching {
            dir.mkdirs()
            val arr = JSONArray()
            messages.forEach { arr.put(toJson(it)) }
            // writeText replaces the previous content, so the file always holds exactly the list
            // passed in; an empty list is written as "[]".
            file(key).writeText(arr.toString())
        }.onFailure { Log.w("ChatStore", "save $key failed: ${it.message}") }
    }

    /** The saved transcript of [key]; empty when there is none or it can't be read. */
    fun load(key: String): List<ChatMessage> = runCatching {
        // The return below leaves load itself with an empty list when no file exists yet.
        val f = file(key)
        if (!f.exists()) return emptyList()
        // A file that is not a JSON array throws here, and the getOrDefault below turns that into
        // an empty list.
        val arr = JSONArray(f.readText())
        (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.let(::fromJson) }
    }.getOrDefault(emptyList())

    /**
     * Nullable fields that are null drop out of the object, so a plain text message is stored with
     * only the keys that carry something.
     */
    private fun toJson(m: ChatMessage): JSONObject = JSONObject()
        .put("id", m.id).put("text", m.text).put("mine", m.mine).put("timestamp", m.timestamp)
        .put("system", m.system).put("imageData", m.imageData).put("audioData", m.audioData)
        .put("audioDuration", m.audioDuration).put("latitude", m.latitude).put("longitude", m.longitude)
        .put("contactCard", m.contactCard).put("contactName", m.contactName)
        .put("senderName", m.senderName).put("senderCode", m.senderCode)
        .put("quotedAuthorName", m.quotedAuthorName).put("quotedText", m.quotedText)
        .put("quotedForward", m.quotedForward).put("quotedImageData", m.quotedImageData)
        .put("quotedLatitude", m.quotedLatitude).put("quotedLongitude", m.quotedLongitude)
        .put("quotedContactCard", m.quotedContactCard).put("quotedContactName", m.quotedContactName)
        .put("quotedDocumentId", m.quotedDocumentId).put("quotedDocumentName", m.quotedDocumentName)
        .put("quotedVideoId", m.quotedVideoId).put("liveUntil", m.liveUntil)
        .put("documentId", m.documentId).put("documentName", m.documentName).put("documentSize", m.documentSize)
        .put("videoId", m.videoId).put("pollId", m.pollId).put("reaction", m.reaction)
        .put("edited", m.edited).put("stopped", m.stopped)
        .put("groupReactions", memberReactionsJson(m.groupReactions))

    // Absent keys (put with null removes them) read back as null.
    private fun JSONObject.str(k: String) = if (isNull(k)) null else optString(k)
    /**
     * An absent key gives null, but a present value that is not a number comes back from optDouble
     * as NaN rather than null.
     */
    private fun JSONObject.dbl(k: String) = if (isNull(k)) null else optDouble(k)
    /**
     * Likewise, a present non-numeric value gives 0 from optInt, not null.
     */
    private fun JSONObject.int(k: String) = if (isNull(k)) null else optInt(k)

    /**
     * Required text fields fall back to "" and flags to false when their key is missing, so an
     * entry saved with fewer fields still loads; only the nullable fields use the helpers above.
     */
    private fun fromJson(o: JSONObject) = ChatMessage(
        id = o.optString("id"), text = o.optString("text"), mine = o.optBoolean("mine"),
        timestamp = o.optLong("timestamp"), system = o.optBoolean("system"),
        imageData = o.str("imageData"), audioData = o.str("audioData"), audioDuration = o.dbl("audioDuration"),
        latitude = o.dbl("latitude"), longitude = o.dbl("longitude"),
        contactCard = o.str("contactCard"), contactName = o.str("contactName"),
        senderName = o.str("senderName"), senderCode = o.str("senderCode"),
        quotedAuthorName = o.str("quotedAuthorName"), quotedText = o.str("quotedText"),
        quotedForward = o.optBoolean("quotedForward"), quotedImageData = o.str("quotedImageData"),
        quotedLatitude = o.dbl("quotedLatitude"), quotedLongitude = o.dbl("quotedLongitude"),
        quotedContactCard = o.str("quotedContactCard"), quotedContactName = o.str("quotedContactName"),
        quotedDocumentId = o.str("quotedDocumentId"), quotedDocumentName = o.str("quotedDocumentName"),
        quotedVideoId = o.str("quotedVideoId"), liveUntil = o.dbl("liveUntil"),
        documentId = o.str("documentId"), documentName = o.str("documentName"), documentSize = o.int("documentSize"),
        videoId = o.str("videoId"), pollId = o.int("pollId"), reaction = o.str("reaction"),
        edited = o.optBoolean("edited"), stopped = o.optBoolean("stopped"),
        groupReactions = memberReactionsFrom(o.optJSONArray("groupReactions")),
    )
}
