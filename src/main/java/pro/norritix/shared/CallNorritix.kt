package pro.norritix.shared

/** Un correspondant d'appel : identifiant, nom, vidéo et état connecté. */
public data class CallNorritix(
    public val norritixId: String,
    public val name: String,
    public val video: Boolean = false,
    public val connected: Boolean = false,
)
