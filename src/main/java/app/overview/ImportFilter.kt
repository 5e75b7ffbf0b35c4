package app.overview

import com.altatix.sourceparser.Language

/**
 * Extracts import specifiers from source via [ImportReader] and filters them: specifiers starting with `.` or
 * `/` are dropped, and for Rust so are the path roots in [rustRootNames]. An unknown language or a failing
 * reader yields no imports.
 */
object ImportFilter {
    fun extractImports(
        languageName: String?,
        source: String,
    ): List<String> {
        // A null name, or a null lookup result, yields no imports.
        val language = languageName?.let { Language.of(it) } ?: return emptyList()
        val raw =
            try {
                ImportReader.imports(language, source)
            } catch (e: Throwable) {
                emptyList()
            }
        // Leading `.` or `/` marks relative or absolute path specifiers, which are dropped.
        return raw.filter { spec ->
            !spec.startsWith('.') &&
                !spec.startsWith('/') &&
                // Rust path roots such as crate/super/std
                !(language == Language.RUST && spec in rustRootNames)
        }
    }

    private val rustRootNames = setOf("crate", "self", "super", "std", "core", "alloc")
}
