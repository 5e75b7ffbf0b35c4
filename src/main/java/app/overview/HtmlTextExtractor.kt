package app.overview

import java.util.Locale

/**
 * Utility for extracting plain-text sentences from HTML markup.
 *
 * Parses the HTML into a syntax tree and walks it for visible text nodes,
 * skipping non-visible elements (`head`, `script`, `style`, etc.).
 * HTML entities (text and attribute values) are decoded via a small table;
 * unknown entities are left untouched.
 */
object HtmlTextExtractor {

    /**
     * HTML elements whose content should not be extracted as visible text.
     */
    private val SKIP_TAGS = setOf(
        "script", "style", "noscript", "head", "svg", "template",
    )

    /**
     * Inline elements whose content flows within a parent block and should
     * not be separated into distinct sentences.
     */
    private val INLINE_TAGS = setOf(
        "b", "i", "a", "span", "strong", "em", "code", "small", "u",
        "sub", "sup", "mark", "abbr", "cite", "q", "s", "var", "kbd",
        "time", "label", "font",
    )

    /** Meta-tag keys whose `content` attribute carries readable metadata. */
    private val META_KEYS = setOf(
        "description",
        "og:title", "og:description",
        "twitter:title", "twitter:description",
    )

    /**
     * Named HTML entities known to the decoder.
     *
     * Unknown entities are left untouched. Numeric entities (`&#39;`, `&#x27;`)
     * are handled by [decodeEntity].
     */
    private val entities = mapOf(
        "nbsp" to " ",
        "amp" to "&",
        "quot" to "\"",
        "apos" to "'",
        "lt" to "<",
        "gt" to ">",
        "rsquo" to "\u2019",
        "lsquo" to "\u2018",
        "rdquo" to "\u201D",
        "ldquo" to "\u201C",
        "mdash" to "\u2014",
        "ndash" to "\u2013",
        "hellip" to "\u2026",
        "copy" to "\u00A9",
        "middot" to "\u00B7",
    )

    // -- Syntax-node helpers --------------------------------------------------

    /** Returns the tag name of an element node, lower-cased. */
    private fun getTagName(document: SyntaxTree, node: SyntaxNode): String? {
        return node.child("start_tag", "self_closing_tag")
            ?.child("tag_name")
            ?.let { document.textOf(it).lowercase(Locale.ROOT) }
    }

    /** Reads all attributes of an element node as a name -> value map. */
    private fun getAttributes(document: SyntaxTree, node: SyntaxNode): Map<String, String> {
        val children = node.child("start_tag", "self_closing_tag")?.children ?: emptyList()
        return children
            .filter { it.type == "attribute" }
            .mapNotNull { attribute ->
                val nameNode = attribute.child("attribute_name") ?: return@mapNotNull null
                val name = document.textOf(nameNode).lowercase(Locale.ROOT)
                // Quoted values wrap the actual value node; unquoted values are direct children.
                val quotedValue = attribute.child("quoted_attribute_value")?.child("attribute_value")
                if (quotedValue != null) {
                    name to document.textOf(quotedValue)
                } else {
                    // Attributes without a value are dropped. If a name repeats, toMap keeps the
                    // last value.
                    attribute.child("attribute_value")?.let { name to document.textOf(it) }
                }
            }
            .toMap()
    }

    private fun isElementNode(node: SyntaxNode): Boolean {
        return node.type == "element"
    }

    private fun isImgElement(document: SyntaxTree, node: SyntaxNode): Boolean {
        return node.type == "element" && getTagName(document, node) == "img"
    }

    /** Extracts the src attribute value from an image element. */
    private fun getImgSrc(document: SyntaxTree, node: SyntaxNode): String? {
        return getAttributes(document, node)["src"]
    }

