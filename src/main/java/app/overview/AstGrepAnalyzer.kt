/*
 * Runs a fixed set of ast-grep pattern rules. The request's files are copied into a temporary
 * folder, the ast-grep binary runs once over that folder with the rules inlined, and its JSON
 * matches are mapped back to CodeFindings. Only matches for known rule ids, on lines listed in
 * each file's lineNumbers, become findings. The folder is removed afterwards, even when the run
 * fails.
 */
package app.overview

import com.altatix.codemap.health.findings.CodeFinding
import com.altatix.sourceparser.Language
import java.nio.file.Files
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText

/**
 * ast-grep rules run over every file of their languages at once (`ast-grep scan`): code shapes a
 * regular expression can't tell apart, such as a blocking call inside coroutine code.
 */
class AstGrepAnalyzer : Analyzer {
    override val id = "ast-grep"
    override val name = "ast-grep rules"

    private class SgRule(val rule: AnalyzerRule, val language: String, val pattern: String)

    private val sgRules = listOf(
        SgRule(AnalyzerRule("ast-grep/run-blocking", "Coroutine blocked with runBlocking", "concern"), "kotlin", "runBlocking { \$\$\$ }"),
        SgRule(AnalyzerRule("ast-grep/as-any", "Type check turned off with `as any`", "note"), "typescript", "\$X as any"),
        SgRule(AnalyzerRule("ast-grep/as-any-tsx", "Type check turned off with `as any`", "note"), "tsx", "\$X as any"),
    )

    override val rules: List<AnalyzerRule> = sgRules.map { it.rule }

    /**
     * Language.forPath ids are checked against these, so only Kotlin, TypeScript and TSX files
     * apply.
     */
    private val languages = sgRules.map { it.language }.toSet()

    /**
     * Without the ast-grep binary no file applies, so AnalysisRunner skips this analyzer
     * altogether.
     */
    override fun appliesTo(path: String): Boolean =
        AstGrepEngine.binary() != null && Language.forPath(path)?.id in languages

    /**
     * The key embeds the full inline rule text, so editing any rule's id, title or pattern changes
     * it.
     */
    override fun cacheKey(request: AnalysisRequest): String = "ast-grep:" + inlineRules()

    override suspend fun analyze(request: AnalysisRequest): List<CodeFinding> {
        val program = AstGrepEngine.binary() ?: return emptyList()
        val folder = Files.createTempDirectory("codemap-ast-grep")
        try {
            for (file in request.files) {
                // Files are written at their relative paths, so the paths ast-grep reports equal
                // the request paths once "./" is stripped.
                folder.resolve(file.path).also { it.parent.createDirectories() }.writeText(file.text)
            }
            val out = AstGrepEngine.run(listOf(program, "scan", "--inline-rules", inlineRules(), "--json=compact", "."), null, folder)
            val byId = sgRules.associateBy { it.rule.id }
            val lineNumbers = request.files.associate { it.path to it.lineNumbers }
            return AstGrepEngine.parseMatches(out).mapNotNull { match ->
                val rule = byId[match.get("ruleId")?.asString()]?.rule ?: return@mapNotNull null
                val file = match.get("file").asString().removePrefix("./")
                val line = AstGrepEngine.rangeOf(match).startLine()
                if (line !in lineNumbers[file].orEmpty()) return@mapNotNull null
                CodeFinding(id, rule.id, rule.title, file, line, match.get("lines")?.asString()?.trim().orEmpty(), rule.severity)
            }
        } finally {
            folder.toFile().deleteRecursively()
        }
    }

    private fun inlineRules(): String = sgRules.joinToString("\n---\n") {
        "id: ${it.rule.id}\nlanguage: ${AstGrepEngine.languageName(it.language)}\nmessage: ${it.rule.title}\nrule:\n  pattern: '${it.pattern}'"
    }
}
