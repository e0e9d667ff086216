package pro.norritix.shared

import org.json.JSONArray
import org.json.JSONObject

/** Série de RDV récurrents : fréquence, occurrences totales, ids de RDV de la série. */
data class MeetingSeriesInfo(val repeat: String, val count: Int, val groupIds: List<Int>) {
    fun toJson(): JSONObject = JSONObject()
        .put("repeat", repeat).put("count", count).put("groupIds", JSONArray(groupIds))

    /** Libellé de série lu par l'UI. */
    val label: String get() = label(repeat, count)

    companion object {
        /** « Hebdomadaire (n fois) », etc. — fréquence en clé interne, terme traduit ici. */
        fun label(repeat: String, count: Int) = when (repeat) {
            "weekly"  -> L("Weekly ({0} times)", count)
            "daily"   -> L("Daily ({0} times)", count)
            "monthly" -> L("Monthly ({0} times)", count)
            else      -> L("({0} times)", count)
        }

        fun fromJson(o: JSONObject?): MeetingSeriesInfo? {
            if (o == null) return null
            val arr = o.optJSONArray("groupIds") ?: return null
            // Ids that are zero, negative or not numbers are dropped, since optInt reads
            // non-numbers as 0. For example, [3, 0, "x", 7] gives [3, 7].
            val ids = (0 until arr.length()).map { arr.optInt(it) }.filter { it > 0 }
            val repeat = o.optString("repeat")
            val count = o.optInt("count", 0)
            // A series needs at least one id, a non-empty frequency and a positive count;
            // otherwise the entry is treated as absent.
            if (ids.isEmpty() || repeat.isEmpty() || count <= 0) return null
            return MeetingSeriesInfo(repeat, count, ids)
        }

        /** Lit la série d'un signal, ou null si absente/incomplète. */
        fun fromSignal(json: JSONObject): MeetingSeriesInfo? {
            // Same rules as fromJson, applied to the signal's own key names.
            val arr = json.optJSONArray("meetingSeries") ?: return null
            val ids = (0 until arr.length()).map { arr.optInt(it) }.filter { it > 0 }
            val repeat = json.optString("meetingRepeat")
            val count = json.optInt("meetingRepeatCount", 0)
            if (ids.isEmpty() || repeat.isEmpty() || count <= 0) return null
            return MeetingSeriesInfo(repeat, count, ids)
        }
    }
}
