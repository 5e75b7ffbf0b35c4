/*
 * Exposed table caching one document body per workspace and kind, with a fingerprint, model name
 * and update time.
 */
package app.overview

import org.jetbrains.exposed.v1.core.Table

/** Cached documents per workspace, keyed by workspace + kind. */
internal object DocumentsTable : Table("codemap_documents") {
    val workspace = varchar("workspace", 1024)
    val kind = varchar("kind", 20)
    val fingerprint = varchar("fingerprint", 64)
    val body = text("body")
    val model = varchar("model", 200)
    val updatedAt = long("updated_at")
    /**
     * Workspace and kind together form the key, so each pair holds at most one row.
     */
    override val primaryKey = PrimaryKey(workspace, kind)
}
