package com.altatix.codemap.overview.parse

/**
 * One command of a shell line: the program's [name] without its directory, its [arguments], the
 * [line] it stands on, and the [program] as written (`./scripts/build.sh`, `/usr/bin/git`).
 */
data class ShellCommand(val name: String, val arguments: List<String>, val line: Int, val program: String) {
    /** The command as written: the program, then its arguments. */
    val written: String get() = (listOf(program) + arguments).joinToString(" ")

    /** The first argument that is not a flag: `docker build -t app .` gives "build". */
    val verb: String? get() = arguments.firstOrNull { !it.startsWith("-") }

    /** Whether the arguments, flags left out, hold [words] one right after another: `aws s3 sync x` has ("s3", "sync"). */
    fun has(vararg words: String): Boolean =
        arguments.filterNot { it.startsWith("-") }.windowed(words.size).any { it == words.asList() }
}
