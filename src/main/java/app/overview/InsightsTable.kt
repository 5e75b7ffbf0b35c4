/*
 * Exposed table caching per-file insights: a summary, tags, an optional complexity and note, plus
 * the hash, model and prompt version they came from.
 */
package app.overview

import org.jetbrains.exposed.v1.core.Table

/** Cached per-file AI insights, keyed by workspace + path. */
internal object InsightsTable : Table("codemap_insights") {
    val workspace = varchar("workspace", 1024)
    val path = varchar("path", 1024)
    val hash = varchar("hash", 64)
    val summary = text("summary")
    val tags = text("tags")
    val complexity = varchar("complexity", 20).nullable()
    val note = text("note").nullable()
    val model = varchar("model", 200)
    val promptVersion = integer("prompt_version")
    val updatedAt = long("updated_at")
    /**
     * Keyed on workspace and path only, so each file keeps one insight row, whatever its hash.
     */
    override val primaryKey = PrimaryKey(workspace, path)
}
