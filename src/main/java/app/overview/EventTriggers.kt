package app.overview

/** Describes and classifies trigger strings. */
internal object EventTriggers {
    /** "push to main/develop" from the matched push branch names. */
    fun describePush(matched: List<String>): String =
        if (matched.isEmpty()) {
            "push"
        } else {
            "push to ${matched.joinToString("/")}"
        }

    /** "tag v*" from the matched tag patterns. */
    fun describeTag(matched: List<String>): String =
        if (matched.isEmpty()) {
            "tag"
        } else {
            "tag ${matched.joinToString(", ")}"
        }

    /**
     * Prefix matching also covers described forms such as "pull request to main".
     */
    fun isPullRequestEvent(event: String): Boolean =
        event.startsWith("pull request") || event.startsWith("merge request")

    /**
     * Tag, published-release, manual and Git-change triggers all count as push-like, so a
     * pull-request job with any of them is not classified as checks.
     */
    fun isPushEvent(event: String): Boolean =
        event.startsWith("push") ||
            event.startsWith("tag") ||
            event == "release published" ||
            event == "manual" || event == "on a change in Git"
}
