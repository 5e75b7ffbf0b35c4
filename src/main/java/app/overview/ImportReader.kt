/*
 * Parses the source into a syntax tree, keeps the nodes whose type is an import kind for the
 * language, and runs that language's pattern over each node's text to pull out the specifier.
 * Languages with no rule yield no imports. Nodes the pattern doesn't fit are dropped, which is how
 * a Ruby or Lua call other than require is skipped.
 */
package app.overview

import com.altatix.sourceparser.Language

/** Reads the raw import specifiers of a source file from its syntax tree, as written. */
object ImportReader {
    /** Per language: the node kinds of an import and the pattern whose first group is the specifier. */
    private val rules: Map<Language, Pair<Set<String>, Regex>> = mapOf(
        Language.KOTLIN to (setOf("import_header") to Regex("""import\s+([\w.`]+)""")),
        Language.JAVA to (setOf("import_declaration") to Regex("""import\s+(?:static\s+)?([\w.]+)""")),
        Language.SCALA to (setOf("import_declaration") to Regex("""import\s+([\w.]+)""")),
        Language.PYTHON to (setOf("import_statement", "import_from_statement") to Regex("""^(?:from|import)\s+([\w.]+)""")),
        Language.GO to (setOf("import_spec") to Regex(""""([^"]+)"""")),
        Language.RUST to (setOf("use_declaration") to Regex("""use\s+(?:::)?(\w+)""")),
        Language.SWIFT to (setOf("import_declaration") to Regex("""import\s+(?:\w+\s+)?([\w.]+)""")),
        Language.RUBY to (setOf("call") to Regex("""^require\s*\(?\s*["']([^"']+)""")),
        Language.PHP to (setOf("namespace_use_declaration") to Regex("""use\s+(?:function\s+|const\s+)?\\?([\w\\]+)""")),
        Language.CSHARP to (setOf("using_directive") to Regex("""using\s+(?:static\s+)?([\w.]+)""")),
        Language.C to (setOf("preproc_include") to Regex("""#\s*include\s*[<"]([^>"]+)""")),
        Language.CPP to (setOf("preproc_include") to Regex("""#\s*include\s*[<"]([^>"]+)""")),
        Language.DART to (setOf("import_or_export") to Regex("""["']([^"']+)["']""")),
        Language.LUA to (setOf("function_call") to Regex("""^require\s*\(?\s*["']([^"']+)""")),
    )

    /**
     * Shared by TypeScript, TSX and JavaScript: group 1 is the module of an `import` or `export …
     * from`, and group 2 that of `require("…")`.
     */
    private val scriptRule = setOf("import_statement", "export_statement", "call_expression") to
        Regex("""^(?:import\b[^"'`]*|export\b[^"'`]*\bfrom\s*)["']([^"']+)["']|^require\s*\(\s*["']([^"']+)["']""")

    fun imports(language: Language, source: String): List<String> {
        val (kinds, pattern) = rules[language] ?: when (language) {
            Language.TYPESCRIPT, Language.TSX, Language.JAVASCRIPT -> scriptRule
            else -> return emptyList()
        }
        val tree = CommandFactory.parse(language.id, source)
        // The first non-empty group is the specifier, with a trailing dot trimmed, so Java `import
        // java.util.*` gives java.util. Rust keeps only the first segment: `use std::io` gives
        // std.
        return tree.root.descendants().filter { it.type in kinds }
            .mapNotNull { node -> pattern.find(tree.textOf(node))?.groupValues?.drop(1)?.firstOrNull { it.isNotEmpty() }?.trimEnd('.') }
            .toList()
    }
}
