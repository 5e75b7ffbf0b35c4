package app.overview

object DocComments {
    private val attributeLinePattern =
        Regex("""^\s*(@\w[\w.]*(\(.*\))?|#\[.*]|\[\w+.*])\s*$""")

    /**
     * `line` is 1-based, and the search starts at index line - 2, the line directly above the
     * declaration. The result is null unless a comment block ends right there, apart from skipped
     * attribute lines.
     */
    fun extractDocBefore(text: String, line: Int, language: String?): String? {
        val lines = text.lines()
        if (line < 1 || line > lines.size) return null
        if (language == "python") return extractPythonDocstring(lines, line)

        // Walk past annotations/attributes sitting directly above the declaration.
        var i = line - 2
        while (i >= 0 && attributeLinePattern.matches(lines[i])) i--
        if (i < 0) return null
        val last = lines[i].trim()
        val block = mutableListOf<String>()
        when {
            last.endsWith("*/") -> {
                while (i >= 0) {
                    block.add(0, lines[i])
                    if (lines[i].trim().startsWith("/*")) break
                    i--
                }
                if (block.firstOrNull()?.trim()?.startsWith("/*") != true) return null
            }
            // # comments count only for languages in hashCommentLanguages. The marker on the
            // lowest line decides which run of consecutive lines is gathered, so a blank line or a
            // different marker ends the block.
            last.startsWith("//") || (last.startsWith("#") && language in hashCommentLanguages) -> {
                val marker = if (last.startsWith("//")) "//" else "#"
                while (i >= 0 && lines[i].trim().startsWith(marker)) {
                    block.add(0, lines[i])
                    i--
                }
            }
            else -> return null
        }
        return formatDocLines(block)
    }

    fun extractFileHeader(text: String, language: String?): String? {
        val lines = text.lines()
        if (language == "python") return extractPythonDocstring(lines, 0)
        var i = 0
        // Blank lines and shebang lines before the header are skipped.
        while (i < lines.size && (lines[i].isBlank() || lines[i].startsWith("#!"))) i++
        if (i >= lines.size) return null
        val first = lines[i].trim()
        val block = mutableListOf<String>()
        when {
            first.startsWith("/*") -> {
                while (i < lines.size) {
                    block.add(lines[i])
                    if (lines[i].contains("*/")) break
                    i++
                }
            }
            first.startsWith("//") -> {
                while (i < lines.size && lines[i].trim().startsWith("//")) {
                    block.add(lines[i])
                    i++
                }
            }
            else -> return null
        }
        val doc = formatDocLines(block) ?: return null
        return doc.takeUnless { licensePattern.containsMatchIn(it) }
    }

    /**
     * A startLine of 0 reads a module docstring from the top of the file. A positive 1-based
     * startLine scans forward to the first line ending in ':', so a signature spread over several
     * lines is passed, and the search begins after that line.
     */
    private fun extractPythonDocstring(lines: List<String>, startLine: Int): String? {
        var i = if (startLine > 0) {
            // The docstring of a declaration is its first statement, right after the header line.
            var j = startLine - 1
            while (j < lines.size && !lines[j].trimEnd().endsWith(":")) j++
            j + 1
        } else {
            startLine
        }
        while (i < lines.size && (lines[i].isBlank() || lines[i].trim().startsWith("#"))) i++
        if (i >= lines.size) return null
        val first = lines[i].trim()
        // Only triple-quoted strings count, optionally with an r prefix; any other first statement
        // gives null.
        val quote = listOf("\"\"\"", "'''").firstOrNull { first.removePrefix("r").startsWith(it) } ?: return null
        val block = mutableListOf<String>()
        val firstContent = first.trim().removePrefix("r").removePrefix(quote)
        // A one-line docstring such as """Text.""" closes on its opening line.
        if (firstContent.contains(quote)) return formatDocLines(listOf(firstContent.substringBefore(quote)))
        block.add(firstContent)
        i++
        while (i < lines.size) {
            if (lines[i].contains(quote)) {
                block.add(lines[i].substringBefore(quote))
                break
            }
            block.add(lines[i])
            i++
        }
        return formatDocLines(block)
    }

    /**
     * For example, makeRefLink("Foo.bar") gives [`Foo.bar`](ref:Foo.bar).
     */
    fun makeRefLink(name: String): String = "[`$name`](ref:$name)"

