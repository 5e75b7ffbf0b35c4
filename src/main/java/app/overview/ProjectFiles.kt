/*
 * Filters a project's paths, then serves their contents and parsed Gradle scripts through per-path
 * caches and finds lines within them. A read that throws is cached as empty content, so later
 * lookups see an empty file rather than retrying.
 */
package app.overview

import com.altatix.codemap.inspect.references.Dependency
import com.altatix.projectmodel.gradle.GradleScript

class ProjectFiles(
    allPaths: List<String>,
    private val excludedPaths: List<String>,
    private val reader: (String) -> String
) {
    val files: List<String> = allPaths.filter { path ->
        val segments = path.split('/')
        // Only directory segments are checked, so a file named like an ignored directory stays;
        // exclusions match whole path prefixes, so "lib" excludes "lib/x" but not "library/x".
        segments.dropLast(1).none { it in IGNORED_DIRS || it.endsWith(".xcassets") } &&
                excludedPaths.none { path.startsWith("$it/") }
    }
    val fileSet: Set<String> = files.toHashSet()
    val filesByDirectory: Map<String, List<String>> by lazy { files.groupBy { it.substringBeforeLast('/', "") } }

    private val contentCache = HashMap<String, String>()
    private val gradleScripts = HashMap<String, GradleScript>()

    fun contentOf(path: String): String = contentCache.getOrPut(path) { runCatching { reader(path) }.getOrDefault("") }

    fun gradleScriptOf(path: String): GradleScript =
        gradleScripts.getOrPut(path) { GradleParser.parse(path, contentOf(path)) }

    fun lineOf(path: String, dependency: Dependency): Int =
        dependency.line ?: findLine(path, dependency.label.substringBefore(':'))

    fun findLine(path: String, label: String): Int {
        if (label.isBlank()) return 1
        // Returns the 1-based line of the first substring match, falling back to 1 when the label
        // is blank or not found.
        return contentOf(path).lines().indexOfFirst { it.contains(label) }.takeIf { it >= 0 }?.plus(1) ?: 1
    }

    companion object {
        private val IGNORED_DIRS = setOf(
            "node_modules", "build", "dist", "out", "target", ".git", ".gradle", "vendor",
            "_vendored", "vendored", "Pods", ".venv", "venv", "__pycache__",
            "test-fixtures", "test-data", "testdata", "fixtures", "examples", "samples",
            ".claude", ".idea", "DerivedData", ".next", "coverage"
        )
    }
}
