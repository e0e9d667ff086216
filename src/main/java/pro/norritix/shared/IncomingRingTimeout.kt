package pro.norritix.shared

import kotlinx.coroutines.delay

/** Expire au bout de 45 s une cloche entrante restée sans réponse : si c'est toujours la même
 *  (même groupe, même début), on la note manquée, on coupe la sonnerie et on l'efface. */
internal suspend fun incomingRingTimeout(groupId: Int, startedAt: Long?) {
    delay(45_000)
    val expired = GroupCallManager.incoming.value
    // Also matching startedAt keeps this old timer from clearing a newer call from the same group.
    if (expired?.groupId == groupId && GroupCallManager.incoming.value?.startedAt == startedAt) {
        GroupCallManager.recordMissed(GroupCallManager.incoming.value)
        GroupCallManager.stopRing()
        GroupCallManager.incoming.value = null
    }
}
