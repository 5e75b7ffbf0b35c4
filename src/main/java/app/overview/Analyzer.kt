/*
 * Runs the Health analysis over a request of source files. AnalysisRunner hands each Analyzer only
 * the files it applies to and gathers all findings into one AnalysisReport. Analyzers run one
 * after another, each bounded by the same timeout. A failure in one is recorded by name and does
 * not stop the others.
 */
package app.overview

import com.altatix.codemap.health.findings.CodeFinding
import java.nio.file.Path
import java.time.Duration
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

/** One file handed to the analyzers: its path, its lines, and the line numbers to report on. */
data class SourceFile(val path: String, val lines: List<String>, val lineNumbers: Set<Int>) {
    /**
     * Lines are joined with "\n" and no newline is added at the end, so an empty list gives an
     * empty string.
     */
    val text: String get() = lines.joinToString("\n")
}

/** The files of one analysis, under the folder at [rootPath]. */
data class AnalysisRequest(val files: List<SourceFile>, val rootPath: Path)

/** A rule an analyzer checks: its id, what it is called and how serious a hit is. */
data class AnalyzerRule(val id: String, val title: String, val severity: String)

/** Every analyzer's findings, the analyzers that did not finish, and notes on what did not run. */
data class AnalysisReport(val findings: List<CodeFinding>, val failed: List<String>, val notes: List<String>)

/** One engine of the Health analysis. */
interface Analyzer {
    val id: String
    val name: String

    /** The rules it checks, for the catalogs to name. */
    val rules: List<AnalyzerRule>

    fun appliesTo(path: String): Boolean

    /** Changes whenever what it would find in an unchanged file can change (its rules, its engine). */
    fun cacheKey(request: AnalysisRequest): String

    suspend fun analyze(request: AnalysisRequest): List<CodeFinding>
}

/** Runs each analyzer over the files it applies to, each within [timeout]; one that throws or runs out is reported, not fatal. */
class AnalysisRunner(private val analyzers: List<Analyzer>, private val timeout: Duration) {
    suspend fun analyze(request: AnalysisRequest): AnalysisReport {
        val findings = mutableListOf<CodeFinding>()
        val failed = mutableListOf<String>()
        for (analyzer in analyzers) {
            val files = request.files.filter { analyzer.appliesTo(it.path) }
            if (files.isEmpty()) continue
            try {
                // The copy keeps rootPath but narrows the files, so an analyzer never sees a path
                // its appliesTo rejected. Findings keep the order of the analyzers.
                findings += withTimeout(timeout.toMillis()) { analyzer.analyze(request.copy(files = files)) }
            } catch (e: TimeoutCancellationException) {
                // With a five-minute timeout this records, for example, "ast-grep rules (over 5
                // min)".
                failed += "${analyzer.name} (over ${timeout.toMinutes()} min)"
            } catch (e: Exception) {
                failed += "${analyzer.name} (${e.message ?: e.javaClass.simpleName})"
            }
        }
        // Notes are always empty from this runner.
        return AnalysisReport(findings, failed, emptyList())
    }
}
