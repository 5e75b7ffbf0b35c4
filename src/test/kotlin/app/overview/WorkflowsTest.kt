/*
 * Checks how CI workflow files, data trees and README claims are read against a fixed set of
 * files. The files map is written to a temporary folder, but ReadmeChecker and
 * WorkflowPictureLoader are served from the map itself through its key list and lookups. The
 * loader reuses the checker to test commands and paths named in steps. The checker's last argument
 * decides which code names exist.
 */
package app.overview

import com.altatix.client.datatree.DataText
import com.altatix.client.readme.ReadmeClaim
import com.altatix.client.readme.ReadmeClaims
import com.altatix.client.workflow.WorkflowText
import java.nio.file.Files
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class WorkflowsTest {
    /**
     * ${'$'} puts a literal dollar into the raw string. The workflow therefore holds the
     * secrets.NPM_TOKEN expression and the GitLab rule holds $CI_PIPELINE_SOURCE.
     */
    private val files = mapOf(
        ".github/workflows/ci.yml" to """
            name: CI
            on: [push, pull_request]
            jobs:
              build:
                steps:
                  - uses: ./.github/actions/setup
                  - run: npm run build
                  - run: ./scripts/release.sh
                    env: { TOKEN: "${'$'}{{ secrets.NPM_TOKEN }}" }
              deploy:
                needs: [build, lint]
                environment: production
                steps:
                  - run: ./scripts/deploy.sh
        """.trimIndent(),
        ".gitlab-ci.yml" to "workflow:\n  rules:\n    - if: ${'$'}CI_PIPELINE_SOURCE == \"web\"\ntest:\n  script: [npm test]\ndeploy:\n  needs: [test]\n  script: [./scripts/deploy.sh]\n  environment: production\n" +
            "docs:\n  trigger:\n    include: ci/docs.yml\n",
        "ci/docs.yml" to "pages:\n  script: [npm run build]\n",
        "package.json" to """{"scripts": {"build": "vite build"}}""",
        "scripts/deploy.sh" to "echo deploy\n",
    )
    private val dir = Files.createTempDirectory("workflows").also { dir ->
        files.forEach { (path, text) -> dir.resolve(path).also { it.parent.createDirectories() }.writeText(text) }
    }
    /**
     * The name check receives the claimed names and returns those that exist. Keeping only main
     * means every other name is reported missing.
     */
    private val checker = ReadmeChecker({ files.keys.toList() }, { files[it] }) { names, _ -> names.filterTo(HashSet()) { it == "main" } }
    private val loader = WorkflowPictureLoader({ files.keys.toList() }, { files[it] }, checker)

    @Test
    fun `a GitHub workflow shows its jobs, steps and secrets, a broken needs, a missing action and script`() = runBlocking {
        val picture = loader.loadPicture(WorkflowText(".github/workflows/ci.yml", files.getValue(".github/workflows/ci.yml")))
        assertEquals(listOf("build", "deploy"), picture.workflow!!.jobs.map { it.id })
        assertEquals("github", picture.workflow!!.system)
        // Steps of the build job are keyed by job id; it has three, the local action and two run
        // steps.
        assertEquals(3, picture.steps.getValue("build").size)
        // The secrets expression in a step's env gives the one reference, named without its
        // secrets. prefix.
        assertEquals(listOf("NPM_TOKEN"), picture.references.map { it.name })
        assertEquals(
            listOf("action" to "./.github/actions/setup", "command" to "./scripts/release.sh", "needs" to "lint"),
            picture.findings.map { it.kind to it.subject },
        )
    }

    @Test
    fun `a GitLab pipeline shows as a deploy workflow of its own system, its child pipeline apart from its rules, text that is no mapping as none`() = runBlocking {
        val workflow = loader.loadPicture(WorkflowText(".gitlab-ci.yml", files.getValue(".gitlab-ci.yml"))).workflow!!
        // The pipeline gets gitlab as its system, and deploy as its stage, since one of its jobs
        // deploys to production.
        assertEquals("gitlab" to "deploy", workflow.system to workflow.stage)
        assertEquals("production", workflow.jobs.single { it.id == "deploy" }.environment)
        // ci/docs.yml is the file the docs job's trigger includes, so its one trigger reads as
        // called by another workflow. The rules under workflow: are not taken for a job.
        assertEquals(listOf("called by another workflow"), loader.loadPicture(WorkflowText("ci/docs.yml", files.getValue("ci/docs.yml"))).workflow!!.triggers)
        // A top-level list is not a mapping, so the text yields no workflow at all.
        assertEquals(null, loader.loadPicture(WorkflowText("x.yml", "- just\n- a list\n")).workflow)
    }

    @Test
    fun `YAML documents and JSON read as trees, a blank text as an empty one, broken text as not ok`() {
        val tree = DataTreeParser.parse("a: 1\nb: [x, y]\n---\nc: {d: true}\n")
        // --- splits the text into two YAML documents, each one a top-level node.
        assertEquals(2, tree.nodes.size)
        assertEquals(listOf("a", "b"), tree.nodes[0].children.map { it.key })
        // A list node's value is its type name, array, and its items become children.
        assertEquals("array" to listOf("x", "y"), tree.nodes[0].children[1].let { it.value to it.children.map { c -> c.value } })
        assertEquals("boolean", tree.nodes[1].children[0].children[0].tag)
        // JSON text is read through loadTree, and its top node's value is object.
        assertEquals("object", runBlocking { DataTreeParser.loadTree(DataText("""{"x": [1, null]}""")) }.nodes.single().value)
        // ~ reads as null, and "" reads as an empty string tagged string.
        assertEquals(listOf("null" to "null", "" to "string"), DataTreeParser.parse("a: ~\nb: \"\"\n").nodes.single().children.map { it.value to it.tag })
        assertTrue(DataTreeParser.parse("  \n").ok)
        // Blank text is ok with nothing in it, while an unclosed [ makes the result not ok.
        assertFalse(DataTreeParser.parse("a: [1\n").ok)
    }

    @Test
    fun `README claims hold or not against the folder, an empty claim list has no findings`() = runBlocking {
        val report = checker.checkInBackground(
            ReadmeClaims(
                "README.md",
                commands = listOf(ReadmeClaim(2, "npm run build\nnpm run nope\npython -m http.server")),
                paths = listOf(ReadmeClaim(5, "scripts/deploy.sh"), ReadmeClaim(6, "docs/missing.md")),
                names = listOf(ReadmeClaim(7, "main()"), ReadmeClaim(8, "gone()")),
            ),
        )
        assertEquals(listOf(4 to "npm run nope", 6 to "docs/missing.md", 8 to "gone()"), report.findings.map { it.line to it.claim })
        assertEquals(mapOf("command" to 1, "path" to 1, "name" to 1), report.checked)
        // With no claims of any kind, check returns no findings.
        assertTrue(checker.check(ReadmeClaims("README.md")).findings.isEmpty())
    }
}
