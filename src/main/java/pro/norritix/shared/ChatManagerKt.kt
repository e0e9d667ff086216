package pro.norritix.shared

import org.json.JSONArray
import org.json.JSONObject

// Size caps for chat text and quoted snapshots sent over the wire.
const val CHAT_WIRE_TEXT_LIMIT = 100_000
const val CHAT_WIRE_QUOTE_LIMIT = 1_000
// Larger quote cap used when forwarding, which carries the full original text.
const val CHAT_WIRE_FORWARD_QUOTE_LIMIT = 50_000

fun chatWireCapped(t: String) =
    if (t.length <= CHAT_WIRE_TEXT_LIMIT) t else t.take(CHAT_WIRE_TEXT_LIMIT)

/**
 * Check order decides the label: text wins over any attachment. Returns an empty string when
 * nothing matches.
 */
fun ChatMessage.summaryText(forward: Boolean = false): String = when {
    text.isNotEmpty() -> text.take(if (forward) CHAT_WIRE_FORWARD_QUOTE_LIMIT else CHAT_WIRE_QUOTE_LIMIT)
    imageData != null -> L("\uD83D\uDCF7 Photo")
    audioData != null -> L("\uD83C\uDFA4 Voice message")
    latitude != null -> L("\uD83D\uDCCD Location")
    contactCard != null -> L("\uD83D\uDC64 Contact")
    videoId != null -> L("\uD83C\uDFAC Video")
    // The document name is shown as is and is not passed through L.
    documentName != null -> "\uD83D\uDCC4 $documentName"
    pollId != null -> L("\uD83D\uDCCA Poll")
    else -> ""
}

fun memberReactionsJson(list: List<MemberReaction>): JSONArray {
    val arr = JSONArray()
    // The short keys u, n, c, e must match those read in memberReactionsFrom.
    for (r in list) arr.put(JSONObject().put("u", r.uuid).put("n", r.name).put("c", r.code).put("e", r.emoji))
    return arr
}

/**
 * A null array gives an empty list. Non-object entries and entries with an empty uuid or emoji are
 * dropped.
 */
fun memberReactionsFrom(arr: JSONArray?): List<MemberReaction> =
    if (arr == null) emptyList() else (0 until arr.length()).mapNotNull {
        val o = arr.optJSONObject(it) ?: return@mapNotNull null
        MemberReaction(o.optString("u"), o.optString("n"), o.optString("c"), o.optString("e"))
            .takeIf { r -> r.uuid.isNotEmpty() && r.emoji.isNotEmpty() }
    }
