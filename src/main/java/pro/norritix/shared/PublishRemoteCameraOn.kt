/*
 * Stores the given flag in CallManager.remoteCameraOn, replacing any earlier value.
 */
package pro.norritix.shared

fun publishRemoteCameraOn(on: Boolean) {
    CallManager.remoteCameraOn.value = on
}
