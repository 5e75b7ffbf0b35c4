/*
 * Parses each requested file and reports two syntax-level findings: catch blocks with nothing in
 * them and, in JavaScript-family languages, direct calls to eval. It visits every node of the
 * tree, picks the rule by node type, and keeps a finding only when its start line is among the
 * file's lineNumbers.
 */
package app.overview

import com.altatix.codemap.health.findings.CodeFinding
import com.altatix.sourceparser.Language

/** Rules read off the syntax tree (tree-sitter): a catch that swallows the error, code run from a string. */
class SyntaxAnalyzer : Analyzer {
    override val id = "syntax"
    override val name = "syntax rules"

    private val emptyCatch = AnalyzerRule("syntax/empty-catch", "Error swallowed by an empty catch", "concern")
    private val evalCall = AnalyzerRule("syntax/eval", "Code run from a string with eval", "blocker")

    override val rules = listOf(emptyCatch, evalCall)

    private val catchLanguages = setOf("kotlin", "java", "typescript", "tsx", "javascript")
    private val evalLanguages = setOf("typescript", "tsx", "javascript")

    /**
     * The eval languages are a subset of the catch languages, so this set alone decides which
     * files are analysed.
     */
    override fun appliesTo(path: String): Boolean = Language.forPath(path)?.id in catchLanguages

    /**
     * The key depends only on the rule ids, so cached findings stay valid until the rule set
     * changes.
     */
    override fun cacheKey(request: AnalysisRequest): String = "syntax:" + rules.joinToString { it.id }

    override suspend fun analyze(request: AnalysisRequest): List<CodeFinding> = request.files.flatMap { file ->
        val language = Language.forPath(file.path)?.id ?: return@flatMap emptyList()
        // A file that fails to parse produces no findings instead of failing the request.
        val tree = runCatching { CommandFactory.parse(language, file.text) }.getOrNull() ?: return@flatMap emptyList()
        tree.root.descendants().mapNotNull { node ->
            val rule = when {
                // A catch_block with no statements child is empty, but one holding a comment is
                // not reported.
                node.type == "catch_block" -> emptyCatch.takeIf { node.child("statements") == null && !hasComment(node) }
                // A catch_clause is empty when its body has no named children; a clause with no
                // body gives null and is not reported.
                node.type == "catch_clause" -> emptyCatch.takeIf { node.child("body")?.children?.isEmpty() == true }
                // Only a callee whose text is exactly `eval` matches; `window.eval` does not.
                node.type == "call_expression" && language in evalLanguages ->
                    evalCall.takeIf { node.child("function")?.let(tree::textOf) == "eval" }
                else -> null
            } ?: return@mapNotNull null
            // Lines that are not listed are dropped even when a rule matched.
            if (node.startLine !in file.lineNumbers) return@mapNotNull null
            // The snippet is the first line of the node's text, such as the catch line.
            CodeFinding(id, rule.id, rule.title, file.path, node.startLine, tree.textOf(node).lineSequence().first().trim(), rule.severity)
        }.toList()
    }

    /**
     * Matches any direct child whose type contains `comment`, covering every comment node kind.
     */
    private fun hasComment(node: SyntaxNode): Boolean = node.children.any { "comment" in it.type }
}
