/*
 * Declares a prompt template typed by its render context C, with tags that default to none.
 */
package app.overview

interface PromptTemplate<C> {
    val template: String

    val purpose: String

    /**
     * The default is an empty set, not null, so callers can iterate without a check.
     */
    val tags: Set<String>
        get() = emptySet()

    fun render(context: C): String
}
