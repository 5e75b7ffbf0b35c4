/*
 * Runs health analyzers over a code map's files and returns every finding in one FindingsRun. scan
 * picks files in the listed categories, reanalyzes in parallel batches only those whose cached key
 * no longer matches, and stores each file's findings in cache. Text rules run once over their
 * whole file set and are reused through lastRun while that set's digest is unchanged. The counters
 * and cache live across calls, so one scanner instance keeps its savings between scans.
 */
package app.overview

import com.altatix.codemap.CodeMap
import com.altatix.codemap.MapFile
import com.altatix.codemap.health.findings.CodeFinding
import com.altatix.codemap.health.findings.FindingsRun
import java.nio.file.Path
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runInterruptible

/**
 * Runs the health analyzers over the indexed files, incrementally: a file is
 * analyzed only when it is new, has no hash, its hash changed or the analyzers'
 * cache key changed (file-scoped analyzers), and the text rules only when the
 * files they apply to change. Per-file findings are cached in memory.
 */
class HealthScanner(
  private val analyzers: List<Analyzer> = listOf(
    TextPatternAnalyzer(),
    OpenGrepAnalyzer(),
    SyntaxAnalyzer(),
    LinterAnalyzer(),
  ),
  private val textRules: List<Analyzer> = listOf(AstGrepAnalyzer()),
) {
  /**
   * Maps a file path to its "hash@fingerprint" key and that file's analyzer plus ast-grep
   * findings.
   */
  private val cache = ConcurrentHashMap<String, Pair<String, List<CodeFinding>>>()
  /**
   * Digest of the text-rule inputs paired with the findings they produced last time.
   */
  private val lastRun = AtomicReference<Pair<String, List<CodeFinding>>?>(null)
  /**
   * Both counters add up over every scan and are not reset by clearCache.
   */
  private val reusedCount = AtomicLong()
  private val scannedCount = AtomicLong()

  fun getCacheSize(): Int = cache.size

  fun getReusedCount(): Long = reusedCount.get()

  fun getScannedCount(): Long = scannedCount.get()

  fun clearCache() {
    cache.clear()
    lastRun.set(null)
  }

  suspend fun scan(codeMap: CodeMap, rootPath: Path, readContent: (String) -> String): FindingsRun = coroutineScope {
    val failures = ConcurrentLinkedQueue<String>()
    val notes = ConcurrentLinkedQueue<String>()
    val mapFiles = codeMap.files.values.filter { it.category in fileCategories && it.lines <= 20_000 }
    // Drops entries for files that left the scope, such as deleted files or files grown past
    // 20,000 lines.
    cache.keys.retainAll(mapFiles.map { it.path }.toSet())

    // Computed before the filter below so that every file is compared against the same analyzer
    // key.
    val fingerprint = runInterruptible(Dispatchers.IO) { analyzerKey(rootPath) }
    val changed = mapFiles.filter { file ->
      val hash = file.hash ?: return@filter true
      val entry = cache[file.path]
      // A file without a hash never reaches this line; it is always reanalyzed.
      entry == null || entry.first != "$hash@$fingerprint"
    }
    reusedCount.addAndGet((mapFiles.size - changed.size).toLong())
    scannedCount.addAndGet(changed.size.toLong())

    // With 130 changed files this makes batches of 64, 64 and 2, each read on IO and analyzed
    // concurrently.
    changed
      .chunked(64)
      .map { batch ->
        async(Dispatchers.Default) {
          val pairs = runInterruptible(Dispatchers.IO) { readFiles(batch, readContent) }
          val byFile = runAnalyzers(analyzers, pairs.map { (file, content) -> createFile(file.path, content) }, rootPath, failures, notes)
            .groupBy { it.file }
          // Files whose read failed are absent from pairs, so they get no cache entry in this
          // pass.
          pairs.forEach { (file, content) ->
            val ast = file.language?.let { runAstGrep(file.path, it, content) } ?: emptyList()
            cache[file.path] =
              "${file.hash ?: ""}@$fingerprint" to (byFile[file.path].orEmpty() + ast)
          }
        }
      }.awaitAll()

    // Text rules see only the files they apply to, and their digest covers just each path and
    // hash.
    val textFiles = mapFiles.filter { file -> textRules.any { it.appliesTo(file.path) } }
    val digest = TextHasher.hashKey(textFiles.joinToString("\n") { "${it.path}:${it.hash}" })
    // On a matching digest the old findings are reused; otherwise the rules run and the result,
    // even an empty one, becomes the new lastRun.
    val textFindings = lastRun.get()?.takeIf { it.first == digest }?.second
      ?: runAnalyzers(
        textRules,
        runInterruptible(Dispatchers.IO) { readFiles(textFiles, readContent).map { (f, c) -> createFile(f.path, c) } },
        rootPath,
        failures,
        notes,
      ).also { lastRun.set(digest to it) }

    // Lists an analyzer only when it applies to at least one file, using its label where
    // categoryLabels has one.
    val ran = (analyzers + textRules).filter { analyzer -> mapFiles.any { analyzer.appliesTo(it.path) } }.map {
      categoryLabels[it.id] ?: it.name
    } + if (WeedCatalog.weeds.any { it.patterns.isNotEmpty() }) listOf("ast-grep (the catalog's patterns)") else emptyList()
    // Adds a note for each text rule that applies to no file in the scope.
    textRules.filter { analyzer -> mapFiles.none { analyzer.appliesTo(it.path) } }
      .forEach { notes += "${categoryLabels[it.id] ?: it.name} did not run: this build has no engine for it, or no file it reads." }

    // read counts the files chosen for analysis, including any whose read failed.
    FindingsRun(
      findings = mapFiles.flatMap { cache[it.path]?.second.orEmpty() } + textFindings,
      analyzers = ran,
      files = mapFiles.size,
      read = changed.size,
      failed = failures.distinct(),
      notes = notes.distinct(),
    )
  }

  /**
   * Changing any one analyzer's cache key changes this string and so invalidates every cached
   * file; text rules are left out because their digest covers them.
   */
  private fun analyzerKey(path: Path): String =
    analyzers.joinToString("|") { it.cacheKey(AnalysisRequest(files = emptyList(), rootPath = path)) }

  /**
   * Any Throwable from readContent drops that file instead of failing the batch.
   */
  private fun readFiles(files: List<MapFile>, readContent: (String) -> String): List<Pair<MapFile, String>> =
    files.mapNotNull { file ->
      try {
        file to readContent(file.path)
      } catch (_: Throwable) {
        null // Files that can't be read are skipped.
      }
    }

  private fun createFile(path: String, content: String): SourceFile {
    val lines = content.lines()
    // The third argument holds every line number from 1 to the line count, so a 3-line file gets
    // {1, 2, 3}.
    return SourceFile(path, lines, (1..lines.size).toSet())
  }

  private fun runAstGrep(path: String, language: String, content: String): List<CodeFinding> {
    // The hint check is a cheap text filter applied before any parse.
    val applicable = WeedCatalog.weedsForLanguage(language).filter { weed ->
      weed.patterns.isNotEmpty() && (weed.hints.isEmpty() || weed.hints.any { content.contains(it) })
    }
    if (applicable.isEmpty()) return emptyList()
    // A parse failure yields no findings rather than an error.
    val engine = runCatching { AstGrepEngine(language, content) }.getOrNull() ?: return emptyList()
    val lines = content.lines()
    // Start lines are deduplicated per weed, so two patterns matching the same line give one
    // finding; a pattern that fails to compile or match counts as no matches.
    return applicable.flatMap { weed ->
      weed.patterns
        .flatMap { pattern ->
          runCatching { engine.findAll(PatternCompiler.compile(language, pattern)).toList() }.getOrDefault(emptyList())
        }
        .map { it.range().startLine().toInt() }
        .distinct()
        .map { line ->
          CodeFinding(
            analyzer = "astgrep",
            rule = weed.patternRule,
            title = weed.title,
            file = path,
            line = line,
            message = lines.getOrNull(line - 1)?.trim().orEmpty(),
            severity = "question",
          )
        }
    }
  }

  private suspend fun runAnalyzers(
    analyzers: List<Analyzer>,
    files: List<SourceFile>,
    rootPath: Path,
    failures: MutableCollection<String>,
    notes: MutableCollection<String>,
  ): List<CodeFinding> {
    if (files.isEmpty() || analyzers.isEmpty()) return emptyList()
    val report = AnalysisRunner(analyzers, timeout).analyze(
      AnalysisRequest(files, rootPath),
    )
    // These collections are the concurrent queues shared by all batches in scan.
    failures += report.failed
    notes += report.notes
    val lines = files.associate { it.path to it.lines }
    return report.findings.map { finding ->
      CodeFinding(
        analyzer = finding.analyzer,
        rule = finding.rule,
        title = finding.title,
        file = finding.file,
        line = finding.line,
        message = if (finding.analyzer == "secrets") {
          // Findings from the analyzer with id "secrets" keep their own message.
          finding.message
        } else {
          // Other findings take the trimmed source line at that 1-based line, or an empty message
          // when the line is out of range.
          lines[finding.file]?.getOrNull(finding.line - 1)?.trim().orEmpty()
        },
        severity = finding.severity,
      )
    }
  }

  companion object {
    // What each engine looked for, in the reader's words.
    private val categoryLabels = mapOf(
      "syntax" to "syntax rules (Tree-sitter)",
      "patterns" to "text patterns",
      "secrets" to "gitleaks (secret rules)",
      "opengrep" to "OpenGrep (data flow)",
      "linter" to "this repository's rules (.wtfcode/lint)",
    )
    /**
     * Files in any other category are never scanned.
     */
    private val fileCategories = setOf("code", "test", "config", "infra")
    /**
     * Each AnalysisRunner call gets this limit.
     */
    private val timeout: Duration = Duration.ofMinutes(3)
  }
}
