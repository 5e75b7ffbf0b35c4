package app.overview

import com.altatix.client.response.OverviewApp

/**
 * Matches CI workflow metadata to the app catalog: which apps a workflow's paths and image
 * references point at.
 */
class AppMatcher(
    val names: List<String>,
    private val apps: List<OverviewApp>,
    private val resolver: (String) -> String,
) {
    val nameSet: Set<String> = names.toHashSet()
    val nameIndex = ScriptCommandResolver(nameSet, ::resolveValue)

    // Resolves a value; an empty string when resolution fails.
    fun resolveValue(value: String): String = try {
        resolver(value)
    } catch (_: Throwable) {
        ""
    }

    fun parseValue(raw: String): SyntaxTreeNode? = YamlTreeParser.parse(resolveValue(raw))

    /**
     * Map a workflow's paths and image references to the ids of the apps they point at.
     */
    fun matchApps(
        paths: List<String>,
        images: List<String>,
    ): List<String> {
        if (apps.isEmpty()) return emptyList()
        // The set drops duplicate ids while keeping first-hit order.
        val hit = mutableSetOf<String>()
        val pathApps = apps.filter { it.path.isNotEmpty() }

        for (raw in paths) {
            // A path can carry a glob; strip it down to its literal directory prefix so it can
            // match apps whose path sits under it.
            val normalized = raw.trim().removePrefix("./").substringBefore('*').trimEnd('/')
            // Paths still holding an expression or variable cannot be compared literally.
            if (normalized.isEmpty() || normalized.contains("\${{") || normalized.contains('$') ||
                normalized.startsWith(".github")
            ) continue
            apps.find { it.container?.file == normalized }?.let { hit.add(it.id) }
            // Only the longest app path containing this path counts, so a nested app wins over its
            // parent.
            pathApps.filter { normalized == it.path || normalized.startsWith("${it.path}/") }
                .maxByOrNull { it.path.length }?.let { hit.add(it.id) }
            // A parent directory path also hits every app beneath it.
            pathApps.filter { it.path.startsWith("$normalized/") }.forEach { hit.add(it.id) }
        }

        // Image references: match the repository name (without registry, tag or digest) against
        // app names.
        for (raw in images) {
            // Example: "ghcr.io/org/shop-api:1.2@sha256:..." reduces to "shop-api", which also
            // matches an app named "api" through the dash suffix rule.
            val name = raw.substringBefore("\${{").substringBefore('$').substringBefore('@')
                .substringAfterLast('/').substringBefore(':').lowercase()
            if (name.isEmpty()) continue
            pathApps.find { name == it.name.lowercase() || name.endsWith("-${it.name.lowercase()}") }
                ?.let { hit.add(it.id) }
        }
        return hit.toList()
    }

    companion object {
        val envVarNames = listOf(
            "ENVIRONMENT", "ENV", "DEPLOY_ENV", "DEPLOY_ENVIRONMENT", "APP_ENV", "STAGE", "TARGET_ENV",
        )

        fun nonBlankValues(node: SyntaxTreeNode?): List<String> {
            if (node == null || node.values.isEmpty()) return emptyList()
            return node.values.filter { it.isNotBlank() }
        }
    }
}
