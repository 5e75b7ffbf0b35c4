package com.altatix.codemap

import com.altatix.client.Json
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class FixDiagramTest {
    /** Runs `fix-diagram` through the start; gives the exit code, what it printed and what it complained. */
    private fun fix(dir: Path, env: Map<String, String>): Triple<Int, String, String> {
        val request = dir.resolve("fix.json")
        request.writeText(Json.write(mapOf("error" to "Parse error on line 2", "source" to "graph TD\n  A[Start (here)] --> B", "context" to "## Flow")))
        val out = ByteArrayOutputStream()
        val err = ByteArrayOutputStream()
        val code = Start(PrintStream(out), PrintStream(err), env).run(listOf(dir.toString(), "fix-diagram", request.toString()))
        return Triple(code, out.toString(), err.toString().trim())
    }

    @Test
    fun `fix-diagram asks the model and returns its diagram, AI_OFF without one, BAD_REPLY for no diagram`(@TempDir dir: Path) {
        val replies = dir.resolve("replies").createDirectories()
        val stub = ProcessBuilder("python3", "stubs/model-server/server.py", "0", replies.toString())
            .redirectError(ProcessBuilder.Redirect.DISCARD).start()
        try {
            val port = stub.inputReader().readLine().substringAfterLast(':')
            val env = mapOf("CODEMAP_AI_BASE_URL" to "http://127.0.0.1:$port/v1")
            replies.resolve("fix.txt").writeText("Parse error on line 2.*A\\[Start \\(here\\)\\]\ngraph TD\n  A[\"Start (here)\"] --> B\n%% fixed: quoted the label\n")

            val (code, out) = fix(dir, env)
            assertEquals(0, code)
            assertEquals(mapOf("source" to "graph TD\n  A[\"Start (here)\"] --> B", "note" to "quoted the label"), Json.mapper.readValue(out, Map::class.java))
            assertEquals("AI_OFF", fix(dir, emptyMap()).third.substringBefore(':'))
            replies.resolve("fix.txt").writeText("Parse error\nSorry, I cannot fix this diagram.\n")
            assertEquals(1 to "BAD_REPLY", fix(dir, env).let { it.first to it.third.substringBefore(':') })
        } finally {
            stub.destroy()
        }
    }
}
