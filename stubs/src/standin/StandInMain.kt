/*
 * Command line of the stand-in for the Norritix backend, which can't be had here (see StandInServer).
 * Usage: standin.StandInMainKt [--port N] [--user uuid:name:code]...
 *   --port N   port on 127.0.0.1 (0 = any free port; default 8480, the client's default server)
 *   --user     seeds one user; repeatable
 */
package standin

import kotlin.system.exitProcess

fun main(args: Array<String>) {
    val server = StandInServer()
    var port = 8480
    var i = 0
    while (i < args.size) {
        val value = args.getOrNull(i + 1)
        when (args[i]) {
            "--port" -> port = value?.toIntOrNull() ?: usage("--port needs a number")
            "--user" -> value?.split(":", limit = 3)?.takeIf { it.size == 3 && it[0].isNotBlank() }
                ?.let { server.addUser(it[0], it[1], it[2]) } ?: usage("--user needs uuid:name:code")
            else -> usage("unknown argument '${args[i]}'")
        }
        i += 2
    }
    server.start(port)
    Runtime.getRuntime().addShutdownHook(Thread { server.stop() })
    println("stand-in server listening on ${server.baseUrl}")
}

private fun usage(problem: String): Nothing {
    System.err.println("$problem\nusage: standin.StandInMainKt [--port N] [--user uuid:name:code]...")
    exitProcess(2)
}
