/*
 * Sorts '/'-separated repository paths into kinds such as container build files, compose files, CI
 * configs, iOS project files and Next.js API routes. Each check is a stateless function of the
 * path string alone, so calls need no order and share no mutable state. Most checks first take the
 * last segment via fileName, and the compose and CI checks reuse the YAML extension set.
 */
package app.overview

object FileClassifier {
    private val dockerFileNames = setOf("Dockerfile", "Containerfile")
    private val composeFileNames = setOf("compose", "docker-compose")
    private val yamlExtensions = setOf("yml", "yaml")
    private val routeFileNames = setOf("route.ts", "route.js")
    private val ciConfigPrefixes = setOf(
        ".gitlab-ci",
        ".circleci/config",
        "buildkite",
    )

    fun fileName(path: String): String = path.substringAfterLast('/')

    // True when name equals base or continues it after a '.' or '-'
    private fun matchesWithSeparator(name: String, base: String): Boolean =
        name == base || (name.startsWith(base) && name[base.length].let { it == '.' || it == '-' })

    fun isDockerfile(path: String): Boolean {
        val name = fileName(path)
        // "Dockerfile.dev" and "Containerfile-prod" match, but "Dockerfiles" does not, because the
        // character after the base is 's'.
        return dockerFileNames.any { matchesWithSeparator(name, it) }
    }

    fun isComposeFile(path: String): Boolean {
        val name = fileName(path)
        val ext = name.substringAfterLast('.', "")
        if (ext !in yamlExtensions) return false
        // For "docker-compose.override.yml" the base is "docker-compose.override", which matches
        // through the '.' after "docker-compose".
        val base = name.substringBeforeLast('.')
        return composeFileNames.any { matchesWithSeparator(base, it) }
    }

    fun isYamlFile(path: String): Boolean {
        val ext = path.substringAfterLast('.', "")
        return ext in yamlExtensions
    }

    fun isGithubWorkflow(path: String): Boolean =
        path.startsWith(".github/workflows/") && isYamlFile(path)

    fun isJenkinsfile(path: String): Boolean {
        val name = fileName(path)
        return name == "Jenkinsfile" || name.startsWith("Jenkinsfile.") || name.endsWith(".jenkinsfile")
    }

    /**
     * The prefix test compares the whole path minus its extension, so ".gitlab-ci.yml" matches
     * only at the repository root, not as "sub/.gitlab-ci.yml".
     */
    fun isCiConfig(path: String): Boolean =
        isGithubWorkflow(path) || isJenkinsfile(path) ||
            (isYamlFile(path) && (path.substringBeforeLast('.') in ciConfigPrefixes || path.startsWith(".buildkite/")))

    fun isIosProjectFile(path: String): Boolean {
        val name = fileName(path)
        return name.endsWith(".xcconfig") || name == "Info.plist" || name == "AppDelegate.swift" || path.contains(".xcodeproj/")
    }

    fun isNextjsRoute(path: String): Boolean {
        val segments = path.split('/')
        val segmentsWithoutFile = segments.dropLast(1)
        val fileName = segments.last()

        val inAppDir = (fileName in routeFileNames && "app" in segmentsWithoutFile)
        // windowed(2) checks every adjacent directory pair, so "src/pages/api/users.ts" qualifies
        // whatever the file name, while paths with fewer than two directories never do.
        val inPagesApiDir = segmentsWithoutFile.windowed(2).any { pair -> pair == listOf("pages", "api") }

        return inAppDir || inPagesApiDir
    }
}
