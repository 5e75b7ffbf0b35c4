/*
 * Runs each command-line command in process through Start, against one git project in a temporary
 * folder that all tests share. Model calls go to a local Python server started on first use. The
 * server reads a folder of reply files, each holding a prompt pattern on its first line and the
 * answer after it, and reply() writes one before the command that asks. run() gives Start its own
 * output and error streams and the environment, then returns the exit code and both texts. Tests
 * check the JSON printed or the last error line.
 */
package com.altatix.codemap

import com.altatix.client.Json
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.net.ServerSocket
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.appendText
import kotlin.io.path.createDirectories
import kotlin.concurrent.thread
import kotlin.io.path.writeText
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import tools.jackson.databind.JsonNode

/**
 * Each command from the program's start, on a folder with two modules, a call cycle, a Dockerfile,
 * a CI workflow, a README and a history by two authors, with the stand-in model where a job asks one.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class CommandsTest {
    /**
     * Holds the project, the reply files and the data folder Start keeps its state in; stop
     * deletes it all.
     */
    private val dir: Path = Files.createTempDirectory("commands")

    private val folder get() = dir.resolve("project")
    private val replies get() = dir.resolve("replies")
    /**
     * lazy: the server starts only when a test first needs env or writes a reply. The replies
     * folder exists before the server is told of it. Port 0 lets the script pick a free port, and
     * its error output is discarded.
     */
    private val stub by lazy {
        replies.createDirectories()
        ProcessBuilder("python3", "stubs/model-server/server.py", "0", replies.toString()).redirectError(ProcessBuilder.Redirect.DISCARD).start()
    }
    private val env by lazy { mapOf("CODEMAP_AI_BASE_URL" to "http://127.0.0.1:${stub.inputReader().readLine().substringAfterLast(':')}/v1") }

    private fun write(path: String, text: String) = folder.resolve(path).also { it.parent.createDirectories() }.writeText(text)

    /**
     * Stages everything and commits. Name and email are passed with -c for each git call, so the
     * commit needs no identity from the machine's git settings.
     */
    private fun commit(author: String) {
        for (args in listOf(listOf("add", "."), listOf("commit", "-q", "-m", "By $author"))) {
            // waitFor keeps add finished before commit starts.
            ProcessBuilder(listOf("git", "-c", "user.name=$author", "-c", "user.email=$author@example.com") + args)
                .directory(folder.toFile()).start().waitFor()
        }
    }

    @BeforeEach
    fun project() {
        // Runs before every test, but returns at once when the project already exists. The project
        // is therefore built once, and tests that change a file must put it back.
        if (Files.exists(folder)) return
        write("settings.gradle.kts", "include(\"app\", \"lib\")\n")
        write("app/build.gradle.kts", "plugins { kotlin(\"jvm\") }\n")
        write("lib/build.gradle.kts", "plugins { kotlin(\"jvm\") }\n")
        // Main calls OrderService.place. place calls Repo.save and Audit.log, Repo.save calls
        // Audit.record, and Audit.record calls Repo.find, so lib calls back into itself. The tests
        // walk these calls.
        write("app/src/Main.kt", "fun main() { val s = OrderService(); s.place(\"x\") }\n")
        write("app/src/OrderService.kt", "class OrderService {\n    fun place(id: String) { validate(id); Repo().save(id); Audit.log(id) }\n    fun validate(id: String) {}\n}\n")
        write("lib/src/Repo.kt", "class Repo {\n  fun save(id: String) { Audit.record(id) }\n  fun find(id: String) = id\n}\n")
        write("lib/src/Audit.kt", "object Audit {\n  fun log(id: String) { record(id) }\n  fun record(id: String) { Repo().find(id) }\n}\n")
        write("README.md", "# Orders\n\nOrders are placed and kept in a ledger.\n")
        write("CLAUDE.md", "# Rules\n\nKeep every order in the ledger.\n")
        write("Dockerfile", "FROM eclipse-temurin:17\nCOPY app/build/libs/app.jar /app.jar\nCMD [\"java\", \"-jar\", \"/app.jar\"]\n")
        write(".github/workflows/ci.yml", "name: CI\non: push\njobs:\n  build:\n    runs-on: ubuntu-latest\n    steps:\n      - run: ./gradlew build\n")
        ProcessBuilder("git", "init", "-q").directory(folder.toFile()).start().waitFor()
        // Two commits under two names, the second only appending a line to Audit.kt, give the
        // history the two distinct contributors that people counts.
        commit("ann")
        folder.resolve("lib/src/Audit.kt").appendText("// kept for the audit\n")
        commit("bob")
    }

    @AfterAll
    fun stop() {
        // Ends the server process, then removes the whole temporary folder with project, replies
        // and data.
        stub.destroy()
        dir.toFile().deleteRecursively()
    }

    /**
     * Touching stub first makes sure the server runs and the replies folder exists before the file
     * is written.
     */
    private fun reply(name: String, pattern: String, answer: String) = replies.also { stub }.resolve(name).writeText("$pattern\n$answer")

    private class Run(val code: Int, val out: String, val err: String) {
        // Parsed on every access, so a command whose output is not JSON fails only when a test
        // reads json.
        val json: JsonNode get() = Json.mapper.readTree(out)
    }

    private fun run(vararg args: String, env: Map<String, String> = this.env): Run {
        val out = ByteArrayOutputStream()
        val err = ByteArrayOutputStream()
        // Every call passes --data under dir, so state persists from one run and test to the next,
        // then the project folder, then the command's own arguments.
        val code = Start(PrintStream(out, true), PrintStream(err, true), env).run(listOf("--data", dir.resolve("data").toString(), folder.toString()) + args)
        return Run(code, out.toString(), err.toString())
    }

    /**
     * A non-zero exit fails the test with the error text as the message.
     */
    private fun ok(vararg args: String): Run = run(*args).also { assertEquals(0, it.code, it.err) }

    @Test
    fun `map shows the modules and the files of one module, file and path read it, an unknown path is refused`() {
        assertTrue(ok("map", "--all").json["nodes"].values().map { it["id"].asString() }.containsAll(listOf("module:app", "module:lib")))
        assertTrue(ok("map", "app").json["nodes"].values().any { it["id"].asString() == "file:app/src/Main.kt" })
        assertEquals("app/src/Main.kt", ok("file", "app/src/Main.kt").json["node"]["path"].asString())
        val missing = run("file", "nope.kt")
        // An unknown file exits with 1, and the last error line carries the 404 and the path.
        assertEquals(1 to "404: nope.kt is not on the map", missing.code to missing.err.lines().last { it.isNotBlank() })
        // The call chain runs Main to OrderService to Audit through place and log, giving three
        // files in order.
        assertEquals(listOf("app/src/Main.kt", "app/src/OrderService.kt", "lib/src/Audit.kt"), ok("path", "app/src/Main.kt", "lib/src/Audit.kt").json["files"].values().map { it.asString() })
    }

    @Test
    fun `explain writes the summaries and the tour, which insight, search and tour then read`() {
        // Before explain, the tour is built from structure; after it, the tour comes from the
        // model, as checked further down.
        assertEquals("structural", ok("tour").json["source"].asString())
        // The three replies match the three prompts explain sends: file summaries, layers and the
        // guided tour.
        reply("1", "You explain the files", """{"files":[{"path":"app/src/Main.kt","summary":"Starts the program."},""" +
            """{"path":"app/src/OrderService.kt","summary":"Places orders."},{"path":"lib/src/Repo.kt","summary":"Keeps orders in the ledger."},""" +
            """{"path":"lib/src/Audit.kt","summary":"Writes the audit trail."}]}""")
        reply("2", "naming the architectural layers", """{"layers":[{"name":"Ordering","description":"Takes orders.","prefixes":["app/src"]},""" +
            """{"name":"Storage","description":"Keeps them.","prefixes":["lib/src"]}]}""")
        reply("3", "guided tour", """{"steps":[{"title":"Read me","description":"What it is.","files":["README.md"]},""" +
            """{"title":"Start","description":"main.","files":["app/src/Main.kt"]},{"title":"Orders","description":"Placing.","files":["app/src/OrderService.kt"]}]}""")
        assertEquals("done", ok("explain").json["state"].asString())
        assertEquals("Keeps orders in the ledger.", ok("insight", "lib/src/Repo.kt").json["summary"].asString())
        // Only Repo.kt's summary mentions the ledger, so search finds that file alone.
        assertEquals(listOf("lib/src/Repo.kt"), ok("search", "ledger").json.values().map { it["path"].asString() })
        assertEquals("ai", ok("tour").json["source"].asString())
        // Four cached entries match the four summaries kept.
        assertEquals(4, ok("explain-status").json["cached"].asInt())
        // Nothing is running at this point, so explain-stop reports idle.
        assertEquals("idle", ok("explain-stop").json["state"].asString())
    }

    @Test
    fun `explain-stop from another run stops the running explain, a model that can't be reached is the client's error`() {
        // The socket accepts connections but never answers, so explain waits on the model.
        ServerSocket(0).use { silent ->
            val env = mapOf("CODEMAP_AI_BASE_URL" to "http://127.0.0.1:${silent.localPort}/v1")
            var explain: Run? = null
            val running = thread { explain = run("explain", env = env) }
            // accept returns once explain has connected, so explain-stop from a second run finds
            // it running. It answers with the project root.
            silent.accept().use {
                assertEquals(dir.resolve("project").toString(), ok("explain-stop").json["root"].asString())
                // Joining while the accepted connection is still open means explain ends through
                // explain-stop, not through the connection closing.
                running.join()
            }
            assertEquals("stopped", explain!!.json["state"].asString())
        }
        // The port is bound and released at once, so nothing listens there, and summarize fails
        // with exit 1 and an AI_FAILED: line.
        val closed = ServerSocket(0).use { it.localPort }
        val failed = run("summarize", "lib/src/Repo.kt", env = mapOf("CODEMAP_AI_BASE_URL" to "http://127.0.0.1:$closed/v1"))
        assertEquals(1, failed.code)
        assertTrue(failed.err.trim().lines().last().startsWith("AI_FAILED: "), failed.err)
    }

    @Test
    fun `impact lists the callers of a changed function, node-impact those of one function`() {
        // Repo.save's body is changed without a commit, and impact lists the callers it reaches:
        // OrderService, then Main.
        write("lib/src/Repo.kt", "class Repo {\n  fun save(id: String) { Audit.record(id.trim()) }\n  fun find(id: String) = id\n}\n")
        try {
            assertEquals(listOf("app/src/OrderService.kt", "app/src/Main.kt"), ok("impact").json["affected"].values().map { it["path"].asString() })
        } finally {
            // The file is restored in finally so the shared project is unchanged for other tests,
            // even when the assertion fails.
            ProcessBuilder("git", "checkout", "lib/src/Repo.kt").directory(folder.toFile()).start().waitFor()
        }
        assertTrue(ok("node-impact", "lib/src/Audit.kt#Audit.record:3").json["affected"].values().any { it["path"].asString() == "lib/src/Repo.kt" })
    }

    @Test
    fun `inspect shows a folder's card and a file's section, summarize writes a summary, focus marks the page and refuses a blank text`() {
        assertTrue(ok("inspect", "lib").json["summary"]["about"].asString().startsWith("lib/"))
        // inspect takes a path relative to the project or an absolute one. . and the project root
        // itself give the empty path.
        assertEquals(listOf("", "lib"), listOf(".", folder.resolve("lib").toString()).map { ok("inspect", it).json["path"].asString() })
        assertEquals("what", ok("inspect", "app/src/Main.kt", "what").json["section"].asString())
        reply("4", "Summarize the file below", """{"what":[{"text":"`main` places an order.","evidence":[{"symbol":"main"}]}],"how":[],"aware":[]}""")
        assertEquals("ready", ok("summarize", "app/src/Main.kt").json["summary"]["status"].asString())
        // A focus text of a single space is refused with exit 1 and a 400 line.
        assertEquals(1 to "400: Say what to focus on.", run("focus", "app/src/Main.kt", " ").let { it.code to it.err.trim().lines().last() })
        reply("8", "Focus: orders", """{"sections":[{"section":"inside","marks":["app/src/Main.kt#main:1"],"line":"`main` places one."}],"blocks":[]}""")
        val focus = ok("focus", "app/src/Main.kt", "orders").json
        assertEquals("model", focus["source"].asString())
        // The one focus answered by the model leaves one entry in the focus replies cache.
        assertEquals(1, ok("caches").json.values().single { it["name"].asString() == "codemap-focus-replies" }["entries"].asInt())
        assertTrue(focus["sections"].values().any { it["marks"].values().any { mark -> mark.asString() == "app/src/Main.kt#main:1" } })
    }

    @Test
    fun `map-domains asks the model once, domains reads what it kept`() {
        // domains is empty until map-domains has run.
        assertEquals(0, ok("domains").json["domains"].size())
        reply("5", "business analyst", """{"domains":[{"name":"Orders","summary":"Takes orders.","entities":["Order"],"rules":[],"interactions":[],""" +
            """"flows":[{"id":"F1","name":"Place an order","summary":"","trigger":"cli","steps":[{"id":"F1.S1","name":"Place"}]}]}]}""")
        assertEquals("Orders", ok("map-domains").json["domains"][0]["name"].asString())
        // domains reads the flows map-domains kept, with no further model reply.
        assertEquals("Place an order", ok("domains").json["domains"][0]["flows"][0]["name"].asString())
    }

    @Test
    fun `start-here lists where to read, knowledge writes entries, hide takes one off the page`() {
        // README.md comes first in the reading guide.
        assertEquals("README.md", ok("start-here").json["guide"][0]["file"].asString())
        reply("6", "You write the first thing", """{"concepts":[{"title":"Order service","aliases":["OrderService"],""" +
            """"statements":[{"text":"`OrderService` takes each order through `place`.","evidence":[{"symbol":"OrderService"}]}]}],"rules":[],"gotchas":[]}""")
        val entries = ok("knowledge").json["entries"].values().map { it["id"].asString() }
        // The entry id is built from the concept's title: Order service becomes
        // concept-order-service.
        assertTrue("concept-order-service" in entries, entries.toString())
        assertTrue("concept-order-service" !in ok("hide", "concept-order-service").json["entries"].values().map { it["id"].asString() })
        // Hiding an id that names no entry exits with 1.
        assertEquals(1, run("hide", "no-such-entry").code)
    }

    @Test
    fun `overview reports the folder, one part is written by the model, the AI guide, patterns and people read`() {
        assertEquals("none", ok("overview").json["parts"]["product"]["status"].asString())
        // overview product runs once before its reply file exists and again after it. The second
        // run returns the model's problem text.
        ok("overview", "product")
        reply("7", "product's own words", """{"in":"problem","text":"Orders are placed and kept in a ledger.","evidence":["F1:3"]}""")
        assertEquals("Orders are placed and kept in a ledger.", ok("overview", "product").json["problem"][0]["text"].asString())
        assertEquals("# Rules\n\nKeep every order in the ledger.", ok("ai-guide", "CLAUDE.md").out.trim())
        assertTrue(ok("patterns").json.isArray)
        // The two commits under different names count as two contributors.
        assertEquals(2, ok("people").json["distinctContributors"].asInt())
    }

    @Test
    fun `health reports, a ruling and a scan verdict change a card, an input is kept and dropped`() {
        val report = ok("health").json
        // A guardrail card id is taken from the report, so later rulings refer to a card that
        // exists.
        val card = report["cards"].values().first { it["kind"].asString() == "guardrail" }["id"].asString()
        assertTrue(ok("rescan").json["cards"].size() > 0)
        assertEquals("not-applicable", ok("rule", card, "not-applicable", "No such thing here").json["cards"].values().first { it["id"].asString() == card }["ruling"]["verdict"].asString())
        val instead = ok("rule", card, "another-way", "Done in main", "./app/src/Main.kt", "1").json["cards"].values().first { it["id"].asString() == card }
        assertEquals("app/src/Main.kt" to 1, instead["ruling"]["file"].asString() to instead["ruling"]["line"].asInt())
        assertEquals("404: There is no file nope.json", run("readme", "nope.json").err.trim().lines().last())
        dir.resolve("verdicts.json").writeText("{")
        // A verdicts file holding only { is rejected with a 400 line.
        assertTrue(run("verdicts", dir.resolve("verdicts.json").toString()).err.trim().lines().last().startsWith("400: "))
        dir.resolve("verdicts.json").writeText("""[{"card":"$card","verdict":"confirmed"}]""")
        val verdicts = ok("verdicts", dir.resolve("verdicts.json").toString()).json
        // The confirmed verdict for the card is not kept; it lands in skipped.
        assertEquals(0 to 1, verdicts["kept"].asInt() to verdicts["skipped"].size())
        // The words of an input are joined with single spaces into one text.
        val kept = ok("input", "We", "review", "every", "change").json["inputs"].values().single { it["text"].asString() == "We review every change" }
        // drop-input removes the input by the id input returned.
        assertTrue(ok("drop-input", kept["id"].asString()).json["inputs"].values().none { it["id"] == kept["id"] })
    }

    @Test
    fun `caches lists each cache and clears them`() {
        assertTrue(ok("caches").json.values().map { it["name"].asString() }.contains("Code map"))
        // caches clear prints a text beginning with Cleared rather than JSON.
        assertTrue(ok("caches", "clear").out.startsWith("Cleared"))
    }

    @Test
    fun `tools answer by the names the model uses, and say what is wrong with a call`() {
        assertTrue(ok("tool", "read_health").out.contains("of 100"))
        assertTrue(ok("tool", "remember_input", """{"text":"Releases go out on Fridays."}""").out.startsWith("Kept."))
        assertTrue(ok("tool", "refresh_health").out.isNotBlank())
        val card = ok("health").json["cards"].values().first { it["kind"].asString() == "guardrail" }["id"].asString()
        assertTrue(ok("tool", "record_scan_verdicts", """{"verdicts":[{"card":"$card","verdict":"confirmed","reason":"Seen in the build."}]}""").out.startsWith("Kept"))
        assertTrue(ok("tool", "rule_health_card", """{"card":"$card","verdict":"not-applicable","note":"Not used here."}""").out.isNotBlank())
        // A card id that is not in the report makes the tool call exit with 1.
        assertEquals(1, run("tool", "read_health", """{"card":"no-such-card"}""").code)
        assertTrue(ok("tool", "map_overview").out.contains("Layers"))
        assertTrue(ok("tool", "file_detail", """{"file":"app/src/Main.kt"}""").out.contains("app/src/Main.kt"))
        assertTrue(ok("tool", "search_summaries", """{"query":"zebra"}""").out.startsWith("No file"))
        assertTrue(ok("tool", "start_here", """{"topic":"deployment"}""").out.contains("CI"))
        assertTrue(ok("tool", "change_impact").out.isNotBlank())
        assertTrue(ok("tool", "domains").out.isNotBlank())
        // Main to Audit takes two steps: Main to OrderService, then OrderService to Audit.
        assertTrue(ok("tool", "call_path", """{"from":"app/src/Main.kt","to":"lib/src/Audit.kt"}""").out.contains("2 steps"))
        // Asked from Audit to Main, call_path answers with the path from Main to Audit.
        assertTrue(ok("tool", "call_path", """{"from":"lib/src/Audit.kt","to":"app/src/Main.kt"}""").out.contains("From app/src/Main.kt to lib/src/Audit.kt"))
        val missing = run("tool", "file_detail")
        // Without the JSON argument the tool call exits with 1, and its last error line names the
        // missing file field with a hint.
        assertEquals(1 to "No `file` given. Hint: pass `file` in the JSON.", missing.code to missing.err.trim().lines().last())
    }
}
