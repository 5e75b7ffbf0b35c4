package app.overview

object FrontMatterParser {
    // Parses the YAML block enclosed by leading "---" lines, if present
    fun parseFrontMatter(lines: List<String>): SyntaxTreeNode? {
        if (lines.firstOrNull()?.trim() != "---") return null
        // A missing closing "---" yields null; an empty block parses an empty string.
        val endIndex = (1 until lines.size).firstOrNull { i -> lines[i].trim() == "---" } ?: return null
        val yamlLines = lines.subList(1, endIndex)
        return YamlTreeParser.parse(yamlLines.joinToString("\n"))
    }
}
