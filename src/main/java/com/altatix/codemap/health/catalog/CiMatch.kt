/*
 * Decides whether a CI run executes a guardrail, and whether that run covers a given path. The
 * run's command is first normalized by unwrapping package runners, package-manager exec
 * subcommands, `python -m` and the Gradle or Maven wrappers. It is then compared against the
 * configured programs, arguments, build tasks and action notes, with nested alternatives tried
 * first.
 */
package com.altatix.codemap.health.catalog

import com.altatix.codemap.overview.parse.ShellCommand
import com.altatix.codemap.overview.pipeline.CiRun

/**
 * Which CI steps run a guardrail: a command of one of the [programs] (with one of the [with]
 * arguments when given), a build task of [tasks], or an action of [actions]; or any of [or].
 */
data class CiMatch(
    val programs: Set<String>,
    val with: Set<String>,
    val tasks: Set<String>,
    val actions: Set<String>,
    val or: List<CiMatch>,
) {
    fun matches(run: CiRun): Boolean {
        // Alternatives are checked recursively before this match's own sets; an empty `or` adds
        // nothing.
        if (or.any { it.matches(run) }) return true
        val command = run.command?.let(::normalize)
        if (command != null) {
            // An empty `with` accepts any arguments; otherwise one argument must equal an entry
            // exactly, so `eslint --fix` matches with {"--fix"}.
            val withOk = with.isEmpty() || command.arguments.any { it in with }
            if (command.name in programs && withOk) return true
            // Task names are compared after the last colon, so `gradle :app:detekt` matches tasks
            // {"detekt"}; this check does not depend on `programs`.
            if (tasks.isNotEmpty() && command.arguments.any { it.substringAfterLast(':') in tasks }) return true
        }
        // A run without a command can still match through its note, which is lowercased before the
        // lookup, so only lowercase `actions` entries can match.
        return run.note != null && run.note.lowercase() in actions
    }

    companion object {
        private val runners = setOf("npx", "pnpx", "bunx")
        private val managers = setOf("npm", "pnpm", "yarn", "bun")
        private val wrappers = mapOf("gradlew" to "gradle", "mvnw" to "mvn")

        /**
         * The command a wrapper runs: `npx eslint .`, `pnpm exec eslint .` and `python -m pytest`
         * give `eslint .`, `eslint .` and `pytest`; `./gradlew check` gives `gradle check`.
         */
        fun normalize(command: ShellCommand): ShellCommand {
            val args = command.arguments
            val inner = when {
                // Leading flags are dropped, so `npx --yes eslint .` gives `eslint .`.
                command.name in runners -> args.dropWhile { it.startsWith("-") }
                command.name in managers && args.firstOrNull() in setOf("exec", "dlx", "x") -> args.drop(1)
                // The `startsWith` test also accepts names such as `python3`.
                command.name.startsWith("python") && args.firstOrNull() == "-m" -> args.drop(1)
                else -> null
            }
            if (inner != null && inner.isNotEmpty()) {
                // The first remaining token becomes the name, cut after its last slash, so `npx
                // ./node_modules/.bin/eslint` gives `eslint`; an empty remainder, as in `npx
                // --yes`, falls through.
                return command.copy(name = inner.first().substringAfterLast('/'), arguments = inner.drop(1))
            }
            // This is reached only when no inner command was taken, and the key must equal the
            // whole name.
            wrappers[command.name]?.let { return command.copy(name = it) }
            return command
        }
    }
}

/**
 * Whether the run checks what lies under [path]: always for the whole repository (an empty path),
 * and for a run that names no folder (a root command such as `./gradlew detekt` covers every
 * project); else when its folders or arguments name the path or a folder under it.
 */
fun CiRun.about(path: String): Boolean {
    // Entries that are empty or "." are dropped, so a run that targets only the root counts as
    // naming no folder and covers every path.
    val folders = buildTargets.map { it.trim('/').removePrefix("./") }.filter { it.isNotEmpty() && it != "." }
    val named = (folders + command?.arguments.orEmpty().map { it.trim('/').removePrefix("./") })
    // For path "app", the name "app/src" matches but "application" does not, because the prefix
    // test needs the slash.
    return path.isEmpty() || folders.isEmpty() || named.any { it == path || it.startsWith("$path/") }
}
