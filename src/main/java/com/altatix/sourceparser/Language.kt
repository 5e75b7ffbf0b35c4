/*
 * Maps each language to its id, display name and file extensions, and finds the language for a
 * name or a path. Extension lookup scans the entries in declaration order, and the first one
 * listing the extension wins. forPath checks the Makefile names first, since they carry no
 * extension.
 */
package com.altatix.sourceparser

/** A source language of the index: its id (also its grammar's id), the name shown for it and its file extensions. */
enum class Language(val id: String, val label: String, val extensions: Set<String>) {
    KOTLIN("kotlin", "Kotlin", setOf("kt", "kts")),
    JAVA("java", "Java", setOf("java")),
    /**
     * `.gradle` scripts resolve to Groovy, while `build.gradle.kts` ends in kts and resolves to
     * Kotlin.
     */
    GROOVY("groovy", "Groovy", setOf("groovy", "gradle")),
    SCALA("scala", "Scala", setOf("scala", "sc")),
    PYTHON("python", "Python", setOf("py", "pyi")),
    TYPESCRIPT("typescript", "TypeScript", setOf("ts", "mts", "cts")),
    TSX("tsx", "TSX", setOf("tsx")),
    JAVASCRIPT("javascript", "JavaScript", setOf("js", "jsx", "mjs", "cjs")),
    SVELTE("svelte", "Svelte", setOf("svelte")),
    VUE("vue", "Vue", setOf("vue")),
    GO("go", "Go", setOf("go")),
    RUST("rust", "Rust", setOf("rs")),
    SWIFT("swift", "Swift", setOf("swift")),
    RUBY("ruby", "Ruby", setOf("rb")),
    PHP("php", "PHP", setOf("php")),
    CSHARP("csharp", "C#", setOf("cs")),
    /**
     * `.h` headers always resolve to C, because C++ does not list h.
     */
    C("c", "C", setOf("c", "h")),
    CPP("cpp", "C++", setOf("cpp", "cc", "cxx", "hpp", "hh")),
    DART("dart", "Dart", setOf("dart")),
    LUA("lua", "Lua", setOf("lua")),
    BASH("bash", "Shell", setOf("sh", "bash")),
    MAKE("make", "Makefile", setOf("mk")),
    ;

    companion object {
        /** The language with this id or name, in any case; null when there is none. */
        fun of(name: String): Language? = entries.firstOrNull { it.id.equals(name, true) || it.label.equals(name, true) }

        /** The language of a file by its name: extension, or `Makefile`. */
        fun forPath(path: String): Language? {
            val name = path.substringAfterLast('/')
            if (name == "Makefile" || name == "makefile" || name == "GNUmakefile") return MAKE
            // The extension is lowercased, so Main.KT is Kotlin. A name without a dot gives an
            // empty extension, which no entry lists, so the result is null.
            val extension = name.substringAfterLast('.', "").lowercase()
            return entries.firstOrNull { extension in it.extensions }
        }
    }
}
