package com.altatix.codemap

import app.overview.CodemapSchema
import app.overview.FolderWorkspace
import app.overview.HealthService
import app.overview.Notifier
import app.overview.OverviewService
import com.altatix.client.request.HealthRulingRequest
import com.altatix.client.response.HealthResponse
import com.altatix.git.history.CommitHistory
import com.altatix.git.history.GitHistoryCache
import com.altatix.git.history.GitRepositories
import com.altatix.sqlite.SqliteDatabase
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** The Health report of a small Kotlin/Gradle folder and a small npm folder, with rulings, scan verdicts and inputs. */
class HealthTest {
    @TempDir
    lateinit var dir: Path

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    private fun write(path: String, text: String) = dir.resolve("project/$path").also { it.parent.createDirectories() }.writeText(text)

    private fun gradleFolder() {
        write("settings.gradle.kts", "rootProject.name = \"shop\"\ninclude(\"app\", \"lib\")\n")
        write("app/build.gradle.kts", "plugins {\n  kotlin(\"jvm\")\n  application\n  id(\"io.gitlab.arturbosch.detekt\") version \"1.23.6\"\n}\napplication { mainClass.set(\"MainKt\") }\ndependencies {\n  implementation(project(\":lib\"))\n}\n")
        write("lib/build.gradle.kts", "plugins {\n  kotlin(\"jvm\")\n}\n")
        write("app/src/main/kotlin/Main.kt", "fun main() {\n  Orders().place(Keys.AWS)\n}\n")
        write("app/src/main/kotlin/Orders.kt", "class Orders {\n  fun place(id: String?) { Stock().take(id!!) }\n  fun placed(id: String) = id\n}\n")
        write("lib/src/main/kotlin/Stock.kt", "class Stock {\n  fun take(id: String) { Orders().placed(id) }\n}\n")
        write("app/src/main/kotlin/Keys.kt", "object Keys {\n  const val AWS = \"AKIAIOSFODNN7EXAMPLE\"\n}\n")
        write(".github/workflows/ci.yml", "name: CI\non: pull_request\njobs:\n  lint:\n    runs-on: ubuntu-latest\n    steps:\n      - run: ./gradlew detekt\n")
    }

    private fun npmFolder() {
        write("web/package.json", """{"name":"web","private":true,"scripts":{"dev":"vite","lint":"eslint ."},"devDependencies":{"eslint":"9"},"dependencies":{"react":"18"}}""")
        write("web/src/index.ts", "export function start(port: number) {\n  console.log(port)\n  return port\n}\n")
    }

    /** The service as the manager creates it, over the folder's index, its map, the overview and git. */
    private fun service(): HealthService {
        val workspace = FolderWorkspace(dir.resolve("project"))
        val store = CodeMapStore(SqliteDatabase.open(dir.resolve("data/codemap.db"), CodemapSchema.schema))
        val builds = MapBuilds(scope, workspace, store) { workspace.entries() }
        val histories = GitHistoryCache(scope, GitRepositories.git(), CommitHistory.git())
        val overview = OverviewService(workspace, store, null, Notifier.none(), null, { null }, histories, scope) { builds.getMap() }
        return HealthService(workspace, store, overview, { builds.getMap() }, { null })
    }

    private fun HealthResponse.card(id: String) = cards.single { it.id == id }

    @Test
    fun `the report of a Gradle folder has passing and failing guardrails, an ast-grep weed, a secret and a module cycle`() {
        gradleFolder()
        val report = runBlocking { service().currentHealth() }
        assertEquals("ci" to 1.0, report.card("kotlin-lint@app").let { it.stage to it.value })
        assertEquals("absent" to 0.0, report.card("kotlin-tests@app").let { it.stage to it.value })
        assertEquals(listOf(2), report.card("weed:kotlin-non-null-assert@app").evidence.map { it.line })
        assertEquals(listOf(Triple("app/src/main/kotlin/Keys.kt", 2, "AWS access key: AKIA************")), report.card("measure:secrets").evidence.map { Triple(it.file, it.line, it.text) })
        assertEquals(1, report.card("measure:module-cycles").count)
        assertFalse(report.stale)
    }

    @Test
    fun `a rescan of an npm folder sees the test runner added since the last report`() {
        npmFolder()
        val health = service()
        val before = runBlocking { health.currentHealth() }
        assertEquals("absent", before.card("ts-tests@web").stage)
        assertEquals(listOf(2), before.card("weed:ts-console-log@web").evidence.map { it.line })
        write("web/package.json", """{"name":"web","private":true,"scripts":{"dev":"vite","lint":"eslint .","test":"vitest run"},"devDependencies":{"eslint":"9","vitest":"3"},"dependencies":{"react":"18"}}""")
        val after = runBlocking { health.refreshHealth() }
        assertEquals("configured", after.card("ts-tests@web").stage)
        assertTrue(after.score!! > before.score!!)
    }

    @Test
    fun `an app's weeds take in the libraries it is built from`() {
        gradleFolder()
        write("lib/src/main/kotlin/Shelf.kt", "class Shelf {\n  fun first(ids: List<String>?) = ids!!.first()\n}\n")
        val report = runBlocking { service().currentHealth() }
        assertEquals(listOf("app/src/main/kotlin/Orders.kt", "lib/src/main/kotlin/Shelf.kt"), report.card("weed:kotlin-non-null-assert@app").evidence.map { it.file }.sorted())
    }

    @Test
    fun `a person's ruling wins over the scan's and moves the card`() {
        gradleFolder()
        val health = service()
        val before = runBlocking { health.currentHealth() }
        val scanned = runBlocking { health.validateRulings(listOf(HealthRulingRequest("kotlin-tests@app", "wrong-reading", "no tests here"))) }
        assertFalse(scanned.health.card("kotlin-tests@app").counts)
        val ruled = runBlocking { health.applyRuling(HealthRulingRequest("kotlin-tests@app", "another-way", "the build runs them", "app/build.gradle.kts", 1)) }
        val card = ruled.card("kotlin-tests@app")
        assertEquals(listOf("configured", "ci", System.getProperty("user.name")), listOf(card.stage, card.next, card.ruling?.by))
        assertTrue(card.counts && ruled.score!! > before.score!!)
    }

    @Test
    fun `scan verdicts are kept except on a card a person ruled`() {
        gradleFolder()
        val health = service()
        runBlocking { health.applyRuling(HealthRulingRequest("codeowners@.", "not-applicable", "one person owns it all")) }
        val result = runBlocking {
            health.validateRulings(listOf(HealthRulingRequest("codeowners@.", "confirmed"), HealthRulingRequest("editorconfig@.", "not-applicable")))
        }
        assertEquals(1, result.kept)
        assertEquals(listOf("codeowners@.: the person ruled it not-applicable"), result.skipped)
        assertEquals("AI scan" to false, result.health.card("editorconfig@.").let { it.ruling?.by to it.counts })
        assertEquals("not-applicable", result.health.card("codeowners@.").ruling?.verdict)
    }

    @Test
    fun `an input the person gives is kept with the report`() {
        npmFolder()
        runBlocking { service().reportMissedScan("  We lint in a pre-commit hook. ") }
        assertEquals(listOf("We lint in a pre-commit hook."), runBlocking { service().currentHealth() }.inputs.map { it.text })
    }

    @Test
    fun `a removed input is gone from the report`() {
        npmFolder()
        val health = service()
        val kept = runBlocking { health.reportMissedScan("Tests run in a nightly job.") }.inputs.single()
        assertTrue(runBlocking { health.removeInput(kept.id) }.inputs.isEmpty())
    }
}
