package app.overview

import com.altatix.client.response.ImpactFile
import com.altatix.codemap.MapFile
import com.altatix.codemap.MapLink

/**
 * Answers the codemap questions as text for a model: the map's own overview,
 * one file, a search over model-written file summaries, the start-here
 * overview, a change's reach, the domains a model found in the code, or the
 * path between two files.
 */
class CodeMapTools(private val service: CodeMapService) : ToolProvider {

  /**
   * The whole reading of a codebase in one call: its layers with the files
   * most depended on, its modules and how they call each other, where to start
   * reading, the entry functions, and the modules that call each other in a
   * circle.
   */
  suspend fun overview(): String {
    val map = service.codeMap()
    val layers = map.layers()
    val filesByLayer = map.files.values
      .filter { it.category == "code" }
      .groupBy(map::layerOf)
    val text = buildString {
      // One model-named layer is enough to switch the header, which then says the remaining layers
      // were named by path.
      val ai = layers.any { it.evidence == "ai" }
      append("Layers (").append(if (ai) "named by a model from the folder tree and file summaries; the rest by path" else "by directory and file names").append("):").append('\n')
      // Destructuring is by position, so reordering the layer type's properties silently changes
      // what id, name, description and fileCount bind to.
      for ((id, name, description, _, fileCount) in layers) {
        // A layer with no code files gives an empty string, and the "Most depended on" part is
        // left off.
        val mostDepended =
          filesByLayer[id].orEmpty().sortedByDescending { it.fanIn }.take(4).joinToString(", ", transform = MapFile::path)
        append("- ").append(name).append(" (").append(fileCount).append(" files): ").append(description)
          .append(if (mostDepended.isNotEmpty()) " Most depended on: $mostDepended." else "").append('\n')
      }
      append('\n')
      // A module is a build unit; the counts are possible calls from one module into another.
      append("Modules (build units) and the modules they call (possible calls from static analysis, by count):").append('\n')
      // Modules with no outgoing links have no key here and print no arrow.
      val callsByFrom = map.moduleLinks.groupBy { it.from }
      for (module in map.modules) {
        val callees =
          callsByFrom[module].orEmpty().filter { it.calls > 0 }.sortedByDescending { it.calls }.take(6)
            .joinToString(", ") { "${map.displayName(it.to)} ${it.calls}" }
        // The root module has an empty id, so it is shown as "root".
        append("- ").append(map.displayName(module)).append(" (").append(module.ifEmpty { "root" })
          .append(", ").append(map.files.values.count { it.module == module }).append(" files)")
          .append(if (callees.isNotEmpty()) " → $callees" else "").append('\n')
      }
      append('\n')
      val starts = map.files.values
        .filter { it.category == "code" && it.entryScore > 0 }
        .sortedByDescending { it.entryScore }
        .take(5)
      if (starts.isNotEmpty()) {
        append("Where to start reading: ").append(starts.joinToString(", ", transform = MapFile::path)).append('\n')
      }
      // Entry functions are listed even when no file has a positive entry score.
      for (entry in map.entries.take(5)) {
        append("- entry function ").append(entry.label).append(" (").append(entry.file)
          .append(':').append(entry.line).append("): ").append(entry.why).append('\n')
      }
      // Each cycle is a list of module ids, shown by their names.
      if (map.moduleCycles.isNotEmpty()) {
        append("Modules that call each other in a circle: ")
          .append(map.moduleCycles.joinToString("; ") { cycle -> cycle.joinToString(transform = map::displayName) })
          .append('\n')
      }
    }
    // This drops the final newline left by the last append.
    return text.trimEnd()
  }

