package pro.norritix.shared

private suspend fun suppressNearbyVisibility() {
    // Passes false for this user's own id.
    SouverainsApi.activateUser(Identity.norritixId(), false)
}
