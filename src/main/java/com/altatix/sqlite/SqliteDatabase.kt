/*
 * Wraps an Exposed connection to one SQLite file. open creates the parent folder and connects with
 * the SQLite JDBC driver. In one transaction it creates the missing tables and writes the schema
 * version into user_version. read and write then run each block in its own transaction.
 */
package com.altatix.sqlite

import java.nio.file.Files
import java.nio.file.Path
import org.jetbrains.exposed.v1.core.Table
import org.jetbrains.exposed.v1.core.statements.StatementType
import org.jetbrains.exposed.v1.jdbc.Database
import org.jetbrains.exposed.v1.jdbc.JdbcTransaction
import org.jetbrains.exposed.v1.jdbc.SchemaUtils
import org.jetbrains.exposed.v1.jdbc.transactions.transaction

/** One SQLite file, its tables created on open, read and written through Exposed transactions. */
class SqliteDatabase private constructor(private val database: Database) {

    /** The tables of a database file at a [version]; [filename] names the file they live in. */
    class Schema(val version: Int, val tables: List<Table>, val filename: String)

    /**
     * read and write both run the block in one Exposed transaction on this database and return its
     * value.
     */
    fun <T> read(block: JdbcTransaction.() -> T): T = transaction(database) { block() }

    fun <T> write(block: JdbcTransaction.() -> T): T = transaction(database) { block() }

    companion object {
        /** Opens (or creates) the file at [path] and creates the tables of [schema] it lacks. */
        fun open(path: Path, schema: Schema): SqliteDatabase {
            // Relative paths are made absolute first, both for the folder and for the JDBC URL.
            path.toAbsolutePath().parent?.let { Files.createDirectories(it) }
            val database = Database.connect("jdbc:sqlite:${path.toAbsolutePath()}", driver = "org.sqlite.JDBC")
            transaction(database) {
                SchemaUtils.create(*schema.tables.toTypedArray())
                // The version is written on every open, after the tables are created, so the file
                // carries the version of the schema it was last opened with.
                exec("PRAGMA user_version = ${schema.version}", explicitStatementType = StatementType.OTHER)
            }
            return SqliteDatabase(database)
        }
    }
}
