/*
 * Tests the overview report end to end. Each test builds a small git project in a temporary
 * directory, adds the files its case needs, and wires an OverviewService over a SQLite map store
 * and a git history cache. It then checks what buildOverview, explainPart, loadPatterns or
 * loadPeople return. project() must run before service(), because the service reads the folder and
 * its commits. Only the model test starts an outside process: a Python stub server that answers
 * model calls from reply files.
 */
package com.altatix.codemap

import app.overview.CodemapSchema
import app.overview.FolderWorkspace
import app.overview.LlmClient
import app.overview.Notifier
import app.overview.OverviewService
import com.altatix.ai.OpenAiLlmClient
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
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** The overview of a folder with a web app, an API in a container, a CI workflow, an .env.example and a README. */
class OverviewTest {
    /**
     * JUnit gives each test a fresh directory; the project sits under "project", while the
     * database and stub replies sit beside it under "data" and "replies", outside the folder being
     * read.
     */
    @TempDir
    lateinit var dir: Path

    private val folder get() = dir.resolve("project")
    /**
     * The map builds, the history cache and the service all share this scope; under SupervisorJob,
     * one failing child coroutine does not cancel the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * Creates missing parent directories before writing, and replaces any file already at that
     * path; later tests rely on this to overwrite project files.
     */
    private fun write(path: String, text: String) = folder.resolve(path).also { it.parent.createDirectories() }.writeText(text)

    private fun commit(author: String, message: String) {
        for (args in listOf(listOf("add", "."), listOf("commit", "-q", "-m", message))) {
            val process = ProcessBuilder(listOf("git", "-c", "user.name=$author", "-c", "user.email=${author.lowercase()}@example.com") + args)
                .directory(folder.toFile()).redirectErrorStream(true).start()
            // Reads the merged output to the end before waitFor, so a full output pipe cannot
            // block git, then requires exit code 0.
            process.inputStream.readBytes()
            assertEquals(0, process.waitFor())
        }
    }

    private fun project() {
        write("web/package.json", """{"name":"web","private":true,"scripts":{"dev":"vite"},"dependencies":{"react":"18"}}""")
        write("web/src/App.jsx", "export function App() { return null }")
        write("api/package.json", """{"name":"api","private":true,"scripts":{"start":"node server.js"},"dependencies":{"express":"4"}}""")
        write("api/server.js", "const express = require('express')\nconst app = express()\napp.get('/orders', (req, res) => res.json(new OrderRepository().all()))\napp.listen(process.env.PORT)\n")
        write("api/orders.js", "class OrderRepository {\n  all() { return [] }\n}\nclass UserRepository {\n  find(id) { return id }\n}\n")
        write("api/Dockerfile", "FROM node:20\nCOPY . .\nEXPOSE 3000\nCMD [\"node\", \"server.js\"]\n")
        write(".github/workflows/ci.yml", "name: CI\non: push\njobs:\n  test:\n    runs-on: ubuntu-latest\n    steps:\n      - run: npm test\n")
        write(".env.example", "PORT=3000\nDATABASE_URL=\n")
        write("README.md", "# Orders\n\nOrders are placed and tracked for shops.\n")
        write("CLAUDE.md", "# Rules\n\nRun the tests before a commit.\n")
        ProcessBuilder("git", "init", "-q").directory(folder.toFile()).start().waitFor()
        commit("Ann", "Orders")
        // The second commit changes only api/orders.js under Bob, so api ends up with two authors
        // and two commits, which the people test counts.
        write("api/orders.js", "class OrderRepository {\n  all() { return [] }\n}\nclass UserRepository {\n  find(id) { return id ?? null }\n}\n")
        commit("Bob", "Users")
    }

    /** The service as the manager creates it, over the folder's index, its map and its git history. */
    private fun service(models: LlmClient? = null): OverviewService {
        // Without a models client, service() builds a report with no model-written parts, so test
        // one sees the product part as "off".
        val workspace = FolderWorkspace(folder)
        val store = CodeMapStore(SqliteDatabase.open(dir.resolve("data/codemap.db"), CodemapSchema.schema))
        val builds = MapBuilds(scope, workspace, store) { workspace.entries() }
        val histories = GitHistoryCache(scope, GitRepositories.git(), CommitHistory.git())
        // The service receives the map through this lambda, so each call goes through MapBuilds
        // over the workspace entries.
        return OverviewService(workspace, store, models, Notifier.none(), null, { null }, histories, scope) { builds.getMap() }
    }

    @Test
    fun `the report names both apps, the container, the routes, the pipeline, the start steps and the AI guide, which reads`() {
        project()
        // A root Dockerfile that copies web gives the web app the nginx:1 base, while api keeps
        // node:20 from its own Dockerfile.
        write("Dockerfile", "FROM nginx:1\nCOPY web ./web\nEXPOSE 80\n")
        val service = service()
        val report = runBlocking { service.buildOverview() }
        assertEquals(listOf("api", "web"), report.apps.map { it.id }.sorted())
        val api = report.apps.single { it.id == "api" }
        assertEquals("server" to "node:20", api.kind to api.container?.base)
        assertEquals("nginx:1", report.apps.single { it.id == "web" }.container?.base)
        assertEquals(listOf("GET /orders"), report.routes.flatMap { it.routes })
        assertEquals("CI", report.pipeline.single().name)
        // The expected order is to copy the env file first, then start web, then start api.
        assertEquals(listOf("cp .env.example .env", "cd web && npm run dev", "cd api && npm start"), report.contribute.map { it.command })
        assertEquals("off", report.parts.getValue("product").status)
        assertEquals(listOf("CLAUDE.md"), report.aiGuides.map { it.path })
        assertEquals("# Rules\n\nRun the tests before a commit.\n", runBlocking { service.readAiGuide("CLAUDE.md") })
    }