    /** Decodes a single HTML entity (named like `&nbsp;` or numeric `&#160;`). */
    private fun decodeEntity(raw: String): String {
        val name = raw.removePrefix("&").removeSuffix(";")
        if (name.startsWith("#")) {
            val codePoint = if (name.startsWith("#x", ignoreCase = true)) {
                name.drop(2).toIntOrNull(16)
            } else {
                name.drop(1).toIntOrNull()
            }
            // A number above the Unicode range, a negative one, or digits too long for Int
            // (toIntOrNull gives null) leave the raw entity unchanged.
            codePoint?.takeIf { Character.isValidCodePoint(it) }?.let {
                return String(Character.toChars(it))
            }
            return raw
        }
        return entities[name] ?: raw
    }

    /** Decodes HTML entities in [raw], leaving unknown entities intact. */
    private fun decodeEntities(raw: String): String {
        val sb = StringBuilder()
        var i = 0
        while (i < raw.length) {
            if (raw[i] == '&') {
                val semi = raw.indexOf(';', i)
                // An entity needs at least one character between '&' and ';' and at most nine.
                // With "&amp;" at i = 0, semi is 4. A stray '&' with no ';' in that window is
                // copied as a literal character.
                if (semi in (i + 2)..(i + 10)) {
                    sb.append(decodeEntity(raw.substring(i, semi + 1)))
                    i = semi + 1
                    continue
                }
            }
            sb.append(raw[i++])
        }
        return sb.toString()
    }

    private class TextCollector(private val document: SyntaxTree) {
        private val lines = mutableListOf<String>()
        private val buffer = StringBuilder()
        private var end = -1

        fun getLines(): List<String> {
            flushBuffer()
            return lines
        }

        /**
         * Flushes the current text buffer as a complete sentence.
         */
        private fun flushBuffer() {
            if (buffer.isNotBlank()) {
                lines.add(buffer.toString())
            }
            buffer.setLength(0)
            // Resetting end means the next piece starts a fresh sentence with no gap check.
            end = -1
        }

        private fun appendText(node: SyntaxNode, text: String) {
            // A space goes in only when there is a byte gap since the previous piece. Adjacent
            // nodes such as "AT" at bytes 0–2 and "&amp;" starting at byte 2 join as "AT&" with no
            // space.
            if (buffer.isNotEmpty() && node.startByte > end) {
                buffer.append(' ')
            }
            buffer.append(text)
            end = node.endByte
        }

        /** Recursively visits a node, collecting visible text while skipping non-visible subtrees. */
        fun visit(node: SyntaxNode, forceExtract: Boolean = false) {
            // Node types not listed here contribute no text and are not descended into.
            when (node.type) {
                "document", "fragment" -> {
                    for (child in node.children) visit(child)
                }

                "element" -> {
                    val tag = getTagName(document, node)
                    // forceExtract applies only to the node passed in. Children are always visited
                    // without it, so skipped tags nested inside stay skipped.
                    if (tag !in SKIP_TAGS || forceExtract) {
                        val isInline = tag in INLINE_TAGS
                        // Block-level and unnamed elements are cut off from the text around them,
                        // before and after. Inline tags keep adding to the current sentence.
                        if (!isInline) flushBuffer()
                        for (child in node.children) visit(child)
                        if (!isInline) flushBuffer()
                    }
                }

                "text" -> {
                    val text = document.textOf(node)
                    appendText(node, text)
                }

                "entity" -> {
                    val raw = document.textOf(node)
                    val decoded = decodeEntity(raw)
                    appendText(node, decoded)
                }
            }
        }
    }

