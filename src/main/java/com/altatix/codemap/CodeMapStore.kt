/*
 * Stores per-workspace code-map data in SQLite through Exposed tables: file insights, named
 * documents, file and folder summaries, and health rulings. Every save runs one database.write
 * that first deletes the rows under the same key and then inserts fresh ones, so a save replaces
 * earlier data instead of adding to it. Insights are the only data kept in memory: reads go
 * through a per-workspace cache, and each insight write bumps a generation counter and then evicts
 * the entry. Tags and summary bodies are stored as JSON, and text that fails to parse is read back
 * as empty values.
 */
package com.altatix.codemap

import app.overview.DocumentsTable
import app.overview.HealthRulingsTable
import app.overview.InsightsTable
import app.overview.SummariesTable
import com.altatix.client.Json
import com.altatix.codemap.health.StoredRuling
import com.altatix.sqlite.SqliteDatabase
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import org.jetbrains.exposed.v1.core.ResultRow
import org.jetbrains.exposed.v1.core.and
import org.jetbrains.exposed.v1.core.eq
import org.jetbrains.exposed.v1.core.inList
import org.jetbrains.exposed.v1.core.statements.InsertStatement
import org.jetbrains.exposed.v1.jdbc.deleteWhere
import org.jetbrains.exposed.v1.jdbc.insert
import org.jetbrains.exposed.v1.jdbc.selectAll

/**
 * Reads and writes code-map insights, documents, summaries and health rulings, each keyed per workspace.
 *
 * [insightsByPath] is cached per workspace; every insight write drops that workspace's cache entry.
 */
class CodeMapStore(private val database: SqliteDatabase) {

    /** Insights cached per workspace, built from the first read of that workspace. */
    private val cache = ConcurrentHashMap<String, Map<String, StoredInsight>>()

    /** Bumped after every insight write, before the cache entry is dropped. */
    private val generation = AtomicLong()

    /**
     * On a miss, the generation is captured before loading and the map is published with
     * putIfAbsent, so concurrent loaders share the first stored map. If a write bumped the
     * generation during the load (for example, seen is 3 and a write makes it 4), the map may
     * predate that write. The entry is then removed, but only if it is still this instance, and
     * the map is still returned to this caller.
     */
    fun insightsByPath(workspace: String): Map<String, StoredInsight> = cache[workspace] ?: run {
        val seen = generation.get()
        // loadInsights opens no transaction of its own, so it must run inside this read.
        val store = database.read { loadInsights(workspace) }
        (cache.putIfAbsent(workspace, store) ?: store).also { if (generation.get() != seen) cache.remove(workspace, it) }
    }

    fun saveInsights(workspace: String, insights: List<StoredInsight>) {
        // An empty batch touches neither the database nor the cache, so the generation stays
        // unchanged.
        if (insights.isEmpty()) return
        database.write {
            // Only rows for the incoming paths are replaced, so insights for other paths in the
            // workspace remain.
            InsightsTable.deleteWhere { (InsightsTable.workspace eq workspace) and (InsightsTable.path inList insights.map { it.path }) }
            // One timestamp is shared by every row in the batch.
            val now = System.currentTimeMillis()
            for (insight in insights) {
                InsightsTable.insert {
                    it[InsightsTable.workspace] = workspace
                    it[InsightsTable.path] = insight.path
                    it[InsightsTable.hash] = insight.hash
                    it[InsightsTable.summary] = insight.summary
                    // Tags are written as a JSON array, which parseTags reads back.
                    it[InsightsTable.tags] = Json.write(insight.tags)
                    it[InsightsTable.complexity] = insight.complexity
                    it[InsightsTable.note] = insight.note
                    it[InsightsTable.model] = insight.model
                    it[InsightsTable.promptVersion] = insight.promptVersion
                    it[InsightsTable.updatedAt] = now
                }
            }
        }
        // The increment comes before the eviction. A loader that captured the old generation but
        // publishes after this removal sees the mismatch and evicts its own entry. A loader that
        // publishes earlier is cleared by the next line.
        generation.incrementAndGet()
        cache.remove(workspace)
    }

