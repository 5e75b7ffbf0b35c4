package com.altatix.codemap

import app.overview.AnchorResolver
import app.overview.CodemapSchema
import app.overview.ExplanationEntries
import app.overview.FolderWorkspace
import app.overview.InsightSearchIndex
import app.overview.KnowledgeStore
import app.overview.ReviewService
import app.overview.TourBuilder
import com.altatix.ai.OpenAiLlmClient
import com.altatix.client.response.KnowledgeState
import com.altatix.codemap.insight.DomainMapper
import com.altatix.codemap.knowledge.KnowledgeEntry
import com.altatix.codemap.knowledge.StartPage
import com.altatix.sqlite.SqliteDatabase
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** The jobs served from the map of a small folder with a git history: tour, search, domains, Start here, knowledge, impact. */
class MapInsightsTest {
    @TempDir
    lateinit var dir: Path

    private val folder get() = dir.resolve("project")
    private val store by lazy { CodeMapStore(SqliteDatabase.open(dir.resolve("data/codemap.db"), CodemapSchema.schema)) }

    private fun write(path: String, text: String) = folder.resolve(path).also { it.parent.createDirectories() }.writeText(text)

    private fun git(vararg args: String) {
        val process = ProcessBuilder(listOf("git", "-c", "user.name=Ann", "-c", "user.email=ann@example.com") + args)
            .directory(folder.toFile()).redirectErrorStream(true).start()
        process.inputStream.readBytes()
        assertEquals(0, process.waitFor())
    }

    /** Two modules; Main calls OrderService, which calls Repo and Audit, and Repo and Audit call each other. One commit. */
    private fun project() {
        write("app/build.gradle.kts", "plugins { kotlin(\"jvm\") }")
        write("lib/build.gradle.kts", "plugins { kotlin(\"jvm\") }")
        write("app/src/Main.kt", "fun main() { val s = OrderService(); s.place(\"x\") }")
        write("app/src/OrderService.kt", "class OrderService {\n    fun place(id: String) { validate(id); Repo().save(id); Audit.log(id) }\n    fun validate(id: String) {}\n}")
        write("lib/src/Repo.kt", "class Repo {\n  fun save(id: String) { Audit.record(id) }\n  fun find(id: String) = id\n}")
        write("lib/src/Audit.kt", "object Audit {\n  fun log(id: String) { record(id) }\n  fun record(id: String) { Repo().find(id) }\n}")
        write("README.md", "# Orders")
        git("init", "-q")
        git("add", ".")
        git("commit", "-q", "-m", "Orders")
    }

    /** The map of the folder as it stands now (a fresh index each time). */
    private fun map(): CodeMap = runBlocking {
        val workspace = FolderWorkspace(folder)
        MapBuilds(CoroutineScope(Dispatchers.Default), workspace, store) { workspace.entries() }.getMap()
    }

    private val noKnowledge = KnowledgeState(false, null, false, false, 0, null, 0, 0, null, null, null)

    @Test
    fun `without a stored tour the structural tour starts at the README, then the entry point`() {
        project()
        val tour = TourBuilder.buildTour(map())
        assertEquals("structural", tour.source)
        assertEquals(listOf("README.md", "app/src/Main.kt"), tour.steps.take(2).map { it.focus })
    }

    @Test
    fun `search finds a file by a word of its stored summary`() {
        project()
        val map = map()
        store.saveInsights(map.root, listOf(
            StoredInsight("lib/src/Repo.kt", "h1", "Keeps orders in the ledger.", listOf("persistence"), "simple", null, "m", 1),
            StoredInsight("lib/src/Audit.kt", "h2", "Writes an audit trail of each order.", listOf("logging"), "simple", null, "m", 1),
        ))
        val hits = InsightSearchIndex(store.insightsByPath(map.root).values).search("ledgers", 5)
        assertEquals(listOf("lib/src/Repo.kt"), hits.map { it.path })
    }

