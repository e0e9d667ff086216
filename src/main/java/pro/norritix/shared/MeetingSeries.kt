package pro.norritix.shared

import org.json.JSONObject

/**
 * Catalogue des **séries** de RDV récurrents, persisté dans les préférences locales.
 * Clé = `ChatManager.groupKey(groupId, systemId)`.
 */
internal object MeetingSeries {
    private val prefs by lazy { Prefs("meetingSeries") }

    fun set(info: MeetingSeriesInfo, groupId: Int, systemId: String?) =
        prefs.put(ChatManager.groupKey(groupId, systemId), info.toJson().toString())

    fun get(groupId: Int, systemId: String?): MeetingSeriesInfo? {
        // An absent or empty entry returns null, and unparsable JSON becomes null through fromJson
        // instead of throwing.
        val raw = prefs.getString(ChatManager.groupKey(groupId, systemId)).ifEmpty { return null }
        return MeetingSeriesInfo.fromJson(runCatching { JSONObject(raw) }.getOrNull())
    }
}
