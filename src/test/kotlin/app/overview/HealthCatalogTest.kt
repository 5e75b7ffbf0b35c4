/*
 * Checks that the health catalogs load and fit together, then runs one analyzer end to end. The
 * first test reads only static catalogs. The second writes a tiny project to a temporary folder,
 * builds its code map into an SQLite store under .codemap, and scans that map.
 */
package app.overview

import com.altatix.codemap.health.HealthLayerKind
import com.altatix.codemap.MapBuilds
import com.altatix.codemap.CodeMapStore
import com.altatix.sqlite.SqliteDatabase
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class HealthCatalogTest {
    @Test
    fun `every catalog reads, uses every probe kind and covers every layer`() {
        // A faulty entry (bad YAML, an unknown probe kind, stage or analyzer rule) throws here.
        val guardrails = GuardrailCatalog.allGuardrails
        // Every ecosystem in the probe registry has a guardrail, and the guardrails name no other
        // ecosystem.
        assertEquals(ProbeRegistry.probeGroups.map { it.ecosystem }.toSet(), guardrails.map { it.ecosystem }.toSet())
        assertEquals(HealthLayerKind.entries.toSet(), guardrails.map { it.layer }.toSet())
        val used = guardrails.flatMap { it.configured }.map { it.javaClass.name }.toSet()
        // Each registered probe is built from probeFields, and its class is collected. If the
        // guardrails configure fewer distinct probe classes than the registry builds, the sizes
        // differ.
        assertEquals(ProbeRegistry.probesById.values.map { it.probe(JsonFields(probeFields, "test")).javaClass.name }.toSet().size, used.size)
        assertEquals(true, WeedCatalog.weeds.isNotEmpty())
    }

    @Test
    fun `OpenGrep runs as a program, here its stand-in, over the files of its rules' languages`(@TempDir dir: Path) {
        // A system property points the analyzer at the executable under stubs/opengrep. It is set
        // for the whole JVM, so it still holds for later tests in the same run.
        System.setProperty("codemap.opengrep", Path.of("stubs/opengrep/opengrep").toAbsolutePath().toString())
        dir.resolve("src").createDirectories()
        dir.resolve("src/Repo.kt").writeText("class Repo {\n  fun find(id: String) = \"SELECT * FROM t WHERE id = \" + id\n}\n")
        val workspace = FolderWorkspace(dir)
        val store = CodeMapStore(SqliteDatabase.open(dir.resolve(".codemap/codemap.db"), CodemapSchema.schema))
        val map = runBlocking { MapBuilds(CoroutineScope(Dispatchers.Default), workspace, store) { workspace.entries() }.getMap() }
        // scan needs the built map. Its reader resolves each path against dir.
        val run = runBlocking { HealthScanner(listOf(OpenGrepAnalyzer()), emptyList()).scan(map, dir) { dir.resolve(it).toFile().readText() } }
        assertEquals(listOf("opengrep.sql-built-from-strings" to 2), run.findings.map { it.rule to it.line })
    }

    /**
     * Holds every field any probe reads, each set to x, so building a probe from it never lacks a
     * field; check is given as rule-files.
     */
    private val probeFields = tools.jackson.databind.json.JsonMapper.builder().build().readTree(
        """{"names":["x"],"name":"x","file":"x","path":["x"],"value":"x","looksFor":"x","files":["x"],"item":"x","sections":["x"],
           "commands":["x"],"modules":["x"],"plugins":["x"],"artifacts":["x"],"table":["x"],"key":"x","programs":["x"],"check":"rule-files"}""",
    )
}
