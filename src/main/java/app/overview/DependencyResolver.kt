/*
 * Maps a package referenced in source code, tagged with its language, to the declared dependency
 * that most likely supplies it. Dependencies are grouped by ecosystem once, at construction.
 * resolve then picks a group from the language and applies that ecosystem's own matching rule.
 * Unknown languages and references with no match yield null.
 */
package app.overview

import com.altatix.codemap.inspect.references.Dependency

/**
 * Resolves referenced packages to declared dependencies,
 * grouped by ecosystem.
 *
 * Matching uses heuristics (name prefix + token overlap)
 * because import paths don't exactly match package names.
 */
class DependencyResolver(dependencies: List<Dependency>) {

    /**
     * Keys are the ecosystem strings looked up below ("maven", "pypi", "npm", "go", "cargo"); a
     * missing key becomes an empty list through orEmpty.
     */
    private val db = dependencies.groupBy { it.ecosystem }

    /**
     * Find the declared dependency most likely provided
     * by the given referenced package.
     */
    fun resolve(ecosystem: String?, name: String): Dependency? {
        return when (ecosystem) {
            "groovy", "kotlin", "java", "scala" -> findMavenPackage(name)
            "python" -> findPypiPackage(name)
            "svelte", "typescript", "tsx", "vue", "javascript" -> findNpmPackage(name)
            "go" -> {
                // Matches the exact module or a path beneath it, and the longest module name wins:
                // "github.com/a/b/c" prefers "github.com/a/b" over "github.com/a".
                val hit = db["go"].orEmpty().filter { name == it.name || name.startsWith(it.name + "/") }.maxByOrNull { it.name.length }
                hit
            }
            "rust" -> {
                // Crate names use underscores in code, so "serde-json" is compared as
                // "serde_json".
                db["cargo"].orEmpty().firstOrNull { it.name.replace('-', '_') == name }
            }
            else -> null
        }
    }

    private fun findNpmPackage(name: String): Dependency? {
        // Runtime built-ins such as "node:fs" are never declared dependencies.
        if (name.startsWith("node:")) return null
        val parts = name.split('/')
        // A scoped path keeps two segments ("@scope/pkg/sub" becomes "@scope/pkg"), while other
        // paths keep one ("lodash/fp" becomes "lodash").
        val top = if (name.startsWith("@") && parts.size > 1) "${parts[0]}/${parts[1]}" else parts[0]
        return db["npm"].orEmpty().firstOrNull { it.name == top }
    }

    private fun findPypiPackage(name: String): Dependency? {
        val top = name.substringBefore('.')
        // Aliases may span several dotted segments (e.g. "google.protobuf")
        val mapped = pythonAliases.entries
            .firstOrNull { name == it.key || name.startsWith(it.key + ".") }?.value ?: top
        // Both sides are normalized, so "Scikit-Learn" equals "scikit_learn".
        val norm = normalizePypiName(mapped)
        return db["pypi"].orEmpty().firstOrNull { normalizePypiName(it.name) == norm }
    }

    private fun findMavenPackage(name: String): Dependency? {
        // Kotlin/Java import: app.cash.sqldelight.driver.android.AndroidSqliteDriver
        // Maven dep: app.cash.sqldelight:android-driver:2.0.0

        val nameTokens = name.split('.').map { it.lowercase() }.toSet()

        return db["maven"].orEmpty()
            .map { dep ->
                val group = dep.name.substringBefore(':')
                val artifact = dep.name.substringAfter(':')

                var score = 0
                // A group match adds 2 points, and each artifact token found in the import adds 1.
                // A score of at least 2 is required, and ties go to the longer dependency name.
                // For sqldelight, the group match gives 2, "android" is ignored as generic, and
                // "driver" adds 1, for a total of 3.
                if (name == group || name.startsWith("$group.")) score += 2
                val artifactTokens = artifact.split('-', '.').map { it.lowercase() }
                    .filter { it.length >= 3 && it !in genericNames }.distinct()
                score += artifactTokens.count { it in nameTokens }

                dep to score
            }
            .filter { it.second >= 2 }
            .maxWithOrNull(Comparator<Pair<Dependency, Int>> { a, b -> a.second.compareTo(b.second) }
                .then { a, b -> a.first.name.length.compareTo(b.first.name.length) })
            ?.first
    }

    companion object {
        private val pythonAliases = mapOf(
            "yaml" to "pyyaml",
            "PIL" to "pillow",
            "sklearn" to "scikit-learn",
            "bs4" to "beautifulsoup4",
            "cv2" to "opencv-python",
            "dateutil" to "python-dateutil",
            "dotenv" to "python-dotenv",
            "jwt" to "pyjwt",
            "google.protobuf" to "protobuf",
        )

        private fun normalizePypiName(name: String): String =
            name.lowercase().replace('-', '_').replace('.', '_')

        private val genericNames = setOf(
            "core", "jvm", "api", "common", "android", "ktx",
            "runtime", "impl", "bom", "all", "lib", "library",
            "java", "kotlin"
        )
    }
}
