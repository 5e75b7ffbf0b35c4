package app.overview

/**
 * Pulls human-readable copy out of UI templates: JSX/TSX, Vue and
 * Svelte SFCs, Astro components and plain HTML templates. Text nodes
 * and the common content-bearing attributes (title, alt,
 * placeholder, …) are collected per line, while markup scaffolding
 * and attribute soup are dropped. Astro files are parsed as HTML
 * after their front-matter block has been blanked out.
 */
object TemplateTextExtractor {

    /** Extension -> grammar name. */
    private val LANGUAGE_BY_EXTENSION = mapOf(
        "tsx" to "tsx",
        "jsx" to "javascript",
        "vue" to "vue",
        "svelte" to "svelte",
        "astro" to "html",
        "html" to "html",
        "htm" to "html",
    )

    /** Attributes whose values are user-facing copy. */
    private val TEXT_ATTRIBUTE_NAMES = setOf(
        "title", "description", "label", "heading", "subtitle", "body",
        "text", "caption", "alt", "tagline", "summary", "placeholder",
        "aria-label",
    )

    /** Characters that separate words when collapsing whitespace. */
    private val WHITESPACE = setOf(' ', '\n', '\t', '\r')

    fun isSupportedExtension(path: String): Boolean {
        val ext = path.substringAfterLast('.', "").lowercase()
        return ext in LANGUAGE_BY_EXTENSION
    }

    /**
     * All user-facing texts in [path], grouped by source line.
     * Returns one entry per line, sorted by line.
     */
    fun extractTexts(path: String, content: String): List<Pair<Int, String>> {
        val ext = path.substringAfterLast('.', "").lowercase()
        val language = LANGUAGE_BY_EXTENSION[ext] ?: return emptyList()
        val source = if (ext == "astro") stripFrontMatter(content) else content
        // A parse failure yields no texts rather than an exception.
        val tree = runCatching { CommandFactory.parse(language, source) }
            .getOrNull() ?: return emptyList()

        // Texts on the same line are de-duplicated and joined with " · ". Lines come out in
        // ascending order.
        return tree.root.descendants()
            .mapNotNull { toTextPair(tree, it) }
            .filter { hasWordText(it) }
            .toList()
            .groupBy({ it.first }, { it.second })
            .toSortedMap()
            .map { (line, texts) -> line to texts.distinct().joinToString(" · ") }
    }

    /** Text of a single node, or null when the node kind carries no copy. */
    private fun nodeText(tree: SyntaxTree, node: SyntaxNode): String? = when (node.type) {
        "jsx_text", "text" -> collapseWhitespace(tree.textOf(node))
        "jsx_attribute" -> {
            val name = node.find("property_identifier")
            if (name == null || tree.textOf(name) !in TEXT_ATTRIBUTE_NAMES) {
                null
            } else {
                val str = node.find("string")
                    ?: node.find("jsx_expression")?.find("string")
                fragmentText(tree, str)
            }
        }
        "pair" -> {
            val key = node.child("key")
            // Object keys may be written quoted, so the quotes are trimmed before matching.
            val keyText = key?.let { tree.textOf(it).trim('"', '\'') }
            if (keyText !in TEXT_ATTRIBUTE_NAMES) {
                null
            } else {
                // Only string values are taken. Numbers, identifiers and other expressions yield
                // null.
                fragmentText(tree, node.child("value")?.takeIf { it.type == "string" })
            }
        }
        "attribute" -> {
            val name = node.find("attribute_name")
            // HTML attribute names match case-insensitively. JSX names in the jsx_attribute branch
            // must match exactly.
            if (name == null || tree.textOf(name).lowercase() !in TEXT_ATTRIBUTE_NAMES) {
                null
            } else {
                // Only quoted values are read. Unquoted attribute values yield null.
                val quoted = node.find("quoted_attribute_value")
                val attrValue = quoted?.find("attribute_value")
                attrValue?.let { collapseWhitespace(tree.textOf(it)) }
            }
        }
        else -> null
    }

    private fun fragmentText(tree: SyntaxTree, node: SyntaxNode?): String? {
        if (node == null) return null
        val children = node.children
        // Only plain literals count. A string with any other child, such as an interpolation,
        // yields null. An empty string passes here but later fails hasWords.
        val isPureLiteral = children.all { it.type == "string_fragment" }
        if (!isPureLiteral) return null
        return collapseWhitespace(children.joinToString("") { tree.textOf(it) })
    }

    private fun collapseWhitespace(text: String): String =
        text.split(*WHITESPACE.toCharArray())
            .filter { it.isNotEmpty() }
            .joinToString(" ")

    /** Has 3+ words and at least one letter — drops separators like "..." and short labels. */
    private fun hasWords(text: String): Boolean {
        // Counting spaces + 1 is a word count only because every nodeText result has been through
        // collapseWhitespace, so words are separated by exactly one space. For example, "Sign in
        // now" counts 3.
        val words = text.count { it == ' ' } + 1
        return words >= 3 && text.any { it.isLetter() }
    }

    /**
     * Replace the `---`…`---` front-matter block with blank lines so
     * the rest parses as markup while line numbers stay accurate.
     */
    private fun stripFrontMatter(content: String): String {
        val lines = content.lines()
        // Front matter is recognised only when the first line is `---`. Without a closing `---`,
        // the content is returned unchanged.
        if (lines.firstOrNull()?.trim() != "---") return content
        val closing = (1 until lines.size).firstOrNull { lines[it].trim() == "---" }
            ?: return content
        // Lines up to and including the closing marker become empty, so later lines keep their
        // numbers.
        return lines.mapIndexed { i, line -> if (i <= closing) "" else line }
            .joinToString("\n")
    }

    private fun toTextPair(tree: SyntaxTree, node: SyntaxNode): Pair<Int, String>? {
        val text = nodeText(tree, node) ?: return null
        return node.startLine to text
    }

    private fun hasWordText(pair: Pair<Int, String>): Boolean = hasWords(pair.second)

}
