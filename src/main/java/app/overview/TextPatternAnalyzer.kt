/*
 * Checks each line that the request marks in file.lineNumbers against two rule sets. Pattern rules
 * are filtered by the file's language and reported under this analyzer's id with the trimmed line.
 * Secret rules apply to every file and report the masked key. The rule list and the cache key are
 * both built from these two lists, so adding a rule to either list updates both.
 */
package app.overview

import com.altatix.codemap.health.findings.CodeFinding
import com.altatix.sourceparser.Language

/**
 * Line patterns: risky code written the same way in any file of a language (TLS checks switched
 * off, a shell built from a string), and the secret rules (keys and tokens pasted into a file),
 * whose findings come under the analyzer id `secrets` and show the key masked.
 */
class TextPatternAnalyzer : Analyzer {
    override val id = "patterns"
    override val name = "text patterns"

    /**
     * A null languages set means every language; otherwise it holds the ids Language.forPath
     * gives.
     */
    private class Pattern(val rule: AnalyzerRule, val regex: Regex, val languages: Set<String>?)

    /**
     * Each pattern gives at most one finding per line, however often it matches there.
     */
    private val patterns = listOf(
        Pattern(AnalyzerRule("patterns/tls-check-off", "TLS check switched off", "blocker"),
            Regex("""rejectUnauthorized\s*:\s*false|verify\s*=\s*False|InsecureSkipVerify\s*:\s*true|NODE_TLS_REJECT_UNAUTHORIZED\s*=\s*['"]?0|ALLOW_ALL_HOSTNAME_VERIFIER"""), null),
        Pattern(AnalyzerRule("patterns/shell-string", "Shell command built from a string", "concern"),
            Regex("""subprocess\.\w+\(.*shell\s*=\s*True|os\.system\(|Runtime\.getRuntime\(\)\.exec\(\s*"[^"]*"\s*\+|child_process\.exec\(\s*`[^`]*\$\{"""), null),
        Pattern(AnalyzerRule("patterns/debug-output", "Debug output left in", "note"),
            Regex("""\bconsole\.log\(|\bdebugger;"""), setOf("typescript", "tsx", "javascript")),
        Pattern(AnalyzerRule("patterns/todo", "TODO left in the code", "note"),
            Regex("""(//|#|/\*)\s*(TODO|FIXME|XXX)\b"""), null),
    )

    /**
     * Each secret rule reports only its first match on a line.
     */
    private val secrets = listOf(
        AnalyzerRule("secrets/aws-access-key", "AWS access key", "blocker") to Regex("""\b(AKIA|ASIA)[0-9A-Z]{16}\b"""),
        AnalyzerRule("secrets/github-token", "GitHub token", "blocker") to Regex("""\bgh[pousr]_[A-Za-z0-9]{36}\b"""),
        AnalyzerRule("secrets/private-key", "Private key", "blocker") to Regex("""-----BEGIN (RSA |EC |DSA |OPENSSH )?PRIVATE KEY-----"""),
        AnalyzerRule("secrets/slack-token", "Slack token", "blocker") to Regex("""\bxox[baprs]-[0-9A-Za-z-]{10,}"""),
        AnalyzerRule("secrets/generic-secret", "Secret assigned in the code", "blocker") to
            Regex("""(?i)\b(api[_-]?key|secret[_-]?key|client[_-]?secret|access[_-]?token|password)\b["']?\s*[:=]\s*["']([A-Za-z0-9_\-/+=]{16,})["']"""),
    )

    override val rules: List<AnalyzerRule> = patterns.map { it.rule } + secrets.map { it.first }

    /**
     * Every path is accepted; the language filter is applied per pattern inside analyze.
     */
    override fun appliesTo(path: String): Boolean = true

    /**
     * The hash covers rule ids and regex sources, so editing any rule or pattern changes the key.
     */
    override fun cacheKey(request: AnalysisRequest): String = TextHasher.hashKey(rules.joinToString { it.id } +
        patterns.joinToString { it.regex.pattern } + secrets.joinToString { it.second.pattern })

    override suspend fun analyze(request: AnalysisRequest): List<CodeFinding> = request.files.flatMap { file ->
        val language = Language.forPath(file.path)?.id
        // Indexes are 0-based and lineNumbers is 1-based, hence index + 1.
        file.lines.withIndex().filter { (index, _) -> index + 1 in file.lineNumbers }.flatMap { (index, line) ->
            val found = patterns.filter { it.languages == null || language in it.languages }
                .filter { it.regex.containsMatchIn(line) }
                .map { CodeFinding(id, it.rule.id, it.rule.title, file.path, index + 1, line.trim(), it.rule.severity) }
            // One line can yield both pattern findings and secret findings.
            found + secrets.mapNotNull { (rule, regex) ->
                val hit = regex.find(line) ?: return@mapNotNull null
                // Only generic-secret captures the value as group 2; the other rules have no group
                // 2 and fall back to the whole match.
                val key = hit.groupValues.getOrNull(2)?.takeIf { it.isNotEmpty() } ?: hit.value
                // For example, `password = "abcdefghijklmnop1234"` gives key abcdefghijklmnop1234
                // (20 chars), shown as "abcd" plus 12 stars, since the stars are capped at 12.
                CodeFinding("secrets", rule.id, rule.title, file.path, index + 1, mask(key), rule.severity)
            }
        }
    }

    /** The first four characters, the rest starred: the finding names the key without showing it. */
    private fun mask(key: String): String = key.take(4) + "*".repeat((key.length - 4).coerceIn(0, 12))
}
