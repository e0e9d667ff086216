/*
 * Keeps, for each group and system, the list of invitees still outstanding, plus a separate store
 * of their names. add, remove and pending read the stored array, change it and write it back, all
 * under the object's lock, so two calls cannot lose each other's change. Lists are keyed by
 * ChatManager.groupKey, so the same group id on two systems has two separate lists.
 */
package pro.norritix.shared

import org.json.JSONArray

/**
 * Invitees of a group / meeting occurrence who have not joined yet, per (group id, system id),
 * with the names that came with them. Persisted in the local preferences.
 * Key = `ChatManager.groupKey(groupId, systemId)`, value = JSON array of uuids.
 */
object PendingInvites {

    data class Entry(val uuid: String)

    private val prefs by lazy { Prefs("pendingInvites") }
    /** uuid → display name that came with the invite. */
    private val names by lazy { Prefs("pendingInviteNames") }

    @Synchronized
    fun add(groupId: Int, systemId: String?, uuid: String, name: String? = null) {
        // The name is stored even when the uuid is already pending, so a later invite updates it;
        // an empty or null name leaves the old one in place.
        if (!name.isNullOrEmpty()) names.put(uuid, name)
        val uuids = read(groupId, systemId)
        // Adding a uuid that is already present writes nothing, so a list never holds duplicates.
        if (uuid !in uuids) write(groupId, systemId, uuids + uuid)
    }

    @Synchronized
    fun remove(groupId: Int, systemId: String?, uuid: String) {
        val uuids = read(groupId, systemId)
        // Removing the last uuid leaves an empty list, which write turns into removing the key.
        if (uuid in uuids) write(groupId, systemId, uuids - uuid)
    }

    @Synchronized
    fun pending(groupId: Int, systemId: String?): List<Entry> = read(groupId, systemId).map { Entry(it) }

    /** The name remembered for [uuid], "" when unknown. */
    fun nameOf(uuid: String): String = names.getString(uuid)

    private fun read(groupId: Int, systemId: String?): List<String> {
        // A missing key, unparsable text or empty entries all read as nothing pending.
        val raw = prefs.getString(ChatManager.groupKey(groupId, systemId)).ifEmpty { return emptyList() }
        val arr = runCatching { JSONArray(raw) }.getOrNull() ?: return emptyList()
        return (0 until arr.length()).map { arr.optString(it) }.filter { it.isNotEmpty() }
    }

    private fun write(groupId: Int, systemId: String?, uuids: List<String>) {
        val key = ChatManager.groupKey(groupId, systemId)
        // Removing the key rather than storing "[]" keeps groups with no pending invitees out of
        // the file.
        if (uuids.isEmpty()) prefs.remove(key) else prefs.put(key, JSONArray(uuids).toString())
    }
}
