/*
 * Runs the package's smoke-check main with System.out redirected into a buffer. It then checks
 * each printed result line against what the test server and this host must produce.
 */
package pro.norritix.shared

import java.io.ByteArrayOutputStream
import java.io.PrintStream
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The smoke check run against the stand-in, every numbered line checked. */
class ApiCheckTest {
    @Test
    fun `smoke check prints every numbered result`() {
        val base = TestSupport.server.baseUrl
        val buf = ByteArrayOutputStream()
        val out = System.out
        System.setOut(PrintStream(buf, true))
        // Restoring System.out in finally keeps later output visible even when main throws.
        try { main() } finally { System.setOut(out) }
        val lines = buf.toString().lines()
        // single fails when a prefix matches no line or several, so each result must be printed
        // exactly once.
        fun line(prefix: String) = lines.single { it.startsWith(prefix) }

        assertEquals("base = $base", line("base = "))
        assertTrue(Regex("""human_challenge OK: id=[0-9a-f-]{8}… tiles=9""").matches(line("human_challenge")))
        assertEquals("check_peer(random uuid) → stale=true (expected true)", line("check_peer"))
        assertEquals("pair key symmetric: true (expected true)", line("pair key"))
        assertEquals("round trip: 'hello from windows'", line("round trip"))
        val vectors = lines.filter { it.startsWith("vector uuids") }
        assertEquals(3, vectors.size)
        vectors.forEach { assertTrue(Regex("""vector uuids '\S+'/'\S+' → [0-9a-f]{64} (MATCH)?""").matches(it), it) }
        // Three distinct 64-hex-digit keys show that each vector's key depends on its uuid pair
        // and is not constant.
        assertEquals(3, vectors.map { it.substringAfter("→ ").take(64) }.distinct().size, "keys follow the uuids")
        assertEquals("DPAPI wrap available on this host: false", line("DPAPI"))
        assertTrue(line("device link").startsWith("device link round trip: true (expected true); QR = norritix://link?code="))
    }
}
