/*
 * Converts an OverviewExplainer explanation into KnowledgeEntry drafts and reconciles them with
 * one file of a KnowledgeStore. buildEntries only computes: ids are the kind plus a slug, and
 * anchors come from the CodeMap. syncEntries compares the drafts with the stored entries by id,
 * then deletes, logs, writes and rebuilds the index. mergeEntries serves the ai case of that sync,
 * and shorten names workflows and rules.
 */
package app.overview

import com.altatix.codemap.CodeMap
import com.altatix.codemap.SummaryStatement
import com.altatix.codemap.knowledge.KnowledgeEntry
import com.altatix.codemap.overview.OverviewExplainer

/**
 * Turn an explanation (domain terms + workflows + rules, shaped by the prose reader,
 * [OverviewExplainer]) into knowledge entries, and keep them in sync.
 *
 * The identity and the anchors of an entry are computed from the explanation itself.
 *
 *  - [buildEntries] deterministically builds the entries a reading yields, anchored and
 *    identified from the explanation itself.
 *  - [syncEntries] writes them against what's already on disk: a `read` entry is
 *    re-written, an `ai` entry gets the new reading merged in, a `read` entry from the
 *    same source that vanished is removed, and anything else (or anything hidden) is
 *    left alone.
 */
object ExplanationEntries {

    /**
     * Build entry drafts from an explanation: concept terms (`concept-…`), workflows
     * (`flow-…`), and rules (`rule-…`), each anchored to the paths its statement cites.
     * Anchors whose path is not in [map] are dropped. Entries with an empty slug and
     * duplicate ids are left out.
     */
    fun buildEntries(
        map: CodeMap,
        file: String,
        explanation: OverviewExplainer.Explanation,
        source: String?,
        topic: String,
    ): List<KnowledgeEntry> {
        // Every entry from one reading shares the origin read and the same model, updated and
        // source values. Only kind, title, aliases, anchors and the single statement differ. A
        // name whose slug is empty yields an id such as "concept-", which the final filter drops.
        fun entry(kind: String, name: String, statement: SummaryStatement, aliases: List<String> = emptyList()): KnowledgeEntry =
            KnowledgeEntry(
                id = "$kind-${TextHasher.slugify(name)}",
                kind = kind,
                title = name,
                origin = "read",
                aliases = aliases,
                anchors = AnchorResolver.toAnchors(map, listOf(statement)).filter { map.files[it.path] != null },
                statements = listOf(statement),
                model = source,
                updated = topic,
                source = file,
            )

        val entries = mutableListOf<KnowledgeEntry>()
        explanation.domain.forEach { term ->
            entries += entry("concept", term.term, term.meaning, listOf(term.term))
        }
        // Since the kind prefixes every id, duplicates can only occur within one kind, for example
        // two workflows whose shortened texts slugify alike. The first one listed survives.
        explanation.workflows.forEach { wf ->
            entries += entry("flow", shorten(wf.text), wf)
        }
        explanation.rules.forEach { r ->
            entries += entry("rule", shorten(r.text), r)
        }
        // Drop empty-slug ids and duplicates, preserving entry order.
        return entries.filter { it.id.substringAfter('-').isNotEmpty() }.distinctBy { it.id }
    }

