package app.overview

import com.altatix.client.response.MapDomain
import com.altatix.codemap.CodeMap
import com.altatix.codemap.MapLink
import com.altatix.codemap.SummaryEvidence
import com.altatix.codemap.SummaryStatement
import com.altatix.codemap.knowledge.Anchor
import com.altatix.codemap.knowledge.KnowledgeEntry

/** Builds structurally detectable knowledge entries: module and file dependency cycles, untested
 *  hub files, and one entry per domain flow. */
object GotchaBuilder {
  /**
   * Output order is fixed: module cycles, then file cycles, then untested hubs, then flows.
   */
  fun buildEntries(codeMap: CodeMap, domains: List<MapDomain>, changedIds: Set<String>): List<KnowledgeEntry> =
    moduleCycleEntries(codeMap) +
      fileCycleEntries(codeMap) +
      untestedHubEntries(codeMap) +
      flowEntries(codeMap, domains, changedIds)

  /** One entry per module cycle. Evidence is the first call site on each link between cycle members. */
  private fun moduleCycleEntries(codeMap: CodeMap): List<KnowledgeEntry> =
    codeMap.moduleCycles.mapIndexed { i, cycle ->
      val names = cycle.map { codeMap.displayName(it) }
      val members = cycle.toSet()
      // Only links whose ends are both in the cycle count. Links with no call or reference example
      // are dropped, so the evidence list can be empty.
      val evidence = codeMap.moduleLinks.filter { it.from in members && it.to in members }.mapNotNull { callEvidence(it) }
      newEntry(
        codeMap,
        "gotcha-module-cycle-${i + 1}",
        "gotcha",
        "${names.joinToString(" ⇄ ") { it.quoteModule() }} depend on each other",
        listOf(SummaryStatement(
          "${names.joinToString(", ") { it.quoteMember() }} call into each other in a circle, " +
            "so none of them can change or be built alone.",
          evidence
        )),
        module = cycle.first()
      )
    }

  /** File cycles: only the 3 largest groups, members listed by fan-in. */
  private fun fileCycleEntries(codeMap: CodeMap): List<KnowledgeEntry> =
    codeMap.fileCycles.sortedWith(GroupSizeComparator()).take(3).mapIndexed { i, cycle ->
      val fanIn = FanInComparator(codeMap)
      // Members are ordered by fan-in, highest first. A path missing from the map counts as fan-in
      // 0.
      val files = cycle.sortedWith(fanIn)
      // For example, six members give the four highest-fan-in base names plus " and 2 more".
      val fileNames = files.take(4).joinToString(", ") { it.quoteBaseName() } +
        (if (files.size > 4) " and ${files.size - 4} more" else "")
      val members = cycle.toSet()
      // Links without calls are skipped, and at most one link is kept per calling file, so each
      // member is cited once as a caller.
      val evidence = codeMap.fileLinks
        .filter { it.from in members && it.to in members && it.calls > 0 }
        .distinctBy { it.from }
        .mapNotNull { callEvidence(it) }
      // The module is taken from the first cycle member, or is empty when that path is not in the
      // map.
      newEntry(
        codeMap,
        "gotcha-file-cycle-${i + 1}",
        "gotcha",
        "${cycle.size} files call each other in a circle",
        listOf(SummaryStatement(
          "$fileNames call each other in a circle: a change to one can come back round to it.",
          evidence
        )),
        module = codeMap.files[cycle.first()]?.module ?: ""
      )
    }

  /** Empty when the map has no test files, else a single entry listing up to 5 high-fan-in code
   *  files that no test file links to directly. */
  private fun untestedHubEntries(codeMap: CodeMap): List<KnowledgeEntry> {
    // With no test files at all, every hub would show as untested, so nothing is reported.
    if (codeMap.files.values.none { it.category == "test" }) return emptyList()
    val hubs =
      codeMap.files.values
        .filter { it.category == "code" && it.fanIn >= 5 }
        .filter { f -> codeMap.inLinks[f.path].orEmpty().none { codeMap.files[it.from]?.category == "test" } }
        .sortedWith(FileFanInComparator())
        .take(5)
    if (hubs.isEmpty()) return emptyList()
    val statements = hubs.map { f ->
      SummaryStatement(
        "`${f.path.substringAfterLast('/')}` is used by ${f.fanIn} files, " +
          "and no test calls into it.",
        listOf(SummaryEvidence(f.path, 1, f.lines.coerceAtLeast(1), f.path.substringAfterLast('/')))
      )
    }
    // This is a single entry with no module.
    return listOf(newEntry(codeMap, "gotcha-untested-hubs", "gotcha", "Much depends on code no test reaches", statements))
  }

  /** One entry per domain flow: the flow's entry point is the first anchor, every step an extra
   *  anchor. A changed flow's first anchor hash is set to "changed". */
  private fun flowEntries(codeMap: CodeMap, domains: List<MapDomain>, changedIds: Set<String>): List<KnowledgeEntry> =
    domains.flatMap { domain ->
      domain.flows.map { flow ->
        val evidence = SummaryEvidence(flow.entryFile, flow.entryLine, flow.entryLine, flow.entryLabel)
        // Step anchors carry the file's current hash, which is null when the step's file is not in
        // the map.
        val steps = flow.steps.map { step ->
          Anchor(step.file, step.line, step.line, step.name, codeMap.files[step.file]?.hash)
        }
        KnowledgeEntry(
          id = "flow-${flow.id.lowercase()}",
          kind = "flow",
          title = flow.name,
          source = domain.name,
          origin = "structural",
          anchors = listOf(Anchor(flow.entryFile, flow.entryLine, flow.entryLine, flow.entryLabel, if (flow.id in changedIds) "changed" else codeMap.files[flow.entryFile]?.hash)) + steps,
          statements = listOf(SummaryStatement(flow.summary.ifEmpty { "Starts at `${flow.entryLabel}`." }, listOf(evidence)))
        )
      }
    }

  /** First call site of a link, falling back to its reference examples. */
  private fun callEvidence(link: MapLink): SummaryEvidence? =
    (link.examples.firstOrNull() ?: link.referenceExamples.firstOrNull())
      ?.let { site -> SummaryEvidence(site.file, site.line, site.line, "${site.caller} → ${site.callee}") }

  /** Wrap entry with structural basis and resolved anchors. */
  private fun newEntry(
    codeMap: CodeMap,
    id: String,
    category: String,
    title: String,
    statements: List<SummaryStatement>,
    module: String = ""
  ): KnowledgeEntry =
    KnowledgeEntry(
      id,
      category,
      title,
      source = module,
      origin = "structural",
      anchors = AnchorResolver.toAnchors(codeMap, statements),
      statements = statements
    )

  // ---- string helpers: quote evidence identifiers ----
  private fun String.quoteMember() = "`$this`"

  private fun String.quoteModule() = "`$this`"

  /**
   * Directories are stripped. A path without '/' is quoted whole.
   */
  private fun String.quoteBaseName() = "`${substringAfterLast('/')}`"
}
