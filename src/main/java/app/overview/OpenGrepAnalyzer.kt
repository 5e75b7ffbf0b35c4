/*
 * Runs the `opengrep` command-line scanner with the bundled rule YAML over a request's files and
 * turns its JSON results into CodeFinding entries. The rule file is read once, at construction,
 * and its rules list feeds both the advertised rules and the language set that appliesTo checks.
 * analyze copies each file's text into a fresh temporary folder at its relative path, writes the
 * rules beside the files, scans that folder, and keeps only results whose rule is known and whose
 * start line is in the file's lineNumbers. The program is looked up again on every call.
 */
package app.overview

import com.altatix.client.Json
import com.altatix.codemap.health.findings.CodeFinding
import com.altatix.sourceparser.Language
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.TimeUnit
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText
import tools.jackson.dataformat.yaml.YAMLMapper

/**
 * OpenGrep (semgrep rules) over the files of its rules' languages, as the `opengrep` program:
 * the `codemap.opengrep` property or `CODEMAP_OPENGREP` variable, else `opengrep` on the PATH.
 * With no program it applies to no file, so it is missing from the list of what ran.
 */
class OpenGrepAnalyzer : Analyzer {
    override val id = "opengrep"
    override val name = "OpenGrep"

    /**
     * The rule file's raw text. It is parsed below, written unchanged into each scan folder and
     * hashed into the cache key. The `!!` makes construction fail when the resource is absent.
     */
    private val ruleText: String = OpenGrepAnalyzer::class.java.classLoader.getResource(RULES)!!.readText()

    /**
     * The nodes of the top-level `rules` list. Both the rules and the languages below are derived
     * from them.
     */
    private val ruleNodes = YAMLMapper.builder().build().readTree(ruleText).get("rules").values().toList()

    override val rules: List<AnalyzerRule> = ruleNodes.map {
        // A rule with no severity field gives null to severityOf and so becomes a note.
        AnalyzerRule(it.get("id").asString(), it.get("message").asString(), severityOf(it.get("severity")?.asString()))
    }

    /**
     * The union of every rule's `languages` entries. Files of a language that no rule names never
     * pass appliesTo.
     */
    private val languages: Set<String> = ruleNodes.flatMap { node -> node.get("languages").values().map { it.asString() } }.toSet()

    override fun appliesTo(path: String): Boolean = program() != null && Language.forPath(path)?.id in languages

    /**
     * The key changes when either the resolved program path or the rule text changes, so switching
     * binaries or editing the rules invalidates cached findings.
     */
    override fun cacheKey(request: AnalysisRequest): String = "opengrep:${program()}:" + TextHasher.hashKey(ruleText)

    override suspend fun analyze(request: AnalysisRequest): List<CodeFinding> {
        val program = program() ?: return emptyList()
        val folder = Files.createTempDirectory("codemap-opengrep")
        try {
            // Each file is recreated at its request path under the temp folder, parent folders
            // first, so the paths OpenGrep reports match the request paths.
            for (file in request.files) folder.resolve(file.path).also { it.parent.createDirectories() }.writeText(file.text)
            val rulesFile = folder.resolve(".opengrep-rules.yaml").also { it.writeText(ruleText) }
            // Scans the current directory, which is the temp folder, with JSON output. Stderr is
            // discarded, so a failure shows only as missing or unparsable JSON.
            val process = ProcessBuilder(program, "scan", "--config", rulesFile.toString(), "--json", "--quiet", ".")
                .directory(folder.toFile()).redirectError(ProcessBuilder.Redirect.DISCARD).start()
            // Standard output is read to its end before waiting, so the process cannot stall on a
            // full pipe.
            val out = process.inputStream.bufferedReader().readText()
            // If the process is still running three minutes after its output closed, it is killed.
            if (!process.waitFor(3, TimeUnit.MINUTES)) process.destroyForcibly()
            // Unparsable output or a missing `results` field raises an error carrying the exit
            // code, instead of returning an empty list.
            val results = runCatching { Json.mapper.readTree(out).get("results") }.getOrNull()
                ?: error("OpenGrep gave no results (exit ${process.exitValue()})")
            // Maps each request path to the lines on which findings are allowed.
            val lineNumbers = request.files.associate { it.path to it.lineNumbers }
            return results.values().mapNotNull { result ->
                // OpenGrep may put the rule file's folders before the id.
                val checkId = result.get("check_id").asString()
                // For example, a check_id of `rules.health.no-eval` matches rule `no-eval` through
                // its suffix. Results of rules not in the bundled list are dropped.
                val rule = rules.firstOrNull { checkId == it.id || checkId.endsWith(".${it.id}") } ?: return@mapNotNull null
                // Drops a leading `./` so the path matches the keys of lineNumbers.
                val file = result.get("path").asString().removePrefix("./")
                val line = result.get("start").get("line").asInt()
                // A finding off the listed lines, or in a file that is not in the request, is
                // dropped.
                if (line !in lineNumbers[file].orEmpty()) return@mapNotNull null
                CodeFinding(id, rule.id, rule.title, file, line, result.get("extra")?.get("lines")?.asString()?.trim().orEmpty(), rule.severity)
            }.toList()
        } finally {
            // Runs on success, error and cancellation alike, removing the copied files and the
            // rules file.
            folder.toFile().deleteRecursively()
        }
    }

    /**
     * Precedence: the system property, then the environment variable, then the first executable
     * `opengrep` found in the PATH entries, in PATH order. An unset PATH yields no candidate, so
     * the result is null.
     */
    private fun program(): String? = System.getProperty("codemap.opengrep") ?: System.getenv("CODEMAP_OPENGREP")
        ?: System.getenv("PATH").orEmpty().split(File.pathSeparator).map { Path.of(it, "opengrep") }
            .firstOrNull { Files.isExecutable(it) }?.toString()

    private companion object {
        const val RULES = "health/rules/opengrep.yaml"

        // Any level other than ERROR or WARNING, including a missing one, becomes note.
        fun severityOf(level: String?): String = when (level) {
            "ERROR" -> "blocker"
            "WARNING" -> "concern"
            else -> "note"
        }
    }
}