    fun formatDocLines(lines: List<String>): String? {
        // Strip comment markers per line, then group tagged lines under their tag.
        val cleaned = lines.map { line ->
            line.replace(Regex("""\*/\s*$"""), "")
                .replace(commentPrefixPattern, "")
                .trimEnd()
        }
        val paragraphSource = mutableListOf<String>()
        val tagGroups = mutableListOf<StringBuilder>()
        var inFence = false
        for (line in cleaned) {
            val trimmed = line.trim()
            // Fence tracking keeps @-lines inside code samples as code rather than tags.
            if (trimmed.startsWith("```")) inFence = !inFence
            val tag = if (inFence) null else docTagPattern.find(trimmed)
            if (tag != null) {
                val name = tag.groupValues[1]
                val rest = tag.groupValues[2]
                // typed tags render their first token as a code-styled symbol
                val head = if (name in typedTagNames && rest.isNotBlank()) {
                    "**@$name** `${rest.substringBefore(' ')}` ${rest.substringAfter(' ', "")}".trimEnd()
                } else {
                    "**@$name** $rest".trimEnd()
                }
                tagGroups.add(StringBuilder(head))
            } else if (tagGroups.isNotEmpty() && trimmed.isNotEmpty() && !inFence) {
                // Once a tag has been seen, every later non-blank line outside a fence is appended
                // to the latest tag, joined by a space.
                tagGroups.last().append(' ').append(trimmed)
            } else {
                paragraphSource.add(line)
            }
        }

        val paragraphs = mutableListOf<String>()
        val paragraph = mutableListOf<String>()

        fun flushParagraph() {
            if (paragraph.isEmpty()) return
            // A paragraph that contains list items or opens with a fence keeps its line breaks;
            // other paragraphs are joined with spaces.
            val hasStructure = paragraph.any { listItemPattern.containsMatchIn(it) } ||
                paragraph.first().trim().startsWith("```")
            val joined = if (hasStructure) paragraph.joinToString("\n") { it.trimEnd() }
            else paragraph.joinToString(" ") { it.trim() }
            // A capitalized label of at most five words before a colon is bolded, so "Returns: the
            // id" becomes "**Returns:** the id".
            paragraphs.add(labelPattern.replace(joined.trimStart()) { m ->
                if (m.groupValues[1].split(' ').size <= 5) "**${m.groupValues[1]}:**${m.groupValues[2]}" else m.value
            })
            paragraph.clear()
        }

        var codeFence = false
        for (line in paragraphSource) {
            if (line.trim().startsWith("```")) codeFence = !codeFence
            // Blank lines separate paragraphs, except inside a code fence.
            if (line.isBlank() && !codeFence) flushParagraph() else paragraph.add(line)
        }
        flushParagraph()

        val tagSection = tagGroups.map { "- $it" }
        // The tag list becomes the last block, after the paragraphs, with blank lines between
        // blocks.
        val body = (paragraphs + if (tagSection.isEmpty()) emptyList() else listOf(tagSection.joinToString("\n")))
            .joinToString("\n\n") { convertInlineRefs(it) }.trim()
        return body.takeIf { it.count(Char::isLetter) >= 6 }
    }

    private fun convertInlineRefs(text: String): String {
        if (text.trimStart().startsWith("```")) return text
        return text.split('`').mapIndexed { index, segment ->
            if (index % 2 == 1) return@mapIndexed "`$segment`"
            segment
                .replace(codePattern) { "`${it.groupValues[1].trim()}`" }
                .replace(linkPattern) { makeRefLink(it.groupValues[1].replace('#', '.')) }
                .replace(refPattern) { makeRefLink(it.groupValues[1].replace('#', '.')) }
        }.joinToString("")
    }

    private val hashCommentLanguages = setOf("ruby", "bash", "make")
    private val licensePattern = Regex("(?i)copyright|licen[cs]ed|SPDX-License|all rights reserved")
    private val commentPrefixPattern = Regex("""^\s*(/\*\*?|\*/|\*(?!/)|///?|#+)( ?)""")
    private val docTagPattern = Regex("""^@(\w+)\s*(.*)$""")
    private val typedTagNames = setOf("param", "property", "throws", "exception", "sample", "constructor")
    private val listItemPattern = Regex("""^(\s*)([-*+]|\d+[.)])\s+""")
    private val labelPattern = Regex("""^([A-Z][\w ,'()-]{0,40}):(\s|$)""")
    private val linkPattern = Regex("""\{@link(?:plain)?\s+([^}\s]+)(?:\s+([^}]+))?}""")
    private val codePattern = Regex("""\{@(?:code|literal)\s+([^}]*)}""")
    /**
     * The lookarounds leave Markdown links and images such as [x](y), ![x] and [x][y] untouched.
     */
    private val refPattern = Regex("""(?<![\w`!\]])\[([A-Za-z_][\w.#]*)](?![(\[])""")
}
