package com.altatix.codemap

import app.overview.ApiException
import app.overview.CodemapSchema
import app.overview.DiskStore
import app.overview.FolderWorkspace
import app.overview.LlmClient
import app.overview.Notifier
import app.overview.SummaryCache
import com.altatix.ai.AiSettings
import com.altatix.ai.OpenAiLlmClient
import com.altatix.client.response.block.FactsBlock
import com.altatix.client.response.block.FindingBlock
import com.altatix.client.response.block.GraphBlock
import com.altatix.client.response.block.HeadingBlock
import com.altatix.client.response.block.ListBlock
import com.altatix.client.response.block.TextBlock
import com.altatix.codemap.inspect.PageInspector
import com.altatix.sqlite.SqliteDatabase
import dev.langchain4j.model.chat.request.ChatRequest
import dev.langchain4j.model.chat.response.ChatResponse
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class PagesTest {
    /**
     * This is the file most checks inspect. project writes it with OrderService, whose KDoc names
     * OrderRepository, and with OrderRepository itself.
     */
    private val service = "app/src/OrderService.kt"

    private fun write(root: Path, path: String, text: String) =
        root.resolve(path).also { it.parent.createDirectories() }.writeText(text.trimIndent())

    private fun project(root: Path): Path {
        // This single dependency is the library the references section lists, with version 2.3.12
        // and configuration implementation.
        write(root, "app/build.gradle.kts", "dependencies {\n    implementation(\"io.ktor:ktor-client-core:2.3.12\")\n}")
        write(root, "app/README.md", "# App\n\nThe app takes orders and hands them to the library.")
        write(root, "app/src/Main.kt", "fun main() { OrderService().place(\"x\") }")
        write(
            root, service,
            """
            import io.ktor.client.HttpClient

            /** Places orders and keeps them in the [OrderRepository]. */
            class OrderService {
                fun place(id: String) { validate(id); Audit.log(id) }
                fun validate(id: String) {}
            }

            class OrderRepository
            """,
        )
        // Audit lies outside app, so app's parts graph shows lib as outside, and lib's surface
        // lists Audit.log.
        write(root, "lib/src/Audit.kt", "object Audit {\n  fun log(id: String) {}\n}")
        return root
    }

    private class Pages(root: Path, models: LlmClient? = null) {
        val workspace = FolderWorkspace(root)
        val store = CodeMapStore(SqliteDatabase.open(root.resolve(".codemap/codemap.db"), CodemapSchema.schema))
        val map = runBlocking { MapBuilds(CoroutineScope(Dispatchers.Default), workspace, store) { workspace.entries() }.getMap() }
        val pages = PageInspector(workspace, store, null, models)

        fun inspect(path: String, isDir: Boolean, section: String) = runBlocking { pages.inspect(map, path, isDir, section) }
    }

    /** Runs [body] with a client of the model stand-in, answering from [replies]. */
    private fun withModel(dir: Path, replies: Map<String, String>, body: (LlmClient) -> Unit) {
        val folder = dir.resolve("replies").createDirectories()
        // Each pair becomes a file named by its index, with the pattern on its first line and the
        // reply after it.
        replies.entries.forEachIndexed { at, (pattern, answer) -> folder.resolve("$at.txt").writeText("$pattern\n$answer") }
        val stub = ProcessBuilder("python3", "stubs/model-server/server.py", "0", folder.toString())
            .redirectError(ProcessBuilder.Redirect.DISCARD).start()
        try {
            val port = stub.inputReader().readLine().substringAfterLast(':')
            body(OpenAiLlmClient.fromEnvironment(mapOf("CODEMAP_AI_BASE_URL" to "http://127.0.0.1:$port/v1"))!!)
        } finally {
            stub.destroy()
        }
    }

    @Test
    fun `inspect gives a folder's and a file's summary card and each of their sections`(@TempDir dir: Path) {
        val pages = Pages(project(dir.resolve("p")))

        val folder = pages.inspect("app", true, "summary").summary!!
        // The four files are build.gradle.kts, README.md and the two Kotlin sources, and the
        // snippet is the sentence after README's heading.
        assertEquals("app/: a Gradle project of 4 files, mostly Kotlin, in the Core layer.", folder.about)
        assertEquals("The app takes orders and hands them to the library.", folder.snippet)
        val what = pages.inspect("app", true, "what").blocks
        // Block 0 of a section is its heading, so the content starts at index 1.
        assertTrue((what[1] as FactsBlock).facts.any { it.label == "Files" && it.value == "4" })
        val parts = pages.inspect("app", true, "parts").blocks[1] as GraphBlock
        assertTrue(parts.nodes.any { it.id == "part:src" } && parts.nodes.any { it.id == "outside:lib" })
        val surface = pages.inspect("lib", true, "surface").blocks[1] as ListBlock
        assertEquals(listOf("Audit.log"), surface.rows.map { it.label })
        // repository comes from OrderRepository and http-client from the ktor client, expected in
        // this order.
        assertEquals(listOf("repository", "http-client"), pages.inspect("app", true, "built").blocks.filterIsInstance<FindingBlock>().map { it.key })
        val libraries = pages.inspect("app", true, "references").blocks.filterIsInstance<ListBlock>().first()
        assertEquals("io.ktor:ktor-client-core" to 1, libraries.rows.first().let { it.label to it.countChip })

        val file = pages.inspect(service, false, "summary").summary!!
        // The expected counts match Main.kt, which calls OrderService().place, and
        // lib/src/Audit.kt, whose Audit.log place calls.
        assertEquals("OrderService: a class in the Service layer, used by 1 file, uses 1.", file.about)
        assertEquals("Places orders and keeps them in the [`OrderRepository`](open:$service:9).", file.snippet)
        assertNull(pages.inspect("app/src/Main.kt", false, "summary").summary!!.snippetLanguage)
        val sections = listOf("what", "where", "inside", "built", "references").associateWith { pages.inspect(service, false, it).blocks }
        assertTrue(sections.values.all { (it.first() as HeadingBlock).title.isNotEmpty() })
        // The members come in source order: both classes, with OrderService's two functions after
        // it.
        assertEquals(listOf("OrderService", "place", "validate", "OrderRepository"), (sections.getValue("inside")[1] as ListBlock).rows.map { it.label })
        assertTrue((sections.getValue("where")[1] as GraphBlock).nodes.any { it.role == "caller" && it.path == "app/src/Main.kt" })
        assertTrue(sections.getValue("built").filterIsInstance<FindingBlock>().map { it.key }.containsAll(listOf("repository", "http-client")))
        assertEquals("2.3.12 · implementation", sections.getValue("references").filterIsInstance<ListBlock>().first().rows.first().value)
        // An unknown section name is refused with status 400.
        assertEquals(400, assertThrows<ApiException> { pages.inspect(service, false, "nothing") }.status)
    }

    @Test
    fun `focus marks the page through the model, keeping its reply on disk, and by its words with no model`(@TempDir dir: Path) {
        val root = project(dir.resolve("p"))
        val pages = Pages(root)
        // These are the symbol ids of place and validate, which the marks below are expected to
        // hold.
        val (place, validate) = listOf("place", "validate").map { name -> pages.workspace.listSymbols(service).first { it.name == name }.id }
        val disk = DiskStore(dir.resolve("cache"))
        // A factory, so a second FocusAnswers can be made later without the first one's memory,
        // with the same DiskStore registered.
        fun answers() = FocusAnswers(CoroutineScope(Dispatchers.Default), pages.workspace, pages.store, Notifier.none(), null)
            .also { it.register({ _, _, _ -> }, disk) }
        val answers = answers()

        // With no model, the words of "validate ids" mark the validate function.
        val words = runBlocking { answers.inspect(pages.map, service, false, "validate ids", null) }
        assertEquals("words", words.source)
        assertEquals(listOf(validate), words.sections.first { it.section == "inside" }.marks)

        // The reply marks place and an id that is not on the page. Only place is expected to stay,
        // and the list block's id shows as place's name.
        val reply = """{"sections":[{"section":"inside","marks":["$place","made-up"],"line":"`place` takes the order."}],"blocks":[{"kind":"list","items":["$place"]}]}"""
        var model: LlmClient? = null
        withModel(dir, mapOf("Focus: where orders go" to reply)) { client ->
            model = client
            val marked = runBlocking { answers.inspect(pages.map, service, false, "where orders go", model) }
            assertEquals("model", marked.source)
            assertEquals(listOf(place), marked.sections.first { it.section == "inside" }.marks)
            assertEquals(listOf("place"), (marked.blocks.single() as ListBlock).rows.map { it.label })
        }
        // With the stand-in gone, a new FocusAnswers marks the page from the reply kept on disk.
        val kept = runBlocking { answers().inspect(pages.map, service, false, "where orders go", model) }
        assertEquals(listOf(place), kept.sections.first { it.section == "inside" }.marks)
    }

    @Test
    fun `a summary is written through the model, shown current, then stale once the file changes, and a stopped one is refused`(@TempDir dir: Path) {
        val root = project(dir.resolve("p"))
        // The evidence names the symbol place rather than lines.
        val reply = """{"what":[{"text":"`place` checks the id, then logs it.","evidence":[{"symbol":"place"}]}],"how":[],"aware":[]}"""
        withModel(dir, mapOf("Summarize the file below" to reply)) { model ->
            val pages = Pages(root, model)
            val summaries = SummaryCache(pages.workspace, pages.store, Notifier.none())
            assertTrue(runBlocking { summaries.refreshSummary(model, pages.map, service, false, pages.map.files.getValue(service)) })
            val card = pages.inspect(service, false, "summary").summary!!
            assertEquals("ready", card.status)
            assertTrue((card.blocks.first() as TextBlock).text.startsWith("`place` checks the id, then logs it."))

            // After the file is rewritten, a new Pages maps it again and shows the stored summary
            // as stale.
            write(root, service, "class OrderService {\n    fun place(id: String) {}\n}")
            assertEquals("stale", Pages(root, model).inspect(service, false, "summary").summary!!.status)
        }

        val started = CompletableDeferred<Unit>()
        // This client never answers: it signals started, then suspends until its coroutine is
        // cancelled.
        val hanging = object : LlmClient {
            override fun settings() = AiSettings(true, "openai", "m", null, false)

            override suspend fun complete(name: String, request: ChatRequest, cancelled: () -> Boolean, onChunk: (String) -> Unit): ChatResponse {
                started.complete(Unit)
                awaitCancellation()
            }
        }
        val pages = Pages(root, hanging)
        val summaries = SummaryCache(pages.workspace, pages.store, Notifier.none())
        val refused = runBlocking {
            val work = async(Dispatchers.Default) {
                // runCatching turns the refusal into a value, so the failing refresh does not fail
                // runBlocking.
                runCatching { summaries.refreshSummary(hanging, pages.map, "app", true, null) }.exceptionOrNull()
            }
            // Waiting for started means cancel hits a call already in flight, not one that has not
            // begun.
            started.await()
            summaries.cancel("app", true)
            work.await()
        }
        // A summary stopped by cancel is refused with status 409.
        assertEquals(409, (refused as ApiException).status)
    }
}
