/*
 * Runs the command-line entry Start in-process, with its output and error streams captured in
 * memory. It checks the exit code and text for a run with no arguments and for an unknown command.
 */
package com.altatix.codemap

import java.io.ByteArrayOutputStream
import java.io.PrintStream
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class StartTest {
    private fun run(vararg args: String): Triple<Int, String, String> {
        val out = ByteArrayOutputStream()
        val err = ByteArrayOutputStream()
        val code = Start(PrintStream(out, true), PrintStream(err, true)).run(args.toList())
        return Triple(code, out.toString(), err.toString())
    }

    @Test
    fun `no arguments print the usage, an unknown command is refused`() {
        val (code, out, _) = run()
        assertEquals(0, code)
        assertTrue(out.startsWith("usage: java -jar codemap.jar"))
        val (unknown, _, err) = run("/tmp", "no-such-command")
        assertEquals(2, unknown)
        assertTrue(err.contains("Unknown command 'no-such-command'"))
    }
}
