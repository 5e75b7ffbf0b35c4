package app.overview

import com.altatix.client.response.FlowEdge
import com.altatix.client.response.FlowNode
import com.altatix.client.response.TypeLink
import com.altatix.codemap.CodeMap

class CallGraphIndex(
  private val codeMap:   CodeMap,
  typeLinks: List<TypeLink>,
  flowEdges: List<FlowEdge>,
) {
  // simple-name dependency name or node owner → files it links to (file-level; no symbol resolution).
  private val ownerTargets  = HashMap<String, MutableSet<String>>()
  // simple-name dependency name → (linking file → link count).
  private val fromCounts    = HashMap<String, MutableMap<String, Int>>()

  // Cross-file direct call edges: calleeOwner → (callerFile → call count).
  private val crossFileCalls = HashMap<String, MutableMap<String, Int>>()

  init {
    for (link in typeLinks) {
      // Keyed by the last dot segment, so `a.Basket` and `b.Basket` merge under "Basket".
      val simple = link.name.substringAfterLast('.')
      ownerTargets.getOrPut(simple) { HashSet() }.add(link.to)
      fromCounts.getOrPut(simple) { HashMap() }
        .merge(link.from, 1) { a, b -> a + b }
    }
    // Map each flow node's owner to its declaring file.
    for (node in codeMap.functions.values) {
      if (node.owner.isNotEmpty()) {
        // Owners share this map with the type-link names. An owner equal to a simple name adds to
        // the same set.
        ownerTargets.getOrPut(node.owner) { HashSet() }.add(node.file)
      }
    }

    // Cross-file direct call edges.
    for (edge in flowEdges) {
      // Only "call" edges count. Edges whose endpoints are not both in flowNodes are skipped, and
      // same-file calls add no related file.
      if (edge.type != "call") continue
      val callee = codeMap.functions[edge.to] ?: continue
      val caller = codeMap.functions[edge.from]  ?: continue
      if (callee.owner.isNotEmpty() && caller.file != callee.file) {
        crossFileCalls.getOrPut(callee.owner) { HashMap() }
          .merge(caller.file, 1) { a, b -> a + b }
      }
    }
  }

  /** Keeps only the dependency names that resolve to ≥1 known file path. */
  fun filterKnown(depNames: Collection<String>): List<String> =
    depNames.filter { name ->
      ownerTargets[name]?.any { it in codeMap.files } == true
    }

  /**
   * Returns a ranked list of related file paths for [depNames]:
   * known targets first (sorted), then other known caller files (by frequency desc, then path asc).
   */
  fun expandRelated(depNames: Collection<String>): List<String> {
    val knownTargets = depNames
      .flatMap { ownerTargets[it] ?: emptySet() }
      .filter  { it in codeMap.files }
      .distinct()
      .sorted()
    val knownSet = knownTargets.toHashSet()

    // Aggregate caller file-frequency across all dep names (typeLinks + direct call edges).
    val freq = HashMap<String, Int>()
    for (name in depNames) {
      fromCounts[name]?.forEach { (file, count) ->
        freq.merge(file, count) { a, b -> a + b }
      }
      crossFileCalls[name]?.forEach { (file, count) ->
        freq.merge(file, count) { a, b -> a + b }
      }
    }
    // Known caller files not already in knownSet.
    val callerFiles = freq.entries
      .filter { it.key in codeMap.files && it.key !in knownSet }
      .sortedWith(compareByDescending<Map.Entry<String, Int>> { it.value }.thenBy { it.key })
      .map { it.key }

    return knownTargets + callerFiles
  }
}
