/*
 * Pairs each JavaScript project marker file with its kind; the list order decides which marker is
 * checked first.
 */
package app.overview

/** The files that mark a folder as one kind of JavaScript project, in the order they are looked for. */
object EcosystemRegistry {
    fun markerFiles(): List<Pair<String, String>> = listOf(
        "tsconfig.json" to "TypeScript",
        "deno.json" to "Deno",
        "package.json" to "JavaScript",
    )
}
