package com.altatix.sourceparser

/** A source language of the index: its id (also its grammar's id) and the name shown for it. */
enum class Language(val id: String, val label: String) {
    KOTLIN("kotlin", "Kotlin"),
    JAVA("java", "Java"),
    GROOVY("groovy", "Groovy"),
    SCALA("scala", "Scala"),
    PYTHON("python", "Python"),
    TYPESCRIPT("typescript", "TypeScript"),
    TSX("tsx", "TSX"),
    JAVASCRIPT("javascript", "JavaScript"),
    SVELTE("svelte", "Svelte"),
    VUE("vue", "Vue"),
    GO("go", "Go"),
    RUST("rust", "Rust"),
    SWIFT("swift", "Swift"),
    RUBY("ruby", "Ruby"),
    PHP("php", "PHP"),
    CSHARP("csharp", "C#"),
    C("c", "C"),
    CPP("cpp", "C++"),
    DART("dart", "Dart"),
    LUA("lua", "Lua"),
    BASH("bash", "Shell"),
    MAKE("make", "Makefile"),
    ;

    companion object {
        /** The language with this id or name, in any case; null when there is none. */
        fun of(name: String): Language? = entries.firstOrNull { it.id.equals(name, true) || it.label.equals(name, true) }
    }
}