    @Test
    fun `domains come back from the model with only the flows and steps it was offered`() {
        project()
        val replies = dir.resolve("replies").createDirectories()
        replies.resolve("domains.txt").writeText(
            "business analyst\n" + """{"domains":[{"name":"Orders","summary":"Takes orders.","entities":["Order"],""" +
                """"rules":[{"text":"An id is checked first","at":"app/src/OrderService.kt:2"}],"interactions":[],""" +
                """"flows":[{"id":"F1","name":"Place an order","summary":"","trigger":"cli","steps":[{"id":"F1.S1","name":"Place"},{"id":"F1.S9","name":"Made up"}]},""" +
                """{"id":"F7","name":"Made up","steps":[]}]}]}""",
        )
        val stub = ProcessBuilder("python3", "stubs/model-server/server.py", "0", replies.toString())
            .redirectError(ProcessBuilder.Redirect.DISCARD).start()
        try {
            val port = stub.inputReader().readLine().substringAfterLast(':')
            val models = OpenAiLlmClient.fromEnvironment(mapOf("CODEMAP_AI_BASE_URL" to "http://127.0.0.1:$port/v1"))!!
            val (domains, candidates) = runBlocking { DomainMapper(models, FolderWorkspace(folder)).mapDomains(map(), emptyMap()) }
            assertEquals(listOf("F1"), candidates.map { it.key })
            val flow = domains.single().flows.single()
            assertEquals("Place an order" to "app/src/Main.kt", flow.name to flow.entryFile)
            assertEquals(listOf("app/src/OrderService.kt#OrderService.place:2"), flow.steps.map { it.symbolId })
            assertEquals(2, domains.single().rules.single().line)
        } finally {
            stub.destroy()
        }
    }

    @Test
    fun `Start here lists where to start reading, an entry goes stale when its file changes and can be hidden, and a read keeps it hidden`() {
        project()
        val knowledge = KnowledgeStore(dir.resolve("data/knowledge"))
        val map = map()
        val statement = SummaryStatement("`Repo.save` records the order.", listOf(SummaryEvidence("lib/src/Repo.kt", 2, 2, "save")))
        knowledge.writeEntry(map.root, KnowledgeEntry("concept-repo", "concept", "Repo", "ai", statements = listOf(statement), anchors = AnchorResolver.toAnchors(map, listOf(statement))))
        fun page(map: CodeMap) = StartPage.buildResponse(map, null, "off", knowledge.listEntries(map.root), { null }, { null }, noKnowledge)

        val first = page(map)
        assertEquals(listOf("README.md", "app/src/Main.kt"), first.guide.map { it.file })
        assertTrue(first.parts.none { it.path == "" || it.label.startsWith("README") })
        assertEquals(listOf("service", "utility", "config"), first.layers.map { it.id })
        assertFalse(first.entries.single().stale)

        write("lib/src/Repo.kt", "class Repo {\n  fun save(id: String) { Audit.record(id.trim()) }\n  fun find(id: String) = id\n}")
        val changed = page(map())
        assertTrue(changed.entries.single().stale)

        knowledge.hide(changed, "concept-repo", changed.entries.single())
        assertEquals(emptyList<String>(), page(map()).entries.map { it.id })
        assertTrue(knowledge.listEntries(map.root).single().hidden)
        // A hidden entry that a read derives again stays hidden on disk.
        val read = KnowledgeEntry("concept-order", "concept", "Order", "read", source = "README.md")
        knowledge.writeEntry(map.root, read.copy(hidden = true))
        ExplanationEntries.syncEntries(knowledge, map.root, "README.md", listOf(read))
        assertTrue(knowledge.listEntries(map.root).single { it.id == "concept-order" }.hidden)
    }

    @Test
    fun `a file's history holds each commit that changed it, and its lines are counted as wc -l does`() {
        project()
        write("lib/src/Repo.kt", "class Repo {\n  fun save(id: String) { Audit.record(id.trim()) }\n  fun find(id: String) = id\n}\n")
        git("-c", "user.name=Bob", "commit", "-q", "-am", "Trim")
        Thread.sleep(1100) // both commits a second older than the reading
        assertEquals(listOf("Bob", "Ann"), FolderWorkspace(folder).history("lib/src/Repo.kt").map { it.author })
        assertEquals(4, map().files.getValue("lib/src/Repo.kt").lines)
    }

    @Test
    fun `impact lists the callers of a changed file and of one function`() {
        project()
        write("lib/src/Repo.kt", "class Repo {\n  fun save(id: String) { Audit.record(id.trim()) }\n  fun find(id: String) = id\n}")
        val map = map()
        val impact = Impact(FolderWorkspace(folder), ReviewService(folder))

        val change = runBlocking { impact.analyzeImpact(map, null, null) }
        assertEquals(listOf("lib/src/Repo.kt" to listOf("Repo.save")), change.changed.map { it.path to it.functions })
        assertEquals(listOf("app/src/OrderService.kt" to 1, "app/src/Main.kt" to 2), change.affected.map { it.path to it.level })

        val one = impact.analyzeNode(map, "lib/src/Audit.kt#Audit.record:3")!!
        assertEquals(listOf("lib/src/Repo.kt" to 1, "app/src/OrderService.kt" to 2, "app/src/Main.kt" to 3), one.affected.map { it.path to it.level })
    }
}
