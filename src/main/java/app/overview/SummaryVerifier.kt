package app.overview

import com.altatix.ai.ModelJson
import com.altatix.client.response.KnowledgeEvidence
import com.altatix.codemap.SummaryStatement
import com.altatix.codemap.overview.OverviewBuilder
import com.altatix.codemap.overview.read.Dropped
import tools.jackson.databind.JsonNode

/**
 * Everything a summary statement is allowed to be checked against: the file contents and the lines
 * the reader was shown.
 *
 * The companion object holds the text helpers: keywords, backtick spans and sentence counts.
 */
class SummaryVerifier(
  val built: OverviewBuilder.Built,
  val source: Facts,
  files: Map<String, String>,
  /**
   * Files the reader was shown whole.
   * Evidence in any other file gets the hash of its cited lines attached instead, by which
   * ExplanationFilter finds those lines again.
   */
  private val shownFiles: Set<String>,
) {
  /**
   * lines() also splits at "\r\n" and "\r". A trailing newline adds an empty last line that can be
   * cited.
   */
  private val fileLines: Map<String, List<String>> = files.mapValues { it.value.lines() }
  /**
   * Kept lowercased so that sameFile matches mentions regardless of case.
   */
  private val lowerContent: Map<String, String> = files.mapValues { it.value.lowercase() }

  /**
   * Used only for its toStatement, which checks a model-written statement against the lines it cites.
   */
  private val lookup = SummaryBuilder(
    fileIndex = fileLines.mapValues { (_, lines) ->
      val keywords = lines.withIndex().associate { (i, line) -> i + 1 to TextTools.keywords(line) }
      RangeTagIndex(lines.size, keywords, emptySet())
    },
    symbolIndex = emptyMap(),
    defaultFile = null,
    lowerCaseNames = true,
  )

  val dropped = ArrayList<Dropped>()

  var written = 0
    private set
  var kept = 0
    private set

  /** Statements with a backtick span that names none of the cited files and appears in none of them. */
  var unnamed = 0
    private set

  /** Statements carrying more than one claim */
  var compound = 0
    private set

  /**
   * The filtering is eager, so every node is checked and counted in written, kept and dropped,
   * even nodes past the limit. The limit caps only the kept statements that are returned.
   */
  fun statements(parent: JsonNode?, field: String, limit: Int): List<SummaryStatement> =
    matchedStatements(parent, field, limit).map { (statement, _) -> statement }

  /**
   * Like [statements], but keeps the node each statement was written from, so a caller can read
   * other fields of the same entry and stay in line with what was kept.
   */
  fun matchedStatements(
    parent: JsonNode?,
    field: String,
    limit: Int,
  ): List<Pair<SummaryStatement, JsonNode>> =
    ModelJson.array(parent, field)
      .mapNotNull { node -> checkStatement(node)?.let { statement -> statement to node } }
      .take(limit)

  /**
   * Validates one model-written statement and its citations, counting it as written and as kept or
   * dropped.
   *
   * Returns null when the statement is rejected; its text, if short enough, goes to [dropped] with
   * the reason.
   */
  fun checkStatement(node: JsonNode, text: String = "text"): SummaryStatement? {
    // Counted before validation, so written always equals kept plus rejected statements.
    written++
    val statement = lookup.toStatement(node, text)
    if (statement == null) {
      val claim = ModelJson.text(node, text)?.trim()
      // Longer texts are rejected without a record in dropped.
      if (!claim.isNullOrEmpty() && claim.length <= 1000) {
        dropped += Dropped(claim, explainDrop(node))
      }
      return null
    }
    kept++
    val files = statement.evidence.map { it.file }.distinct()
    val backticked = TextTools.backtickSegments(statement.text)
    if (backticked.any { seg -> files.none { f -> sameFile(f, seg.lowercase()) } }) unnamed++
    if (TextTools.sentenceCount(statement.text) > 1) compound++
    return statement.copy(
      evidence = statement.evidence.map { e ->
        // A file the reader was shown whole needs no excerpt.
        e.copy(excerpt = if (e.file in shownFiles) null else excerpt(e.file, e.startLine, e.endLine))
      },
    )
  }

  /**
   * Matches an exact path, a path suffix, the same base name ("a/Foo.kt" against "b/Foo.kt"), or a
   * mention anywhere in the file's text. getValue throws for a file not among the given files.
   */
  private fun sameFile(file: String, target: String): Boolean {
    val lower = file.lowercase()
    return lower == target ||
      lower.endsWith("/$target") ||
      lower.substringAfterLast('/') == target.substringAfterLast('/') ||
      lowerContent.getValue(file).contains(target)
  }

  /** For a statement that is written or dropped directly, with nothing for the renderer to check. */
  fun record(text: String, keep: Boolean, reason: String): Boolean {
    written++
    if (keep) kept++ else if (text.length <= 1000) dropped += Dropped(text, reason)
    return keep
  }

  /** Why a statement that had text was still dropped. */
  private fun explainDrop(parent: JsonNode): String {
    val cited = ModelJson.array(parent, "evidence")
    return when {
      cited.isEmpty() -> "It cites no lines."
      // Reuses the citation check, so this reason means no citation is valid at all.
      cited.none { node -> toEvidence(node) != null } -> "The lines it cites are not in what the reader was shown."
      else -> "It shares no word with the lines it cites."
    }
  }

  // ── Evidence helpers ────────────────────────────────────────────────────────────────

  /** Validates one citation, accepting `{file, lines}` or an array of those. */
  fun toEvidence(node: JsonNode?): KnowledgeEvidence? {
    if (node != null && node.isArray) {
      // An array holds several citations; the first valid one is taken.
      return node.firstNotNullOfOrNull { piece -> toEvidence(piece) }
    }
    val file = ModelJson.text(node, "file") ?: return null
    val lines = fileLines[file] ?: return null
    val total = lines.size
    val range: Pair<Int, Int>
    val raw = node?.get("lines") ?: return null
    if (raw.isNumber) {
      range = raw.asInt() to raw.asInt()
    } else if (!raw.isArray) {
      return null
    } else {
      val size = raw.size()
      if (size !in 1..2) return null
      if (!raw.all { it.isNumber }) return null
      // A one-element array cites a single line. A two-element array gives the first and last
      // line.
      range = raw[0].asInt() to raw[size - 1].asInt()
    }
    val (lo, hi) = range
    // Ranges are 1-based and inclusive, and a reversed range is rejected rather than swapped.
    if (lo < 1 || lo > hi || hi > total) return null
    return KnowledgeEvidence(file, lo, hi)
  }

  /** The cited lines as they are in the file, joined with newlines; empty for an unknown file. */
  fun linesText(e: KnowledgeEvidence): String =
    fileLines[e.file]?.subList(e.startLine - 1, e.endLine)?.joinToString("\n").orEmpty()

  /** The hash of the given lines, or null when the file or the range is not valid. */
  private fun excerpt(file: String, startLine: Int, endLine: Int): String? {
    val lines = fileLines[file] ?: return null
    if (startLine < 1 || startLine > endLine || endLine > lines.size) return null
    return TextTools.joinExcerpt(lines.subList(startLine - 1, endLine))
  }

  /** Bounded model-supplied field, whitespace collapsed. */
  fun cleanField(parent: JsonNode?, field: String, maxChars: Int): String? {
    val value = ModelJson.text(parent, field) ?: return null
    // Only these four characters count as whitespace. "a  b\n c" becomes "a b c", and the length
    // limit applies after collapsing.
    val normalized = value.split(' ', '\n', '\t', '\r')
      .filter { it.isNotEmpty() }
      .joinToString(" ")
    return normalized.takeIf { it.isNotEmpty() && it.length <= maxChars }
  }

  companion object TextTools {

    fun keywords(text: String): Set<String> =
      SummaryBuilder.tokenize(text)
        .map { word -> word.lowercase() }
        .filter { word -> word.length >= 3 && word !in stopWords }
        .toHashSet()

    /** Keywords of an identifier, split at camel-case humps and underscores. */
    fun identifierKeywords(identifier: String): Set<String> {
      val spaced = StringBuilder()
      for (i in identifier.indices) {
        val c = identifier[i]
        // A space goes in only where an upper-case letter follows a lower-case one. So
        // "parseHTTPRequest" gives "parse" and "httprequest".
        if (c.isUpperCase() && i > 0 && identifier[i - 1].isLowerCase()) spaced.append(' ')
        spaced.append(if (c == '_') ' ' else c)
      }
      return keywords(spaced.toString())
    }

    /** Non-blank contents of backtick spans: every odd piece after splitting at backticks. */
    fun backtickSegments(text: String): List<String> =
      text.split('`').filterIndexed { i, s -> i % 2 == 1 && s.isNotBlank() }

    /**
     * 1 plus the number of sentence breaks (`.`, `?` or `!`, then a space and a capital) in the prose
     * outside backtick spans.
     */
    fun sentenceCount(text: String): Int {
      // Each removed backtick span becomes a single "x". Adjacent prose pieces stay apart, and a
      // break right after a span still counts: "Call `f`. Next" reads as "Call x. Next", which
      // gives 2.
      val prose = text.split('`').filterIndexed { i, _ -> i % 2 == 0 }.joinToString("x")
      var count = 0
      // The range is empty for prose shorter than 3 characters, which then counts as one sentence.
      for (i in 0..prose.length - 3) {
        if (prose[i] in ".?!" && prose[i + 1] == ' ' && prose[i + 2].isUpperCase()) count++
      }
      return 1 + count
    }

    /** Lines trimmed and joined with `\n`, passed through [TextHasher.hashKey]. A blank line joins as `""` */
    fun joinExcerpt(lines: List<String>): String =
      TextHasher.hashKey(lines.joinToString("\n") { it.trim() })

    // A word test rather than substring so a `logger` never counts as `log`.
    fun containsWord(text: String, word: String): Boolean {
      if (word.isEmpty()) return false
      var at = text.indexOf(word)
      while (at >= 0) {
        val before = text.getOrNull(at - 1)
        val after = text.getOrNull(at + word.length)
        val startOk = before == null || !before.isLetterOrDigit()
        val endOk = after == null || !after.isLetterOrDigit()
        if (startOk && endOk) return true
        // Restarts one character on, so in "logger log" the second "log" is still found. The match
        // is case-sensitive.
        at = text.indexOf(word, at + 1)
      }
      return false
    }

    /** Words that carry no meaning on their own. */
    private val stopWords = setOf(
      "the", "and", "for", "with", "that", "this", "from", "into", "your", "you",
      "are", "was", "were", "has", "have", "its", "not", "but", "all", "any",
      "can", "each", "one", "two", "use", "uses", "used", "when", "what", "which",
      "who", "how", "will", "should", "must", "may", "then", "than", "them", "they",
      "their", "there", "here", "also", "only", "more", "most", "some", "such", "other",
      "about", "over", "under", "between", "where", "while", "without", "within", "does", "done",
      "make",
    )
  }
}
