package app.overview

/**
 * Derives the path globs a rules file applies to from its frontmatter.
 */
object GlobRuleResolver {

    /**
     * Frontmatter keys that list the paths a rule applies to; list entries are
     * taken as they are, scalar values may hold comma-separated entries.
     */
    private val RULE_KEYS = listOf("paths", "globs", "applyTo")

    /**
     * Resolves globs for [file] when it is classified as a "rules" file, reading
     * its lines through [readFile]. A rule marked `alwaysApply: true` gets no
     * globs. Unreadable frontmatter counts as having no keys. Without any usable
     * glob, the rule falls back to the directory above its first dot-directory.
     */
    fun resolveGlobs(file: String, readFile: (String) -> List<String>): List<String> {
        val kind = AiGuideScanner.classify(file)?.second
        if (kind != "rules") return emptyList()

        // A throwing reader or parser leaves the tree null, so no keys are found and the directory
        // fallback decides.
        val tree = runCatching {
            FrontMatterParser.parseFrontMatter(readFile(file))
        }.getOrNull()

        if (tree?.findChild("alwaysApply")?.scalarValue() == "true") return emptyList()

        val raw = mutableListOf<String>()
        for (key in RULE_KEYS) {
            val node = tree?.findChild(key) ?: continue
            raw += node.scalarValue()?.split(",") ?: node.values.orEmpty()
        }
        val splitRaw = raw
            .map { it.trim().trim('"', '\'') }
            .filter { it.isNotEmpty() && it !in setOf("**", "**/*") }
            .distinct()

        if (splitRaw.isNotEmpty()) return splitRaw

        // Fallback: the parent directories of the file, up to the first dot-directory.
        val parts = file.split("/").dropLast(1)
        // For pkg/.cursor/rules/x.mdc the parts are pkg, .cursor and rules, giving the glob pkg. A
        // dot-directory at the top leaves nothing, so no globs.
        val firstVendor = parts.indexOfFirst { it.startsWith(".") }
        val fromVendor = if (firstVendor >= 0) parts.take(firstVendor) else parts
        return fromVendor.joinToString("/").takeIf { it.isNotEmpty() }?.let { listOf(it) }.orEmpty()
    }
}
