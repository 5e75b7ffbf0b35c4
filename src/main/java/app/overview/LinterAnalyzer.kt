/*
 * Runs regex rules defined by the repository itself over the request's files. Rule files are
 * listed from a fixed folder and parsed into compiled rules. Each file's lines are then tested
 * against the rules whose globs fit its path. The same sorted file list feeds both the cache key
 * and the analysis, so adding, removing or editing a rule file changes the cached result.
 */
package app.overview

import com.altatix.codemap.health.findings.CodeFinding
import java.nio.file.FileSystems
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.extension
import kotlin.io.path.isRegularFile
import kotlin.io.path.readText
import tools.jackson.dataformat.yaml.YAMLMapper

/**
 * The analyzed repository's own rules, in the `.yaml`, `.yml` or `.json` files of `.wtfcode/lint`:
 *
 *     rules:
 *       - id: no-direct-db
 *         title: Database reached from a controller
 *         pattern: 'DriverManager\.getConnection'   # a regular expression, matched per line
 *         files: ['src/api/Controller.kt']            # globs; all files when left out
 *         severity: concern                           # default concern
 */
class LinterAnalyzer : Analyzer {
    override val id = "linter"
    override val name = "this repository's rules"

    /** The repository's rules are its own, not the catalog's. */
    override val rules: List<AnalyzerRule> = emptyList()

    private class Rule(val rule: AnalyzerRule, val regex: Regex, val files: List<String>)

    override fun appliesTo(path: String): Boolean = true

    /**
     * Hashes each rule file's path together with its full text, so a rename or an edit gives a new
     * key.
     */
    override fun cacheKey(request: AnalysisRequest): String =
        TextHasher.hashKey(ruleFiles(request.rootPath).joinToString("\n") { "$it:${it.readText()}" })

    override suspend fun analyze(request: AnalysisRequest): List<CodeFinding> {
        val rules = ruleFiles(request.rootPath).flatMap(::readRules)
        if (rules.isEmpty()) return emptyList()
        return request.files.flatMap { file ->
            val applicable = rules.filter { rule -> rule.files.isEmpty() || rule.files.any { glob(it).matches(Path.of(file.path)) } }
            file.lines.withIndex().flatMap { (index, line) ->
                applicable.filter { index + 1 in file.lineNumbers && it.regex.containsMatchIn(line) }.map {
                    CodeFinding(id, it.rule.id, it.rule.title, file.path, index + 1, line.trim(), it.rule.severity)
                }
            }
        }
    }

    private fun glob(pattern: String) = FileSystems.getDefault().getPathMatcher("glob:$pattern")

    private fun ruleFiles(root: Path): List<Path> {
        val folder = root.resolve(".wtfcode/lint")
        if (!Files.isDirectory(folder)) return emptyList()
        // Sorted so that rule order and the cache key stay stable whatever order the directory
        // lists them in.
        return Files.list(folder).use { paths ->
            paths.filter { it.isRegularFile() && it.extension in setOf("yaml", "yml", "json") }.sorted().toList()
        }
    }

    /** A rule file's rules; one with no `id` or `pattern` is an error in that file. */
    private fun readRules(file: Path): List<Rule> {
        val where = ".wtfcode/lint/${file.fileName}"
        // A document without a `rules` key contributes no rules.
        val rules = yaml.readTree(file.readText())?.get("rules")?.values().orEmpty()
        return rules.map { node ->
            val fields = JsonFields(node, where)
            val ruleId = fields.requiredString("id")
            Rule(
                AnalyzerRule(ruleId, fields.optionalString("title") ?: ruleId, fields.optionalString("severity") ?: "concern"),
                Regex(fields.requiredString("pattern")),
                fields.stringList("files"),
            )
        }
    }

    private companion object {
        val yaml: YAMLMapper = YAMLMapper.builder().build()
    }
}
