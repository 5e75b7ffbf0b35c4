/*
 * Exposed table caching one summary body per node, with its hash, model and update time.
 */
package app.overview

import org.jetbrains.exposed.v1.core.Table

/** Cached AI summaries for any node — file or folder. */
internal object SummariesTable : Table("codemap_summaries") {
    val workspace = varchar("workspace", 1024)
    val path = varchar("path", 1024)
    val folder = bool("folder")
    val hash = varchar("hash", 64)
    val body = text("body")
    val model = varchar("model", 200)
    val updatedAt = long("updated_at")
    /**
     * The folder flag is part of the key, so a file and a folder at the same path keep separate
     * rows.
     */
    override val primaryKey = PrimaryKey(workspace, path, folder)
}