    @Test
    fun `a Jenkinsfile shows in the pipeline with its stages and their sh commands`() {
        project()
        write("Jenkinsfile", "pipeline {\n  stages {\n    stage('Build') { steps { dir('web') { sh 'npm run dev' } } }\n    stage('Test') {\n      steps { sh 'npm test' }\n    }\n  }\n}\n")
        val jenkins = runBlocking { service().buildOverview() }.pipeline.single { it.system == "jenkins" }
        assertEquals(listOf("Build" to 3, "Test" to 4), jenkins.jobs.map { it.name to it.line })
        // Test lists Build as its need because it follows Build in the stages block.
        assertEquals(listOf("Build"), jenkins.jobs[1].needs)
        assertEquals(listOf(listOf("run:npm run"), listOf("tests")), jenkins.jobs.map { job -> job.does.map { it.id } })
    }

    @Test
    fun `a proto service's rpcs and a Flutter route map's screens are entry points of the apps they sit in`() {
        project()
        // The first line is a comment holding "rpc Old", and the assertion below shows it is not
        // an entry; the two real rpcs come back sorted as List, then Place.
        write("api/orders.proto", "// rpc Old (A) returns (B);\nservice Orders {\n  rpc Place (Order) returns (Order);\n  rpc List (Query) returns (stream Order) {}\n}\n")
        write("shop/pubspec.yaml", "name: shop\ndependencies:\n  flutter:\n    sdk: flutter\n")
        // The keys of the Flutter routes map, '/' and '/cart', become the screen entries of the
        // shop app.
        write("shop/lib/main.dart", "void main() => runApp(MaterialApp(routes: {'/': (c) => Home(), '/cart': (c) => Cart()}));\n")
        val groups = runBlocking { service().buildOverview() }.entryGroups
        val rpcs = groups.single { it.kind == "rpc" }
        assertEquals("api" to listOf("Orders.List", "Orders.Place"), rpcs.app to rpcs.entries)
        assertEquals(listOf("/", "/cart"), groups.single { it.kind == "screen" }.entries)
    }

    @Test
    fun `a part written by the model keeps the statement its lines hold and drops the one citing lines that are not there`() {
        project()
        val replies = dir.resolve("replies").createDirectories()
        replies.resolve("product.txt").writeText(
            "product's own words\n" +
                """{"in":"problem","text":"Orders are placed and tracked for shops.","evidence":["F1:3"]}""" + "\n" +
                """{"in":"problem","text":"Flights are booked for travellers.","evidence":["F1:40-42"]}""" + "\n",
        )
        replies.resolve("usecases.txt").writeText("Where the code is entered \\(id\n" + """{"in":"groups","id":"G1","name":"Orders","text":"Orders are listed."}""" + "\n")
        // Port 0 lets the stub choose a free port; its stderr is discarded so it cannot fill a
        // pipe.
        val stub = ProcessBuilder("python3", "stubs/model-server/server.py", "0", replies.toString())
            .redirectError(ProcessBuilder.Redirect.DISCARD).start()
        try {
            // Blocks until the stub prints its first line and takes the text after the last colon,
            // so "...:54321" gives "54321".
            val port = stub.inputReader().readLine().substringAfterLast(':')
            val models = OpenAiLlmClient.fromEnvironment(mapOf("CODEMAP_AI_BASE_URL" to "http://127.0.0.1:$port/v1"))!!
            val service = service(models)
            val report = runBlocking { service.explainPart("product", false) }
            assertEquals(listOf("Orders are placed and tracked for shops."), report.problem.map { it.text })
            assertEquals(listOf(KnowledgeEvidenceLine("README.md", 3)), report.problem.single().evidence.map { KnowledgeEvidenceLine(it.file, it.startLine) })
            val part = report.parts.getValue("product")
            assertEquals("ready", part.status)
            assertEquals(listOf("Flights are booked for travellers."), part.cut.map { it.text })
            assertEquals(listOf("Orders"), runBlocking { service.explainPart("usecases", false) }.entryGroups.map { it.name })
        } finally {
            // Runs even when an assertion fails, so the stub never outlives the test.
            stub.destroy()
        }
    }

    /**
     * Compares evidence by file and start line only, ignoring its other fields.
     */
    private data class KnowledgeEvidenceLine(val file: String, val line: Int)

    @Test
    fun `patterns come from the type names and people from the commits of two authors`() {
        project()
        val service = service()
        val patterns = runBlocking { service.loadPatterns() }
        /**
         * The two repository types come from OrderRepository and UserRepository in api/orders.js.
         */
        assertEquals(2, patterns.single { it.id == "repository" }.count)
        val people = runBlocking { service.loadPeople() }!!
        /**
         * Expects a 180-day window, two distinct authors (Ann and Bob) and the two commits made in
         * project().
         */
        assertEquals(listOf(180, 2, 2), listOf(people.windowDays, people.distinctContributors, people.commits))
        assertEquals(listOf("Ann", "Bob"), people.apps.getValue("api").topContributors.map { it.author }.sorted())
    }
}
