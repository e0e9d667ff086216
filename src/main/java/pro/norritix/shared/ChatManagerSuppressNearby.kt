/*
 * Calls activateUser with false for the local identity, turning its activation off.
 */
package pro.norritix.shared

internal suspend fun ChatManager.suppressNearbyVisibility() {
    SouverainsApi.activateUser(Identity.norritixId(), false)
}
