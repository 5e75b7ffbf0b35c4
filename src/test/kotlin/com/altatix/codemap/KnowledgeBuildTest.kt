package com.altatix.codemap

import app.overview.CodemapSchema
import app.overview.FolderWorkspace
import app.overview.KnowledgeBuilder
import app.overview.KnowledgeStore
import app.overview.Notifier
import com.altatix.ai.OpenAiLlmClient
import com.altatix.client.response.KnowledgeState
import com.altatix.codemap.knowledge.ConceptWriter
import com.altatix.codemap.knowledge.StartPage
import com.altatix.sqlite.SqliteDatabase
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** The knowledge build through the stand-in: a hidden entry is not written again, and a change to a cited line makes its entry stale. */
class KnowledgeBuildTest {
    @TempDir
    lateinit var dir: Path

    private lateinit var stub: Process
    private val folder get() = dir.resolve("project")
    private val replies get() = dir.resolve("replies")
    private val store by lazy { CodeMapStore(SqliteDatabase.open(dir.resolve("data/codemap.db"), CodemapSchema.schema)) }
    private val models by lazy {
        val port = stub.inputReader().readLine().substringAfterLast(':')
        OpenAiLlmClient.fromEnvironment(mapOf("CODEMAP_AI_BASE_URL" to "http://127.0.0.1:$port/v1"))!!
    }

    private fun write(path: String, text: String) = folder.resolve(path).also { it.parent.createDirectories() }.writeText(text)

    @BeforeEach
    fun start() {
        write("app/src/Main.kt", "fun main() { val s = OrderService(); s.place(\"x\") }")
        write("app/src/OrderService.kt", "class OrderService {\n    fun place(id: String) { validate(id); Repo().save(id); Audit.log(id) }\n    fun validate(id: String) {}\n}")
        write("lib/src/Repo.kt", "class Repo {\n  fun save(id: String) { Audit.record(id) }\n  fun find(id: String) = id\n}")
        write("lib/src/Audit.kt", "object Audit {\n  fun log(id: String) { record(id) }\n  fun record(id: String) { Repo().find(id) }\n}")
        write("README.md", "# Orders")
        replies.createDirectories()
        stub = ProcessBuilder("python3", "stubs/model-server/server.py", "0", replies.toString()).redirectError(ProcessBuilder.Redirect.DISCARD).start()
    }

    @AfterEach
    fun stop() = stub.destroy()

    private fun reply(name: String, pattern: String, answer: String) = replies.resolve(name).writeText("$pattern\n$answer")

    private fun builds(): MapBuilds {
        val workspace = FolderWorkspace(folder)
        return MapBuilds(CoroutineScope(Dispatchers.Default), workspace, store) { workspace.entries() }
    }

    @Test
    fun `a knowledge build writes entries that a later change makes stale`() = runBlocking {
        reply("1", "You write the first thing", """{"concepts":[{"title":"Order service","aliases":["OrderService"],""" +
            """"statements":[{"text":"`OrderService` takes each order through `place`.","evidence":[{"symbol":"OrderService"}]}]}],""" +
            """"rules":[{"title":"Saving an order always writes its audit record first","statements":[{"text":"`save` always records the order.","evidence":[{"file":"lib/src/Repo.kt","lines":[2,2]}]}]}],""" +
            """"gotchas":[{"title":"Unfounded","statements":[{"text":"Nothing backs this.","evidence":[{"file":"nowhere.kt"}]}]}]}""")
        val knowledge = KnowledgeStore(dir.resolve("data/knowledge"))
        val map = builds().getMap()
        val plan = StartPage.groupFiles(map).map { ConceptWriter.Part(it.path, it.files.size, it.files.sumOf { f -> f.lines }, null) }
        val builder = KnowledgeBuilder(FolderWorkspace(folder), knowledge, Notifier.none())
        assertEquals(2, builder.buildKnowledge(models, map, plan, emptyMap()))

        val state = KnowledgeState(true, null, true, false, 0, null, 0, 0, null, null, null)
        fun page(map: CodeMap) = StartPage.buildResponse(map, null, "off", knowledge.listEntries(map.root), { null }, { null }, state)
        fun stale(map: CodeMap) = page(map).entries.associate { it.id to it.stale }
        assertEquals(mapOf("concept-order-service" to false, "rule-saving-an-order-always-writes-its-audit" to false), stale(map))
        // A hidden entry is not written again: the next build keeps one.
        page(map).let { knowledge.hide(it, "concept-order-service", it.entries.first()) }
        assertEquals(1, builder.buildKnowledge(models, map, plan, emptyMap()))
        write("lib/src/Repo.kt", "class Repo {\n  fun save(id: String) { Audit.record(id.trim()) }\n  fun find(id: String) = id\n}")
        assertEquals(mapOf("rule-saving-an-order-always-writes-its-audit" to true), stale(builds().getMap()))
    }
}
