/*
 * Works out which files a code change can reach by walking call edges backwards from the changed
 * functions. analyzeImpact gets a Git review range, turns each changed file's diff hunks into
 * matching indexed functions, and passes them to buildResponse. analyzeNode skips the diff and
 * starts from one node. buildResponse does a breadth-first walk over callers for up to three
 * levels, groups them by file, and adds test files and per-layer counts.
 */
package com.altatix.codemap

import app.overview.ReviewService
import app.overview.Workspace
import com.altatix.client.response.FlowNode
import com.altatix.client.response.ImpactCount
import com.altatix.client.response.ImpactFile
import com.altatix.client.response.ImpactResponse
import kotlin.math.abs

class Impact(
    private val workspace: Workspace,
    private val review: ReviewService?,
) {
    suspend fun analyzeImpact(codeMap: CodeMap, base: String?, head: String?): ImpactResponse {
        // With no review service, returns an empty response with one message instead of failing.
        val q = review ?: return ImpactResponse("No Git range", null, null, emptyList(), emptyList(), emptyList(), emptyList(), listOf("Code review is not available here."))
        val diff = q.fetchReview(base, head)
        val changed = linkedMapOf<String, List<FlowNode>>()
        val notes = mutableListOf<String>()

        for ((path, from, kind) in diff.changedFiles) {
            // Deleted files get a note but no entry in changed, so they start no walk.
            if (kind == "deleted") {
                notes.add("$path was deleted; its old callers are not in the index any more.")
                continue
            }

            // If the per-file diff fetch fails, there are no hunks and the path maps to an empty
            // list; it still counts as changed.
            val hunks = runCatching { q.fetchFileDiff(diff.base.rev, diff.head.rev, path, from).functions }.getOrDefault(emptyList())
            val candidates = codeMap.functions.values.filter { it.file == path && it.type != "class" }
            // Pick the node closest to each changed function's start line when several share its name.
            val matches = hunks
                .filter { it.status != "removed" }
                .mapNotNull { hunk ->
                    val method = hunk.name.substringAfterLast('.').substringBefore('(')
                    // A hunk named "Foo.bar(int)" becomes "bar" and is compared with labels
                    // stripped at '('. The nearest start line wins; when headStart is null every
                    // distance is zero and the first candidate is kept.
                    candidates.filter { it.label.substringBefore('(') == method }
                        .minByOrNull { abs(it.startLine - (hunk.headStart ?: it.startLine)) }
                }
            // Two hunks that resolve to the same node give one entry.
            changed[path] = matches.distinctBy { it.id }
        }

        if (diff.head.sha != null) notes.add("Callers come from the index of the files on disk, which may differ from ${diff.head.label}.")
        return buildResponse(codeMap, changed, "${diff.base.label} → ${diff.head.label}", diff.base.rev, diff.head.rev, notes)
    }

    fun analyzeNode(codeMap: CodeMap, nodeId: String): ImpactResponse? {
        val node = codeMap.functions[nodeId] ?: return null
        return buildResponse(
            codeMap,
            linkedMapOf(node.file to listOf(node)),
            "If ${listOf(node.owner, node.label).filter(String::isNotEmpty).joinToString(".") } changes",
            null,
            null,
            emptyList(),
        )
    }

    private fun buildResponse(
        codeMap: CodeMap,
        changed: Map<String, List<FlowNode>>,
        label: String,
        base: String?,
        head: String?,
        messages: List<String>,
    ): ImpactResponse {
        val callerFiles = linkedMapOf<String, Reach>()
        // Seeding seen with the changed ids keeps the walk from returning to them.
        val seen = changed.values.flatten().map { it.id }.toMutableSet()
        var frontier = changed.values.flatten()

        // Walk callers up to three levels away from the changed nodes.
        for (level in 1..3) {
            val next = mutableListOf<FlowNode>()
            for (node in frontier) {
                for (edge in workspace.flowEdges(node.id, true)) {
                    if (edge.type != "call") continue
                    val caller = codeMap.functions[edge.from] ?: continue
                    if (caller.file !in changed) {
                        // The first caller found in a file fixes its level, via and line. Callers
                        // found later at a deeper level are not added to its functions.
                        val item = callerFiles.getOrPut(caller.file) {
                            Reach(level, linkedSetOf(), "${nodeName(caller)} → ${nodeName(node)}", edge.line)
                        }
                        if (item.level == level) item.functions.add(nodeName(caller))
                    }
                    // Callers inside changed files still join the next frontier, so chains through
                    // them are followed.
                    if (seen.add(caller.id)) next.add(caller)
                }
            }
            frontier = next
            if (frontier.isEmpty()) break
        }

        // Changed files are level 0, and startLine is their earliest matched node, or null when
        // none matched.
        val changedFiles = changed.map { (path, nodes) ->
            ImpactFile(path, 0, layerOf(codeMap, path), nodes.map { nodeName(it) }, startLine = nodes.minOfOrNull { it.startLine })
        }
        val reachFiles = callerFiles.entries
            .sortedWith(compareBy<MutableMap.MutableEntry<String, Reach>>({ it.value.level }, { it.key }))
            .map { (path, reach) ->
                ImpactFile(path, reach.level, layerOf(codeMap, path), reach.functions.toList().take(6), reach.via, reach.line)
            }
        val allReached = changedFiles + reachFiles
        // Tests are taken from every reached file, including files cut by the cap below.
        val tests = allReached.map { it.path }.filter { codeMap.files[it]?.category == "test" }
        // Counts per layer how many files changed (level 0) and how many were reached (level above
        // 0).
        val layerCounts = allReached.groupBy { it.layer }.map { (layer, items) ->
            ImpactCount(layer, items.count { it.level == 0 }, items.count { it.level > 0 })
        }.sortedWith(compareBy<ImpactCount> { it.layer })

        // With 450 reached files, 400 are listed and the message reads "50 more affected files are
        // not listed."
        val cap = 400
        return ImpactResponse(label, base, head, changedFiles, reachFiles.take(cap), tests, layerCounts,
            messages + listOfNotNull(if (reachFiles.size > cap) "${reachFiles.size - cap} more affected files are not listed." else null))
    }

    private fun nodeName(node: FlowNode): String = listOf(node.owner, node.label).filter(String::isNotEmpty).joinToString(".")
    /**
     * Paths missing from codeMap.files fall back to "core".
     */
    private fun layerOf(codeMap: CodeMap, path: String): String = codeMap.files[path]?.let { codeMap.layerOf(it) } ?: "core"

    /**
     * via holds the first "caller → callee" step that reached the file, and line holds that edge's
     * line.
     */
    private class Reach(val level: Int, val functions: LinkedHashSet<String>, val via: String, val line: Int)

    companion object
}
