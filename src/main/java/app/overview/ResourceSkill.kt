/*
 * Prompt template whose text is read from a classpath resource, with rendering delegated to the
 * supplied function.
 */
package app.overview

internal class ResourceSkill<CONTEXT>(
    private val name: String,
    override val purpose: String,
    private val resourcePath: String,
    override val tags: Set<String> = emptySet(),
    private val suffix: String = "",
    private val renderer: (CONTEXT) -> String,
) : PromptTemplate<CONTEXT> {
    /**
     * Read once on first access; a missing resource throws, and a non-blank suffix is appended
     * after a blank line.
     */
    override val template: String by lazy {
        val stream = ResourceSkill::class.java.classLoader.getResourceAsStream(resourcePath)
            ?: error("Missing CodeMap skill resource: $resourcePath")
        val base = stream.bufferedReader().use { it.readText().trim() }
        if (suffix.isBlank()) base else base + "\n\n" + suffix.trim()
    }

    override fun render(context: CONTEXT): String = renderer(context)
}