    /** Drops the stored insights whose paths are not in [paths]. */
    fun removeInsightsExcept(workspace: String, paths: Set<String>) {
        // The stale set comes from the cached or freshly loaded map, not from a new query. It is
        // the stored keys minus the keep set, so paths in the keep set that were never stored have
        // no effect.
        val stale = insightsByPath(workspace).keys - paths
        if (stale.isEmpty()) return
        // For example, 1200 stale paths become three deletes of 500, 500 and 200 paths, all inside
        // one write.
        database.write {
            // Chunked: a large workspace's stale set can exceed SQLite's bind-variable limit.
            stale.chunked(500).forEach { chunk ->
                InsightsTable.deleteWhere { (InsightsTable.workspace eq workspace) and (InsightsTable.path inList chunk) }
            }
        }
        // The same increment-then-evict order as in saveInsights keeps an in-flight load from
        // caching the rows just deleted.
        generation.incrementAndGet()
        cache.remove(workspace)
    }

    /**
     * Returns null when nothing is stored for the workspace and kind pair. The kind is taken from
     * the argument, not read from the row.
     */
    fun findDocument(workspace: String, kind: String): StoredDocument? = database.read {
        DocumentsTable.selectAll()
            .where { (DocumentsTable.workspace eq workspace) and (DocumentsTable.kind eq kind) }
            .firstOrNull()
            ?.let {
                StoredDocument(
                    kind = kind,
                    fingerprint = it[DocumentsTable.fingerprint],
                    body = it[DocumentsTable.body],
                    model = it[DocumentsTable.model],
                    updatedAt = it[DocumentsTable.updatedAt],
                )
            }
    }

    /**
     * The row is deleted and reinserted inside one write, and updatedAt is the time of this call.
     */
    fun saveDocument(workspace: String, kind: String, fingerprint: String, body: String, model: String) = database.write {
        DocumentsTable.deleteWhere { (DocumentsTable.workspace eq workspace) and (DocumentsTable.kind eq kind) }
        DocumentsTable.insert {
            it[DocumentsTable.workspace] = workspace
            it[DocumentsTable.kind] = kind
            it[DocumentsTable.fingerprint] = fingerprint
            it[DocumentsTable.body] = body
            it[DocumentsTable.model] = model
            it[DocumentsTable.updatedAt] = System.currentTimeMillis()
        }
    }

    /**
     * The folder flag is part of the key, so one path can hold both a file summary and a folder
     * summary.
     */
    fun findSummary(workspace: String, path: String, folder: Boolean): StoredSummary? = database.read {
        SummariesTable.selectAll()
            .where { (SummariesTable.workspace eq workspace) and (SummariesTable.path eq path) and (SummariesTable.folder eq folder) }
            .firstOrNull()
            ?.toSummary()
    }

    /**
     * Every summarised file (folders excluded) that has "what" statements, mapped to those
     * statements joined into one string.
     */
    fun summaryTextsByPath(workspace: String): Map<String, String> = database.read {
        // Rows are mapped inside the read, but filtering and joining happen afterwards in memory.
        // For example, "what" texts "A" and "B" become "A B", and a summary with no "what"
        // statements is dropped.
        SummariesTable.selectAll()
            .where { (SummariesTable.workspace eq workspace) and (SummariesTable.folder eq false) }
            .map { it.toSummary() }
    }.filter { it.what.isNotEmpty() }
        .associate { summary -> summary.path to summary.what.joinToString(" ") { it.text } }

    /**
     * The statement lists and findings are packed into one JSON body. The path, folder flag, hash
     * and model are stored as their own columns.
     */
    fun saveSummary(workspace: String, summary: StoredSummary) = database.write {
        SummariesTable.deleteWhere { (SummariesTable.workspace eq workspace) and (SummariesTable.path eq summary.path) and (SummariesTable.folder eq summary.folder) }
        SummariesTable.insert {
            it[SummariesTable.workspace] = workspace
            it[SummariesTable.path] = summary.path
            it[SummariesTable.folder] = summary.folder
            it[SummariesTable.hash] = summary.hash
            it[SummariesTable.body] = Json.write(SummaryBody(summary.what, summary.how, summary.aware, summary.findings))
            it[SummariesTable.model] = summary.model
            it[SummariesTable.updatedAt] = System.currentTimeMillis()
        }
    }

