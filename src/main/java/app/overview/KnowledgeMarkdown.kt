/*
 * Converts a knowledge entry to and from a markdown file with YAML front matter between "---"
 * lines. toMarkdown turns the entry into a tree without its statements and writes that as YAML. It
 * then adds a title heading and one paragraph per statement, with citation links appended.
 * fromMarkdown reads the front matter back into an entry and rebuilds the statements from the body
 * through parseStatements.
 */
package app.overview

import com.altatix.client.Json
import com.altatix.codemap.SummaryEvidence
import com.altatix.codemap.SummaryStatement
import com.altatix.codemap.knowledge.KnowledgeEntry
import tools.jackson.databind.node.ObjectNode
import tools.jackson.dataformat.yaml.YAMLMapper
import tools.jackson.dataformat.yaml.YAMLWriteFeature

/** Renders and parses one knowledge entry as a markdown file: YAML metadata then a plain-prose body. */
internal object KnowledgeMarkdown {

  /**
   * Without the document start marker, the YAML output does not add its own "---" line inside the
   * front matter.
   */
  private val yamlMapper: YAMLMapper = YAMLMapper.builder()
    .disable(YAMLWriteFeature.WRITE_DOC_START_MARKER)
    .build()

  /**
   * A citation link and its line range: `[label](path#L12)` or `[label](path#L12-L40)`. Robust to a plain
   * path, which does not match and stays as text.
   */
  private val linkPattern = Regex("\\[([^\\]]*)]\\(([^)\\s#]+)#L(\\d+)(?:-L(\\d+))?\\)")

  fun toMarkdown(entry: KnowledgeEntry): String {
    val meta = Json.mapper.valueToTree<ObjectNode>(entry)
    // Statements are written as body paragraphs instead, so they are not repeated in the metadata.
    meta.remove("statements")
    val body = entry.statements.joinToString("\n\n") { formatStatement(it) }
    return "---\n${yamlMapper.writeValueAsString(meta).trimEnd()}\n---\n\n# ${entry.title}\n\n$body\n"
  }

  fun fromMarkdown(text: String): KnowledgeEntry? {
    val src = text.replace("\r\n", "\n")
    if (!src.startsWith("---\n")) return null
    // Searching from index 4 skips the opening fence, so end is the newline just before the
    // closing "---".
    val end = src.indexOf("\n---", startIndex = 4)
    if (end <= 0) return null
    val metaTree = runCatching { yamlMapper.readTree(src.substring(4, end)) }.getOrNull() ?: return null
    if (!metaTree.isObject) return null
    val entry = runCatching { Json.mapper.treeToValue(metaTree, KnowledgeEntry::class.java) }.getOrNull()
      ?: return null
    // The body starts after the line holding the closing fence; if no newline follows it, the body
    // is empty.
    val bodyStart = src.indexOf('\n', end + 1)
    val body = src.substring(if (bodyStart < 0) src.length else bodyStart + 1)
    return entry.copy(statements = parseStatements(body))
  }

  /**
   * Heading blocks starting with "#", such as the title line written by toMarkdown, are dropped
   * rather than turned into statements.
   */
  fun parseStatements(text: String): List<SummaryStatement> =
    text.split(Regex("\n\\s*\n"))
      .map { it.trim() }
      .filter { it.isNotEmpty() && !it.startsWith("#") }
      .map { block ->
        val single = block.lines().joinToString(" ") { it.trim() }
        val evidence = linkPattern.findAll(single).map { it.toEvidence() }.toList()
        // Links are cut out of the prose and whitespace is collapsed, so "Adds items [x](a.kt#L3)
        // here" becomes "Adds items here".
        val prose = single.replace(linkPattern, "").replace(Regex("\\s+"), " ").trim()
        SummaryStatement(text = prose, evidence = evidence)
      }

  private fun formatEvidence(evidence: SummaryEvidence): String {
    val label = evidence.name ?: formatLocation(evidence.file, evidence.startLine, evidence.endLine)
    // A single-line range omits the end: start 12 and end 12 give "#L12".
    val range = "#L${evidence.startLine}" + if (evidence.endLine > evidence.startLine) "-L${evidence.endLine}" else ""
    return "[$label](${evidence.file}$range)"
  }

  /** A human location label for when no name is known: `Basket.kt:10` or `Basket.kt:32-34`. */
  private fun formatLocation(file: String, start: Int, end: Int): String {
    val base = file.substringAfterLast('/')
    return if (end > start) "$base:$start-$end" else "$base:$start"
  }

  private fun formatStatement(statement: SummaryStatement): String =
    (listOf(statement.text.trim()) + statement.evidence.map { formatEvidence(it) })
      .filter { it.isNotEmpty() }
      .joinToString(" ")

  private fun MatchResult.toEvidence(): SummaryEvidence {
    val start = groupValues[3].toInt()
    val end = groupValues[4].toIntOrNull() ?: start
    val path = groupValues[2]
    val label = groupValues[1]
    // A label equal to the generated location, such as "Basket.kt:10", becomes a null name, so
    // unnamed evidence round-trips unchanged.
    val name = label.takeIf { it.isNotEmpty() && it != formatLocation(path, start, end) }
    return SummaryEvidence(file = path, startLine = start, endLine = end, name = name)
  }
}
