/*
 * Flags the active call as connected; with no active call it stays null.
 */
package pro.norritix.shared

fun markActiveConnected() {
    CallManager.active.value = CallManager.active.value?.copy(connected = true)
}
