/*
 * A minimal command-line host. It stores the identity and the server address, and installs console
 * versions of the banner, ring, ringback and meeting-alert hooks. It then starts the shared
 * services and keeps the process alive until it is stopped.
 */
package pro.norritix.shared.example

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import pro.norritix.shared.AppLanguageStore
import pro.norritix.shared.CallSounds
import pro.norritix.shared.ChatManager
import pro.norritix.shared.ChatNotifier
import pro.norritix.shared.Engine
import pro.norritix.shared.Identity
import pro.norritix.shared.MeetingAlertNotifier
import pro.norritix.shared.MeetingAlerts

/**
 * The host app's part, and no more: save the profile, point the server, install the hooks, start the engine.
 * Usage: ExampleHost <server url> <data dir> <uuid> <name> <code>
 */
fun main(args: Array<String>) {
    require(args.size == 5) { "usage: <server url> <data dir> <uuid> <name> <code>" }
    val (server, dataDir, uuid, name, code) = args
    // The data dir is read on first use, so it is set before any other call.
    System.setProperty("norritix.dataDir", dataDir)
    Identity.save(uuid, name, code)
    Identity.saveServerBase(server)
    // Each hook only prints, so every user-facing event shows up as one console line.
    ChatNotifier.postBanner = { id, sender, body, _ -> println("banner from $sender ($id): $body") }
    CallSounds.ring = { on -> println("ring: $on") }
    CallSounds.ringback = { on -> println("ringback: $on") }
    MeetingAlertNotifier.fire = { id, title -> println("meeting alert $id: $title") }
    // Notices are a flow rather than a hook, so they get their own collecting coroutine.
    CoroutineScope(Dispatchers.Default).launch { ChatManager.notices.collect { println("notice: $it") } }
    AppLanguageStore.start()
    MeetingAlerts.start()
    Engine.start()
    Runtime.getRuntime().addShutdownHook(Thread { Engine.stop() })
    println("started as $name ($uuid) on $server")
    // Joining the current thread never returns, so main blocks until the JVM is stopped, when the
    // shutdown hook stops the engine.
    Thread.currentThread().join()
}