    /**
     * Extracts individual sentences from an HTML document.
     *
     * The input is parsed into a syntax tree; the `<title>` text and readable
     * `<meta>` contents come first, then the document tree is walked in document
     * order. Text spanning inline elements is concatenated into coherent
     * sentences, with internal whitespace normalized.
     *
     * @param html the raw HTML content
     * @return extracted sentences of at least three words, whitespace normalized, deduplicated
     */
    fun extractSentences(html: String): List<String> {
        val document = runCatching { CommandFactory.parse("html", html) }.getOrNull()
            ?: return emptyList()

        val metaSentences = mutableListOf<String>()

        // Titles and meta tags are found anywhere in the tree. The body walk below skips `head`,
        // so a title inside `head` is counted once, here.
        for (node in document.root.descendants()
            .filter { isElementNode(it) }) {
            when (getTagName(document, node)) {
                "title" -> {
                    val collector = TextCollector(document)
                    collector.visit(node, true)
                    metaSentences.addAll(collector.getLines())
                }

                "meta" -> {
                    val attrs = getAttributes(document, node)
                    // `name` takes precedence over `property` when both are present.
                    val key = (attrs["name"] ?: attrs["property"])?.lowercase()
                    if (key in META_KEYS) {
                        // Attribute values come back raw, so entities are decoded here. An empty
                        // or space-only content value is added too, and the word filter drops it
                        // later.
                        attrs["content"]?.let { metaSentences.add(decodeEntities(it)) }
                    }
                }
            }
        }

        val bodyCollector = TextCollector(document)
        bodyCollector.visit(document.root)
        // Meta lines come first, so after distinct() an identical body line is dropped in favour
        // of the meta copy.
        val sentences = metaSentences + bodyCollector.getLines()

        // Normalize internal whitespace and filter out noise sentences.
        return sentences
            .map { line ->
                line.split(' ', '\n', '\t', '\r', '\u00A0')
                    .filter { it.isNotEmpty() }
                    .joinToString(" ")
            }
            .filter { it.count { c -> c == ' ' } + 1 >= 3 }
            // Drop repeated lines/sentences
            .distinct()
    }

    /**
     * Extracts the document title (`<title>` text).
     *
     * @return the trimmed title, or `null` if no `<title>` element is present or it is empty.
     */
    fun extractTitle(html: String): String? {
        val document = runCatching { CommandFactory.parse("html", html) }.getOrNull()
            ?: return null

        val titleNode = document.root.descendants()
            .firstOrNull { it.type == "element" && getTagName(document, it) == "title" }
            ?: return null

        val collector = TextCollector(document)
        collector.visit(titleNode, forceExtract = true)
        // Multiple title lines are joined with single spaces. Inner whitespace is not normalized,
        // unlike in extractSentences.
        return collector.getLines().joinToString(" ").trim().ifEmpty { null }
    }

    /**
     * Extracts image source URLs from Markdown (`![alt](url)`) and HTML
     * (`<img src>`) as a single deduplicated list, Markdown sources first.
     * Quoted and unquoted attribute values are both supported.
     */
    fun extractImageSources(raw: String): List<String> {
        // If parsing fails, only the Markdown sources are returned.
        val document = runCatching { CommandFactory.parse("html", raw) }.getOrNull()
        val srcs = document?.let { doc ->
            doc.root.descendants()
                .filter { isImgElement(doc, it) }
                .mapNotNull { getImgSrc(doc, it) }
                .toList()
        } ?: emptyList()

        // The URL runs from "](" up to the first ')' or space on the same line.
        val mdSrcs = mutableListOf<String>()
        var start = raw.indexOf("![")
        while (start >= 0) {
            val bracket = raw.indexOf("](", start)
            val newline = raw.indexOf('\n', start)
            val lineEnd = if (newline < 0) raw.length else newline
            // "](" counts only if it lies on the same line as "![".
            if (bracket in start until lineEnd) {
                // If there is no ')' or space before the line ends, the image is skipped. An empty
                // URL, as in "![x]()", is skipped too.
                val urlEnd = (bracket + 2 until lineEnd).firstOrNull { raw[it] == ')' || raw[it] == ' ' }
                if (urlEnd != null && urlEnd > bracket + 2) {
                    mdSrcs.add(raw.substring(bracket + 2, urlEnd))
                }
            }
            // The search resumes right after this "![", so a later "![" on the same line is still
            // examined.
            start = raw.indexOf("![", start + 2)
        }
        return (mdSrcs + srcs).distinct()
    }
}
