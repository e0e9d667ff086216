package pro.norritix.shared

import java.io.File
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Persisted Norritix profile and per-identity settings: NorritixID, display name,
 * Norritix code, optional profile picture, optional short description.
 */
object Identity {
    /**
     * Lazy, so the "identity" Prefs is only opened on first access.
     */
    private val prefs by lazy { Prefs("identity") }

    fun norritixId(): String = prefs.getString("peerId")
    fun name(): String = prefs.getString("name")
    fun norritixCode(): String = prefs.getString("peerCode")

    /**
     * A profile exists only while the stored id is non-empty. After switchIdentity("") this
     * returns false.
     */
    fun hasProfile(): Boolean = norritixId().isNotEmpty()

    // ---- Personal "About me" ----
    /** Personal free-text "about me". */
    fun aboutMe(): String = prefs.getString("aboutMe")
    fun saveAboutMe(about: String) = prefs.put("aboutMe", about)

    fun saveName(name: String) = prefs.put("name", name)

    // ---- Norritix "code" ----
    fun saveNorritixCode(code: String) = prefs.put("peerCode", code)

    // ---- Profile picture (base64 file under the data dir) ----
    private val avatarFile: File get() = File(DesktopPlatform.dataDir, "profile").apply { mkdirs() }.resolve("avatar.b64")

    /** Base64 of the profile picture, or null when absent, empty or unreadable. Kept as a
     *  file rather than in the string prefs. */
    fun imageBase64(): String? =
        runCatching { avatarFile.takeIf(File::exists)?.readText()?.takeUnless { it.isEmpty() } }.getOrNull()

    /**
     * A null or empty value deletes the file instead of writing an empty one. Any I/O failure is
     * swallowed, so a failed save leaves no trace.
     */
    fun saveImageBase64(b64: String?) {
        runCatching { if (b64.isNullOrEmpty()) avatarFile.delete() else avatarFile.writeText(b64) }
    }

    // Whether this profile has been fetched from the backend.
    fun profileFetched(): Boolean = prefs.getBoolean("profileFetched", false)
    fun saveProfileFetched(v: Boolean) = prefs.put("profileFetched", v)

    // ---- Settings (persisted so they survive a restart) ----
    // Heat-map simulation toggle. Default OFF.
    fun heatMapSimulation(): Boolean = prefs.getBoolean("heatMapSimulation", false)
    fun saveHeatMapSimulation(v: Boolean) = prefs.put("heatMapSimulation", v)
    // The map's remembered camera.
    fun heatMapCamera(): String = prefs.getString("heatMapCamera")
    fun saveHeatMapCamera(v: String) = prefs.put("heatMapCamera", v)
    // "Hide live presence". Default OFF (visible).
    fun hideLive(): Boolean = prefs.getBoolean("hideLive", false)
    fun saveHideLive(v: Boolean) = prefs.put("hideLive", v)
    // Privacy: open to friends. Default ON.
    fun openToFriends(): Boolean = prefs.getBoolean("openToFriends", true)
    fun saveOpenToFriends(v: Boolean) = prefs.put("openToFriends", v)
    // Friend wording in the UI. OFF by default.
    fun friendWording(): Boolean = prefs.getBoolean("useFriendWording", false)
    fun saveFriendWording(v: Boolean) = prefs.put("useFriendWording", v)
    /** Switch the active identity: sets the new NorritixID and clears the identity-shaped
     *  prefs (name, code, aboutMe, avatar, profileFetched), then updates [hasProfileFlow]. */
    fun switchIdentity(norritixId: String) {
        // Only identity-shaped keys are reset here. Settings, deviceId and serverBase carry over
        // to the new identity.
        prefs.put("peerId", norritixId)
        prefs.put("name", "")
        prefs.put("peerCode", "")
        prefs.put("aboutMe", "")
        saveImageBase64(null)
        prefs.put("profileFetched", false)
        // Follows the new id, so switching to an empty id reports no profile.
        hasProfileFlow.value = norritixId.isNotEmpty()
    }

    // "Identity-card view". Default OFF.
    fun singleCardView(): Boolean = prefs.getBoolean("singleCardView", false)
    fun saveSingleCardView(v: Boolean) = prefs.put("singleCardView", v)

    // "Friends-list view". Default ON.
    fun friendsListView(): Boolean = prefs.getBoolean("friendsListView", true)
    fun saveFriendsListView(v: Boolean) = prefs.put("friendsListView", v)

    // Audio-before-video ordering. Default OFF.
    fun audioBeforeVideo(): Boolean = prefs.getBoolean("audioBeforeVideo", false)
    fun saveAudioBeforeVideo(v: Boolean) = prefs.put("audioBeforeVideo", v)

    // What tapping a friend's name does, stored as an int. Default 0.
    fun friendNameTapAction(): Int = prefs.getInt("friendNameTapAction", 0)
    /**
     * Stored as a raw int with no range check.
     */
    fun saveFriendNameTapAction(v: Int) = prefs.put("friendNameTapAction", v)

    // This device's unique id: generated once on first use and persisted.
    fun deviceId(): String = prefs.getString("deviceId").ifEmpty { UUID.randomUUID().toString().also { prefs.put("deviceId", it) } }

    // Whether this device's NorritixIDs are active. Default ON.
    fun souverainsActive(): Boolean = prefs.getBoolean("peersActive", true)

    // The camera last used for calls.
    fun cameraName(): String = prefs.getString("cameraName")
    fun saveCameraName(v: String) = prefs.put("cameraName", v)

    // Persisted server base.
    fun serverBase(): String = prefs.getString("serverBase")
    fun saveServerBase(base: String) = prefs.put("serverBase", base)

    // Whether this install is flagged as a test identity. Default OFF.
    fun isTestIdentity(): Boolean = prefs.getBoolean("testIdentity", false)
    fun saveTestIdentity(v: Boolean) = prefs.put("testIdentity", v)

    /** Reactive "a profile exists" flag — emits on save/clear so the UI can branch on it. */
    val hasProfileFlow = MutableStateFlow(hasProfile())

    fun save(norritixId: String, name: String, norritixCode: String?) {
        prefs.put("peerId", norritixId)
        prefs.put("name", name)
        // A null code is stored as an empty string.
        prefs.put("peerCode", norritixCode.orEmpty())
        // Set to true even when norritixId is empty, while hasProfile() checks the stored id. The
        // flow starts from the stored profile and is then updated by save, switchIdentity and clearAll.
        hasProfileFlow.value = true
    }

    // Clears every identity pref and the profile picture, and reports no profile.
    fun clearAll() {
        // This also removes deviceId, so the next deviceId() call generates a fresh one. Every
        // setting falls back to its default.
        prefs.clear()
        saveImageBase64(null)  // drop the profile picture (stored as a file, not a pref)
        hasProfileFlow.value = false
    }

    /** The raw backing [Prefs]. */
    internal fun raw(): Prefs = prefs
}
