package app.overview

/**
 * Single registry of the [ProjectEntity] rules, in a fixed order.
 */
object RuleRegistry {
    /**
     * This order sets the order of collectFindings results. Each rule adds at most one pair, taken
     * from its first key.
     */
    val rules: List<ProjectEntity> = listOf(
        GitHubActionsParser(),
        GitLabCiProvider(),
        CircleCiProvider(),
        BuildkitePipelineParser(),
        JenkinsPipelineParser(),
    )

    /** Runs every rule against [spec] and pairs each rule's name with its first result,
     *  skipping rules that return none. */
    fun collectFindings(spec: AppMatcher): List<Pair<String, String>> =
        rules.mapNotNull { rule ->
            rule.listKeys(spec).firstOrNull()?.let { rule.name to it }
        }
}