    /**
     * Write the derived entries against what the file already holds, idempotently.
     * Per derived entry, by what's on disk: not there → write; a `read` that isn't
     * hidden → re-write the generated content; an `ai` entry that isn't hidden → merge
     * the new reading into it; anything else → leave it alone. A `read` entry from this
     * [source] that didn't come back this read is removed.
     *
     * Changes are written to the log: a new fact gets no line, a wording change records
     * the text it replaced, and a vanishing fact records what it said. Returns the
     * number of entries written this read.
     */
    fun syncEntries(sink: KnowledgeStore, file: String, source: String, entries: List<KnowledgeEntry>): Int {
        // If the disk holds duplicate ids, the last one listed is the one compared.
        val existing = sink.listEntries(file).associateBy { it.id }
        val kept = mutableListOf<KnowledgeEntry>()
        for (e in entries) {
            val prior = existing[e.id]
            when {
                prior == null -> kept += e
                // A visible `read` entry is replaced wholesale by the new draft; hidden entries
                // and any other origin fall to the empty branch and are never written.
                prior.origin == "read" && !prior.hidden -> kept += e
                prior.origin == "ai" && !prior.hidden -> kept += mergeEntries(prior, e)
                else -> {}
            }
        }
        // Removal: a read-born entry that didn't come back this read.
        val keptIds = entries.mapTo(HashSet()) { it.id }
        // Only `read` entries from this same source can be removed, so entries from other sources
        // and `ai` entries survive a read that no longer yields them.
        val removed = existing.values.filter { it.origin == "read" && it.source == source && it.id !in keptIds }
        // Returning here skips the schema, index and log writes, so a read that changes nothing
        // leaves the file untouched.
        if (kept.isEmpty() && removed.isEmpty()) return 0
        // keptIds is built from all drafts, not from kept. So a hidden read entry that this
        // reading still yields is neither rewritten nor deleted.
        removed.forEach { sink.deleteEntry(file, it.id) }
        // Diff old vs new statement wording per re-read entry; new entries get no line.
        kept.forEach { e ->
            val oldStmts = existing[e.id]?.statements?.map { it.text }.orEmpty()
            val newStmts = e.statements.map { it.text }
            // Only old texts missing from the new ones count. A merged `ai` entry keeps all its
            // old texts, so it never logs a rewording.
            val removedStmts = oldStmts - newStmts.toSet()
            if (removedStmts.isNotEmpty()) {
                // Example: old statements A and B, new statements B and C. The log line reads
                // "rule-x · was: A".
                sink.appendLog(file, "reworded", "${e.id} · was: ${removedStmts.joinToString(" / ")}")
            }
        }
        // Vanished entries are logged with what they said.
        removed.forEach { e ->
            sink.appendLog(file, "gone", "${e.id} · was: ${e.statements.joinToString(" / ") { it.text }}")
        }
        // Entries are written before the index is rebuilt from a fresh listing, so the index
        // reflects both these writes and the deletions above.
        kept.forEach { sink.writeEntry(file, it) }
        sink.ensureSchema(file)
        // The index is built from a fresh listing rather than from kept, so it also covers
        // untouched entries, such as hidden ones or those from other sources.
        sink.writeIndex(file, sink.listEntries(file))
        // Counts only kept entries per kind, in EntryKinds order. Example: 2 concepts and 3 rules
        // kept with 1 removed gives "2 concepts, 3 rules from the model · 1 gone". Removals alone
        // give "nothing from the model · 1 gone".
        val counts = EntryKinds.kinds.mapNotNull { t ->
            val n = kept.count { it.kind == t }
            // The plural is always a bare "s", e.g. "2 concepts, 3 rules".
            if (n == 0) null else "$n $t" + "s"
        }.joinToString(", ").ifEmpty { "nothing" }
        sink.appendLog(file, "read", counts + " from the $source" + (if (removed.isEmpty()) "" else " · ${removed.size} gone"))
        // Removals are not counted, so a read that only deletes returns 0 even though the file was
        // written.
        return kept.size
    }

    /** Merge a fresh read into an existing entry: anchors union, statements appended + deduped. */
    fun mergeEntries(old: KnowledgeEntry, new: KnowledgeEntry): KnowledgeEntry {
        // `distinctBy` keeps the first match, so an old statement wins over a new one with the
        // same text.
        val statements = (old.statements + new.statements).distinctBy { it.text }
        // distinct compares anchors by equality, so an anchor present in both keeps one copy, with
        // the old anchors' order first.
        val anchors = (old.anchors + new.anchors).distinct()
        // copy keeps the stored id, title, origin, hidden flag and every other field; only
        // statements and anchors change.
        return old.copy(statements = statements, anchors = anchors)
    }

    /** A short name from a fact's text: its head clause, or a cut at a word boundary within 72 chars. */
    fun shorten(text: String): String {
        // Trailing periods go before measuring, so "Runs nightly." becomes "Runs nightly".
        val t = text.trim().trimEnd('.')
        if (t.length <= 72) return t
        // Separators before index 16 or past 72 are ignored. The earliest remaining one gives the
        // shortest head clause.
        val cuts = listOf(": ", "; ", ", ", " — ").map { t.indexOf(it) }.filter { it in 16..72 }
        // Example: a 90-character text with ": " at 10 and ", " at 40. The colon lies below 16 and
        // is ignored, so the name is the first 40 characters.
        if (cuts.isNotEmpty()) return t.substring(0, cuts.min())
        // If there is no space after index 0 within the first 72 chars, the name is hard-cut at
        // 72.
        val sp = t.lastIndexOf(' ', 72)
        // lastIndexOf searches backward from index 72, so a space at exactly 72 still counts. An
        // sp of 0 or -1 falls back to the hard cut.
        return t.substring(0, if (sp > 0) sp else 72)
    }
}
