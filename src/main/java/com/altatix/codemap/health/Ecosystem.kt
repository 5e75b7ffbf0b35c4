/*
 * Maps language ids onto the ecosystems whose Health catalogs judge them, and ties each ecosystem
 * to its catalog file.
 */
package com.altatix.codemap.health

/** The ecosystems the Health catalogs judge; [id] names the catalog file `health/catalog/<id>.yaml`. */
enum class Ecosystem(val id: String, private val languages: Set<String>) {
    /**
     * Its language set is empty, so fromLanguageId never returns it.
     */
    REPOSITORY("repository", emptySet()),
    TYPESCRIPT("typescript", setOf("typescript", "tsx", "javascript", "svelte", "vue")),
    KOTLIN("kotlin", setOf("kotlin")),
    JAVA("java", setOf("java", "groovy")),
    GO("go", setOf("go")),
    PYTHON("python", setOf("python")),
    SWIFT("swift", setOf("swift")),
    RUST("rust", setOf("rust")),
    CPP("cpp", setOf("c", "cpp")),
    PHP("php", setOf("php")),
    RUBY("ruby", setOf("ruby")),
    DOTNET("dotnet", setOf("csharp")),
    SCALA("scala", setOf("scala")),
    DART("dart", setOf("dart")),
    LUA("lua", setOf("lua"));

    /**
     * The lookup takes the first entry, in declaration order, whose set holds the id: `tsx` gives
     * TYPESCRIPT, `c` gives CPP, and an unlisted id such as `yaml` gives null.
     */
    companion object {
        /** The ecosystem of a language id (`kotlin`, `tsx`, ...), or null when no catalog judges it. */
        fun fromLanguageId(id: String): Ecosystem? = entries.firstOrNull { id in it.languages }
    }
}
