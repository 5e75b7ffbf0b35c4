/*
 * Records the line of every TOML table header and key. parse first checks that Jackson's TOML
 * mapper accepts the text. It then scans line by line with regexes, tracking the current table so
 * each entry gets the table path it sits under.
 */
package com.altatix.projectmodel

import tools.jackson.dataformat.toml.TomlMapper

/** The table headers and key/value entries of a TOML file, each with its 1-based line. */
class TomlTree private constructor(val tables: List<Table>, val entries: List<Entry>) {
    class Table(val names: List<String>, val line: Int)

    /** `key = value` under [table]; [value] is the raw text after `=`, multi-line arrays and tables joined. */
    class Entry(val table: List<String>, val key: List<String>, val line: Int, val value: String) {
        val path: List<String> get() = table + key
    }

    fun findTable(names: List<String>): Table? = tables.firstOrNull { it.names == names }

    companion object {
        private val header = Regex("""^\[\[?\s*([^\]]+?)\s*]]?\s*(#.*)?$""")
        private val assignment = Regex("""^((?:"[^"]*"|'[^']*'|[A-Za-z0-9_.\- ]+?))\s*=\s*(.*)$""")

        /** Null when the text is no valid TOML. */
        fun parse(text: String): TomlTree? {
            // The parsed tree is discarded; this call only rejects invalid TOML before the line
            // scan.
            runCatching { TomlMapper().readTree(text) }.getOrNull() ?: return null
            val tables = ArrayList<Table>()
            val entries = ArrayList<Entry>()
            // Entries before any header belong to the root, with an empty table path.
            var table = emptyList<String>()
            val lines = text.lines()
            var index = 0
            while (index < lines.size) {
                val line = lines[index].trim()
                // start keeps the entry's own line while index moves past continuation lines.
                val start = index++
                if (line.isEmpty() || line.startsWith("#")) continue
                // Both `[a.b]` and `[[a.b]]` match, with an optional trailing comment, so each
                // element of an array of tables adds its own Table with the same names.
                header.matchEntire(line)?.let {
                    table = names(it.groupValues[1])
                    tables += Table(table, start + 1)
                    continue
                }
                // Lines that are neither a header nor `key = value` are skipped.
                val match = assignment.matchEntire(line) ?: continue
                var value = match.groupValues[2]
                // An array or inline table goes on until its brackets close.
                while (depth(value) > 0 && index < lines.size) value += "\n" + lines[index++].trim()
                entries += Entry(table, names(match.groupValues[1]), start + 1, value)
            }
            return TomlTree(tables, entries)
        }

        /**
         * Splits on dots outside quotes and strips the quotes: `a."b.c".d` gives a, b.c, d.
         */
        private fun names(dotted: String): List<String> =
            Regex(""""[^"]*"|'[^']*'|[^.]+""").findAll(dotted).map { it.value.trim().trim('"', '\'') }.toList()

        /**
         * Counts brackets and braces still open, ignoring those in quotes and stopping at a
         * comment. `[1, [2, 3]` gives 1, so the next line is appended.
         */
        private fun depth(value: String): Int {
            var depth = 0
            var quote: Char? = null
            for (c in value) when {
                quote != null -> if (c == quote) quote = null
                c == '"' || c == '\'' -> quote = c
                c == '#' -> break
                c == '[' || c == '{' -> depth++
                c == ']' || c == '}' -> depth--
            }
            return depth
        }
    }
}
