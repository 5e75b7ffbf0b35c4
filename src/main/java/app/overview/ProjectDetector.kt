/*
 * Guesses a directory's project type from the names of files directly inside it. The marker
 * patterns are tried in list order, and the first one that matches any direct child wins. For
 * example, a directory with both build.gradle and package.json is reported as Gradle. The result
 * carries an id, a display name and the path of the marker file.
 */
package app.overview

import com.altatix.codemap.inspect.ProjectKind

object ProjectDetector {
    private val projectMarkers = listOf(
        Regex("""^(build|settings)\.gradle(\.kts)?$""") to ("gradle" to "Gradle"),
        Regex("""^pom\.xml$""") to ("maven" to "Maven"),
        Regex("""^Cargo\.toml$""") to ("rust" to "Rust crate"),
        Regex("""^go\.mod$""") to ("go" to "Go module"),
        Regex("""^(pyproject\.toml|setup\.py|setup\.cfg|requirements\.txt|Pipfile)$""") to ("python" to "Python"),
        Regex("""^(Package\.swift|project\.yml|Project\.swift)$""") to ("swift" to "Swift"),
        Regex("""^package\.json$""") to ("node" to "Node"),
        Regex("""\.tf$""") to ("terraform" to "Terraform"),
        Regex("""^(Dockerfile|Containerfile)([.-].*)?$|^(docker-)?compose\.ya?ml$""") to ("docker" to "Docker"),
    )

    /**
     * Entries are slash-separated paths, and an empty root means the top level. With root "app",
     * "app/pom.xml" is considered but "app/src/pom.xml" is not.
     */
    fun detectProjectKind(root: String, entries: Collection<String>): ProjectKind? {
        val prefix = if (root.isEmpty()) "" else "$root/"
        val matches = entries
            .asSequence()
            .filter { it.startsWith(prefix) && !it.substring(prefix.length).contains('/') }
            .map { it.substring(prefix.length) }
            .toList()
        for ((pattern, info) in projectMarkers) {
            val hit = matches
                .filter { pattern.containsMatchIn(it) }
                // prefer a build file over a settings file in the same directory
                .minByOrNull { if (it.startsWith("settings")) 1 else 0 } ?: continue
            return ProjectKind(info.first, info.second, prefix + hit)
        }
        // Null when no marker file sits in the directory.
        return null
    }
}