  /**
   * One file's facts and what touches it, one link deep, both ways: a link is
   * a call into another file, or a place that names the other's types or
   * imports it. Null when the file is not in the map.
   */
  suspend fun fileDetail(file: String): String? {
    val map = service.codeMap()
    val mapFile = map.files[file] ?: return null
    // This can be null, and then the raw layer id from layerOf is printed instead of a name.
    val layer = map.layers().firstOrNull { it.id == map.layerOf(mapFile) }
    val summary = service.fileInsight(file)
    val text = buildString {
      append(file).append(": ").append(mapFile.category).append(", ").append(mapFile.lines)
        .append(" lines, module ").append(map.displayName(mapFile.module)).append(", layer ")
        .append(layer?.name ?: map.layerOf(mapFile))
        .append(" (").append(if (layer?.evidence == "ai") "named by a model" else "by path").append(").").append('\n')
      if (summary != null) {
        append("Summary written by a model").append(if (summary.stale) " (the file changed since)" else "").append(": ")
          .append(summary.summary).append(" Tags: ").append(summary.tags.joinToString()).append('.').append('\n')
      }
      // Ordered by how often the tie happens, most first.
      val calledBy = map.inLinks[file].orEmpty().filter { it.calls > 0 }.sortedByDescending { it.calls }
      val calls = map.outLinks[file].orEmpty().filter { it.calls > 0 }.sortedByDescending { it.calls }
      val definedIn = map.outLinks[file].orEmpty().filter { it.references > 0 }.sortedByDescending { it.references }
      val usesFrom = map.inLinks[file].orEmpty().filter { it.references > 0 }.sortedByDescending { it.references }
      // The count is the full list size but only the first 8 are named: 12 callers print "12
      // files" followed by 8 paths.
      append("Calls into ").append(calls.size).append(" file").append(if (calls.size == 1) "" else "s")
        .append(": ").append(calls.take(8).joinToString(", ") { "${it.to} (${it.calls})" }.ifEmpty { "none" }).append('\n')
      append("Called from ").append(calledBy.size).append(" file").append(if (calledBy.size == 1) "" else "s")
        .append(": ").append(calledBy.take(8).joinToString(", ") { "${it.from} (${it.calls})" }.ifEmpty { "none" }).append('\n')
      if (definedIn.isNotEmpty()) {
        append("Names the types of, or imports, ").append(definedIn.size).append(" file").append(if (definedIn.size == 1) "" else "s")
          .append(": ").append(definedIn.take(8).joinToString(", ") { "${it.to} (${it.references})" }).append('\n')
      }
      if (usesFrom.isNotEmpty()) {
        append("Its types are named in ").append(usesFrom.size).append(" file").append(if (usesFrom.size == 1) "" else "s")
          .append(": ").append(usesFrom.take(8).joinToString(", ") { "${it.from} (${it.references})" }).append('\n')
      }
      // The callers that are test files, listed on their own.
      val tests = calledBy.map(MapLink::from).filter { map.files[it]?.category == "test" }
      // Only callers by call are checked, so a test that merely imports it or names its types is
      // left out. A caller missing from the map has a null category and is dropped too.
      if (tests.isNotEmpty()) append("Tests that reach it: ").append(tests.joinToString()).append('\n')
      // This threshold is stricter than the overview's start list, which takes any positive score.
      if (mapFile.entryScore >= 3) {
        append("It looks like a place to start reading (entry score ").append(mapFile.entryScore).append(").")
          .append('\n')
      }
    }
    return text.trimEnd()
  }

  /**
   * Search over what a model wrote about the files, never over their code. An
   * empty result says why: when no file has a summary yet, nothing can match.
   */
  suspend fun searchSummaries(query: String, limit: Int): String {
    val hits = service.search(query, limit)
    if (hits.isNotEmpty()) {
      return "Files whose model-written summary or tags match \"$query\" (leads to check, not facts):\n" +
        hits.joinToString("\n") { "- ${it.path}: ${it.summary}" }
    }
    val coverage = service.explainStatus()
    // An explained count of zero means nothing could have matched. Otherwise the query simply
    // missed.
    return if (coverage.cached == 0) {
      "No file has a summary yet: the user has not run Explain this codebase on the map. " +
        "Use search_code instead."
    } else {
      "No file's summary matches \"$query\". Try other words, or search_code."
    }
  }

  /**
   * The model-written summary for one file, or null when nothing current is
   * written for it.
   */
  suspend fun fileSummary(file: String): String? {
    val insight = service.fileInsight(file)
    // A stale summary gives null, the same as no summary. fileDetail instead shows a stale summary
    // with a note.
    return insight?.takeIf { !it.stale }?.summary
  }

  /**
   * The start-here overview, rendered for the given topic.
   */
  suspend fun startHere(topic: String): String =
    OverviewFormatter.renderSection(service.overviewReport(), topic)

