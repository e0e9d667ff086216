/*
 * Passes the caller role, video flag and ICE servers unchanged to the engine's start.
 */
package pro.norritix.shared

fun startEngine(engine: NorritixCallClient, asCaller: Boolean, video: Boolean, servers: List<SouverainsApi.IceServerConfig>) {
    engine.start(asCaller, video, servers)
}
