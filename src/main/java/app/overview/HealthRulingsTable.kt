/*
 * Maps health-card rulings onto an Exposed table where the note, file, line and decider columns
 * may be null.
 */
package app.overview

import org.jetbrains.exposed.v1.core.Table
import org.jetbrains.exposed.v1.core.Table.PrimaryKey

/** Stored rulings on health cards, one per workspace and card. */
internal object HealthRulingsTable : Table("codemap_health_rulings") {
    val workspace = varchar("workspace", 1024)
    val card = varchar("card", 512)
    val verdict = varchar("verdict", 20)
    val note = text("note").nullable()
    val file = varchar("file", 1024).nullable()
    val line = integer("line").nullable()
    val evidence = varchar("evidence", 64)
    val decidedBy = varchar("decided_by", 200).nullable()
    val decidedAt = long("decided_at")

    /**
     * Workspace and card together form the key, so each pair holds at most one ruling row.
     */
    override val primaryKey = PrimaryKey(workspace, card)
}