  /**
   * What a change could reach: the changed files, the files that call into
   * them and how many calls away, the tests that reach it, and counts per
   * layer. Given an id, it asks about that one function; without one, the
   * service's own change is read.
   */
  suspend fun changeImpact(id: String?): String {
    val impact = if (id == null) {
      service.impact(null, null)
    } else {
      service.nodeImpact(id)
    }
    // A null result means the lookup found nothing to analyze.
    impact ?: return "No function with the id $id is in the index. Use an id exactly as find_symbol or an outline gave it."
    if (impact.changed.isEmpty()) {
      // The service's notes are still returned when nothing changed.
      return (listOf("${impact.label}: nothing changed that the index knows.") + impact.notes).joinToString("\n")
    }
    val result = buildString {
      // States that these are possible calls, not proven effects.
      append(impact.label)
        .append(". Possible calls from static analysis, three calls deep: not proof of every effect at run time.")
        .append('\n').append('\n')
      append("Changed (").append(impact.changed.size).append(" files):").append('\n')
      impact.changed.forEach { f ->
        append("- ").append(f.path).append(" [").append(f.layer).append("]")
          .append(if (f.functions.isEmpty()) "" else ": ${f.functions.joinToString(", ")}").append('\n')
      }
      append('\n')
      append("Reached by a call (").append(impact.affected.size).append(" files; the number is how many calls away):")
        .append('\n')
      // sortedBy is stable, so files at the same level keep the service's order.
      impact.affected.sortedBy(ImpactFile::level).forEach { f ->
        append("- ").append(f.level).append(" · ").append(f.path)
          .append(f.line?.let { ":$it" } ?: "").append(" [").append(f.layer).append("]")
          .append(f.via?.let { " via $it" } ?: "").append('\n')
      }
      // This goes under the header so the section is never left blank.
      if (impact.affected.isEmpty()) append("- nothing in the index calls into what changed").append('\n')
      append('\n')
      append(if (impact.tests.isEmpty()) "No test reaches what changed."
      else "Tests that reach it (${impact.tests.size}): ${impact.tests.joinToString(", ")}")
        .append('\n')
      if (impact.layers.isNotEmpty()) {
        append("By layer: ").append(
          impact.layers.joinToString(
            "; ",
            transform = { "${it.layer}: ${it.changed} changed, ${it.affected} reached" },
          ),
        )
          .append('\n')
      }
      impact.notes.forEach { append(it).append('\n') }
    }
    return result.trimEnd()
  }

  /**
   * The domains a model grouped the code's flows into, with their entities,
   * rules, flows and what they work with. Each rule names the file and line
   * it cites, or says that none was cited.
   */
  suspend fun domains(): String {
    val map = service.domains()
    if (map.domains.isEmpty()) {
      return "No domains are mapped yet: the user can map them from the Codebase map (Start here, What people do with it). Until then, describe_start_here has the domain's words from the docs, and search_code finds the types."
    }
    val text = buildString {
      append("Domains as a model grouped the code's flows").append(if (map.stale) " (the code has changed since)" else "").append(": a reading, not facts from the parser.").append('\n')
      for (domain in map.domains) {
        append('\n')
        append("## ").append(domain.name).append('\n')
        append(domain.summary).append('\n')
        if (domain.entities.isNotEmpty()) {
          append("Entities: ").append(domain.entities.joinToString(", ")).append('\n')
        }
        for (rule in domain.rules) {
          append("- Rule: ").append(rule.text)
            .append(if (rule.file != null) " (${rule.file}${rule.line?.let { ":$it" } ?: ""})" else " (no line cited)")
            .append('\n')
        }
        for (flow in domain.flows) append("- Flow: ").append(flow.name).append('\n')
        if (domain.interactions.isNotEmpty()) append("Works with: ").append(domain.interactions.joinToString("; ")).append('\n')
      }
      for (note in map.notes) append(note).append('\n')
    }
    return text.trimEnd()
  }

  /**
   * The chain of files from one file to another, each step calling into or
   * naming a type of the next, one file per line.
   */
  suspend fun callPath(from: String, to: String): String {
    val path = service.path(from, to)
    // Fewer than two files means there is no chain, and the service's own message is preferred
    // when it gives one.
    if (path.files.size < 2) {
      return path.message ?: "No chain of calls or type references leads from $from to $to in the index."
    }
    // Steps count the links between files: 3 files give 2 steps.
    val steps = path.files.size - 1
    // Two files is exactly one step, so that is the singular case.
    return path.message?.let { "$it\n" }.orEmpty() +
      "From ${path.from} to ${path.to}, $steps step${if (path.files.size == 2) "" else "s"} " +
      "(each file calls into, or names a type of, the next):\n" +
      path.files.mapIndexed { i, file -> "${i + 1}. $file" }.joinToString("\n")
  }
}