    /**
     * A body that cannot be parsed becomes a SummaryBody with all empty lists. The column values
     * still fill the result, so the row is kept rather than failing the whole read.
     */
    private fun ResultRow.toSummary(): StoredSummary {
        val payload = runCatching { Json.mapper.readValue(this[SummariesTable.body], SummaryBody::class.java) }
            .getOrDefault(SummaryBody())
        return StoredSummary(this[SummariesTable.path], this[SummariesTable.folder], this[SummariesTable.hash],
            payload.what, payload.how, payload.aware, this[SummariesTable.model], payload.findings)
    }

    /** The rulings currently on file for [workspace], keyed by card id. */
    fun rulingsByCard(workspace: String): Map<String, StoredRuling> = database.read {
        // With associate, if two rows share a card, the later one wins in the map.
        HealthRulingsTable.selectAll()
            .where { HealthRulingsTable.workspace eq workspace }
            .associate {
                it[HealthRulingsTable.card] to StoredRuling(
                    card = it[HealthRulingsTable.card],
                    verdict = it[HealthRulingsTable.verdict],
                    note = it[HealthRulingsTable.note],
                    file = it[HealthRulingsTable.file],
                    line = it[HealthRulingsTable.line],
                    evidence = it[HealthRulingsTable.evidence],
                    by = it[HealthRulingsTable.decidedBy],
                    at = it[HealthRulingsTable.decidedAt],
                )
            }
    }

    /** Files a ruling, replacing any earlier one for the same card. */
    fun saveRuling(workspace: String, ruling: StoredRuling) = database.write {
        // Delete and insert run in one write, so each workspace and card pair ends with just this
        // ruling.
        HealthRulingsTable.deleteWhere { (HealthRulingsTable.workspace eq workspace) and (HealthRulingsTable.card eq ruling.card) }
        HealthRulingsTable.insert {
            it[HealthRulingsTable.workspace] = workspace
            it[HealthRulingsTable.card] = ruling.card
            it[HealthRulingsTable.verdict] = ruling.verdict
            it[HealthRulingsTable.note] = ruling.note
            it[HealthRulingsTable.file] = ruling.file
            it[HealthRulingsTable.line] = ruling.line
            it[HealthRulingsTable.evidence] = ruling.evidence
            it[HealthRulingsTable.decidedBy] = ruling.by
            it[HealthRulingsTable.decidedAt] = ruling.at
        }
    }

    /** Lifts a ruling, returning the number of rows removed. No history is kept. */
    fun deleteRuling(workspace: String, card: String): Int = database.write {
        // Returns 0 when no ruling was on file for the card.
        HealthRulingsTable.deleteWhere { (HealthRulingsTable.workspace eq workspace) and (HealthRulingsTable.card eq card) }
    }

    /**
     * Rows are keyed by path, and the map is what insightsByPath caches for the workspace.
     */
    private fun loadInsights(workspace: String): Map<String, StoredInsight> = InsightsTable.selectAll()
        .where { InsightsTable.workspace eq workspace }
        .associate { row ->
            val path = row[InsightsTable.path]
            path to StoredInsight(
                path = path,
                hash = row[InsightsTable.hash],
                summary = row[InsightsTable.summary],
                tags = parseTags(row),
                complexity = row[InsightsTable.complexity],
                note = row[InsightsTable.note],
                model = row[InsightsTable.model],
                promptVersion = row[InsightsTable.promptVersion],
            )
        }

    /**
     * Tags that cannot be parsed become an empty list, so one bad row does not fail the load of
     * every insight.
     */
    private fun parseTags(row: ResultRow): List<String> =
        runCatching { Json.mapper.readValue(row[InsightsTable.tags], Array<String>::class.java).toList() }
            .getOrDefault(emptyList())

    /** The statement lists and findings stored as JSON in a summary row's body. */
    internal data class SummaryBody(
        val what: List<SummaryStatement> = emptyList(),
        val how: List<SummaryStatement> = emptyList(),
        val aware: List<SummaryStatement> = emptyList(),
        val findings: List<StoredFinding> = emptyList(),
    )
}
