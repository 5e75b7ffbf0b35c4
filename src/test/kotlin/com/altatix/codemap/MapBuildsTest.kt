package com.altatix.codemap

import app.overview.CodemapSchema
import app.overview.FolderWorkspace
import com.altatix.client.Json
import com.altatix.sqlite.SqliteDatabase
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class MapBuildsTest {
    private fun project(root: Path): Path {
        fun write(path: String, text: String) = root.resolve(path).also { it.parent.createDirectories() }.writeText(text.trimIndent())
        write("app/build.gradle.kts", "plugins { kotlin(\"jvm\") }")
        write("lib/build.gradle.kts", "plugins { kotlin(\"jvm\") }")
        write("app/src/Main.kt", "fun main() { val s = OrderService(); s.place(\"x\") }")
        write(
            "app/src/OrderService.kt",
            """
            class OrderService {
                fun place(id: String) { validate(id); Repo().save(id); Audit.log(id) }
                fun validate(id: String) {}
            }
            """,
        )
        write("lib/src/Repo.kt", "class Repo {\n  fun save(id: String) { Audit.record(id) }\n  fun find(id: String) = id\n}")
        write("lib/src/Audit.kt", "object Audit {\n  fun log(id: String) { record(id) }\n  fun record(id: String) { Repo().find(id) }\n}")
        write("README.md", "# Orders")
        return root
    }

    @Test
    fun `a folder's map holds its files, modules, call and type links, entries, clusters and cycles`(@TempDir dir: Path) = runBlocking {
        val workspace = FolderWorkspace(project(dir))
        val store = CodeMapStore(SqliteDatabase.open(dir.resolve(".codemap/codemap.db"), CodemapSchema.schema))
        val builds = MapBuilds(CoroutineScope(Dispatchers.Default), workspace, store) { workspace.entries() }
        val map = builds.getMap()

        assertEquals(listOf("app", "lib", ""), map.modules)
        assertEquals("app", map.files.getValue("app/src/Main.kt").module)
        assertEquals("doc", map.files.getValue("README.md").category)
        val links = map.fileLinks.associate { (it.from to it.to) to it.confidence }
        assertEquals("receiver-type", links["app/src/OrderService.kt" to "lib/src/Repo.kt"])
        assertEquals("receiver-type", links["app/src/Main.kt" to "app/src/OrderService.kt"])
        assertTrue(map.fileLinks.any { it.from == "app/src/OrderService.kt" && it.references > 0 })
        assertEquals(listOf("app" to "lib"), map.moduleLinks.map { it.from to it.to })
        assertEquals(listOf("app/src/Main.kt"), map.entries.map { it.file })
        assertEquals(listOf(listOf("lib/src/Audit.kt", "lib/src/Repo.kt")), map.fileCycles)
        assertEquals(2, map.files.getValue("lib/src/Repo.kt").fanIn)
        assertTrue(map.clusters.isNotEmpty() && map.files.values.any { it.cluster == 0 })
        // The same inputs give the cached map.
        assertTrue(builds.getMap() === map)

        // A stored layers document is read back from SQLite and shapes the next map.
        store.saveDocument(map.root, "layers", "f", Json.write(listOf(NamedLayer("orders", "Orders", "Order flow", listOf("app/src")))), "m")
        assertEquals("f", store.findDocument(map.root, "layers")?.fingerprint)
        val layered = builds.getMap()
        assertEquals("orders", layered.layerOf(layered.files.getValue("app/src/OrderService.kt")))
        assertEquals("ai", layered.layers().first().evidence)
    }

    @Test
    fun `a call through a parameter, property or Java variable resolves by the type its file declares`(@TempDir dir: Path) = runBlocking {
        fun write(path: String, text: String) = dir.resolve(path).also { it.parent.createDirectories() }.writeText(text)
        write("cart/Cart.kt", "class Cart(private val prices: PriceBook) {\n  fun add(item: String) {}\n  fun sum() = prices.priceOf(\"x\")\n}")
        write("pricing/PriceBook.kt", "class PriceBook {\n  fun priceOf(item: String) = 1\n}")
        write("pricing/Fees.kt", "fun shipping(cart: Cart) = cart.sum()")
        write("pricing/Till.java", "class Till {\n  void ring(Cart cart) { cart.add(\"x\"); }\n}")
        val workspace = FolderWorkspace(dir)
        val map = MapBuilds(CoroutineScope(Dispatchers.Default), workspace, CodeMapStore(SqliteDatabase.open(dir.resolve(".codemap/codemap.db"), CodemapSchema.schema))) { workspace.entries() }.getMap()

        val links = map.fileLinks.filter { it.calls > 0 }.associate { (it.from to it.to) to it.confidence }
        assertEquals(
            mapOf(("cart/Cart.kt" to "pricing/PriceBook.kt") to "receiver-type", ("pricing/Fees.kt" to "cart/Cart.kt") to "receiver-type", ("pricing/Till.java" to "cart/Cart.kt") to "receiver-type"),
            links,
        )
    }
}
