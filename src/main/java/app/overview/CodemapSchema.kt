/*
 * Gathers the four codemap cache tables, insights, documents, summaries and health rulings, into
 * one SQLite schema kept in its own file.
 */
package app.overview

import com.altatix.sqlite.SqliteDatabase

/** The dedicated database for the codemap cache. */
internal object CodemapSchema {
    val schema =
        SqliteDatabase.Schema(
            1,
            listOf(
                InsightsTable,
                DocumentsTable,
                SummariesTable,
                HealthRulingsTable,
            ),
            filename = "codemap",
        )
}
