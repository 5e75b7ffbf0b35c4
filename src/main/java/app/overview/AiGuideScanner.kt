/*
 * Finds AI-assistant guide files in a FileIndex and turns each into an OverviewAiGuide. findGuides
 * passes every indexed path through classify, which decides from the path segments alone whether
 * the file is a guide and which tool and kind it belongs to. Only accepted paths reach buildGuide,
 * which reads the file to fill in name and description. The result is sorted by four comparators
 * chained in sequence, each breaking ties left by the ones before, using lookup tables shared with
 * classify.
 */
package app.overview

import com.altatix.client.response.OverviewAiGuide

/**
 * Keeps no state beyond the index, so each findGuides call classifies and builds every guide
 * afresh.
 */
class AiGuideScanner(private val source: FileIndex) {
    // Build the guide list from the file paths, ordered by tool, kind, depth and path.
    fun findGuides(): List<OverviewAiGuide> =
        source.files
            .mapNotNull { path ->
                val (tool, kind) = classify(path) ?: return@mapNotNull null
                // Only paths that classify accepts are passed to buildGuide, so unrelated files
                // are never looked up.
                buildGuide(tool, kind, path)
            }
            .sortedWith(ToolOrder().then(KindOrder()).then(DepthOrder()).then(PathOrder()))

    // The name and description read from the file's front-matter; the name
    // falls back to the first heading, then to the path.
    private fun buildGuide(
        tool: String,
        kind: String,
        path: String,
    ): OverviewAiGuide {
        val content = source.findFiles(path)
        val frontMatter = FrontMatterParser.parseFrontMatter(content)
        // Only a level-one heading counts: a line like "## Setup" does not start with "# " and is
        // skipped.
        val heading = content.firstOrNull { it.startsWith("# ") }?.removePrefix("# ")?.trim()
        // A skill is named by its folder, so ".claude/skills/review/SKILL.md" falls back to
        // "review"; any other guide falls back to its full path.
        val fallback = if (FileClassifier.fileName(path) == "SKILL.md") path.substringBeforeLast('/').substringAfterLast('/') else path
        return OverviewAiGuide(
            tool = tool,
            kind = kind,
            path = path,
            name = frontMatter?.findChild("name")?.value ?: heading ?: fallback,
            description = frontMatter?.findChild("description")?.value,
        )
    }

    /**
     * Ranks by position in toolNames, so "Any agent" guides come first and "Junie" guides last.
     */
    private class ToolOrder : Comparator<OverviewAiGuide> {
        override fun compare(
            a: OverviewAiGuide,
            b: OverviewAiGuide,
        ): Int = toolNames.indexOf(a.tool).compareTo(toolNames.indexOf(b.tool))
    }

    private class KindOrder : Comparator<OverviewAiGuide> {
        override fun compare(
            a: OverviewAiGuide,
            b: OverviewAiGuide,
        ): Int = kindNames.indexOf(a.kind).compareTo(kindNames.indexOf(b.kind))
    }

    private class DepthOrder : Comparator<OverviewAiGuide> {
        override fun compare(
            a: OverviewAiGuide,
            b: OverviewAiGuide,
        ): Int {
            // Depth is the slash count, so a root "CLAUDE.md" (0) sorts before "app/CLAUDE.md" (1)
            // when tool and kind are equal.
            val depthA = a.path.count { it == '/' }
            val depthB = b.path.count { it == '/' }
            return depthA.compareTo(depthB)
        }
    }

    /**
     * The final tie-break is plain String.compareTo, which is case-sensitive.
     */
    private class PathOrder : Comparator<OverviewAiGuide> {
        override fun compare(
            a: OverviewAiGuide,
            b: OverviewAiGuide,
        ): Int = a.path.compareTo(b.path)
    }

    companion object {
        private val toolNames =
            listOf("Any agent", "Claude", "Codex", "Antigravity", "Cursor", "Copilot", "Gemini", "Grok", "Windsurf", "Cline", "Junie")

        /**
         * This order only sets KindOrder's ranking; classification uses kindByFolder.
         */
        private val kindNames = listOf("rules", "skill", "agent", "command")

        private val extensions = setOf("md", "mdc", "mdx")

        // Directory name -> tool.
        private val toolByDirectory =
            mapOf(
                ".claude" to "Claude",
                ".codex" to "Codex",
                ".agent" to "Antigravity",
                ".agents" to "Any agent",
                ".cursor" to "Cursor",
                ".gemini" to "Gemini",
                ".grok" to "Grok",
                ".windsurf" to "Windsurf",
                ".junie" to "Junie",
            )

        // File name -> tool.
        private val toolByFileName =
            mapOf(
                "CLAUDE.md" to "Claude",
                "CLAUDE.local.md" to "Claude",
                "AGENTS.md" to "Any agent",
                "AGENT.md" to "Any agent",
                "GEMINI.md" to "Gemini",
                "GROK.md" to "Grok",
                ".cursorrules" to "Cursor",
                ".windsurfrules" to "Windsurf",
                ".clinerules" to "Cline",
            )

        // Directory name -> kind.
        private val kindByFolder =
            mapOf(
                "rules" to "rules",
                "skills" to "skill",
                "agents" to "agent",
                "commands" to "command",
                "prompts" to "command",
                "workflows" to "command",
            )

        // Classifies a file path into the guide tool/kind, or null when it is
        // not an AI-tooling guide file.
        fun classify(path: String): Pair<String, String>? {
            val parts = path.split('/')
            val fileName = parts.last()
            // A name without a dot gives an empty extension and fails this test; case is ignored,
            // so "x.MDC" passes.
            val isMarkdown = fileName.substringAfterLast('.', "").lowercase() in extensions
            // These are matched as whole segments, so any path passing through such a folder is
            // dropped even if it would otherwise match.
            if ("worktrees" in parts || "node_modules" in parts) return null

            // An exact file name wins anywhere in the tree and regardless of extension, which is
            // how ".cursorrules" is accepted without one.
            toolByFileName[fileName]?.let { return it to "rules" }

            // A config directory: the first kind folder between it and the file
            // decides the kind; files directly inside it are rules.
            val rootIndex = parts.indexOfFirst { it in toolByDirectory }
            // A non-markdown file under a config directory is not rejected here but falls through
            // to the checks below.
            if (rootIndex >= 0 && isMarkdown) {
                // These are the segments between the config directory and the file, e.g.
                // ".claude/skills/review/SKILL.md" gives ["skills", "review"], so the kind is
                // "skill".
                val middle = parts.subList(rootIndex + 1, parts.size - 1)
                val kind = middle.firstNotNullOfOrNull { kindByFolder[it] }
                if (kind == null) {
                    // ".claude/notes.md" has an empty middle and counts as Claude rules;
                    // ".claude/docs/x.md" has no kind folder and is rejected.
                    return if (middle.isEmpty()) toolByDirectory.getValue(parts[rootIndex]) to "rules" else null
                }
                // Inside a skills folder only SKILL.md marks a guide; files beside it are ignored.
                if (kind == "skill" && fileName != "SKILL.md") return null
                return toolByDirectory.getValue(parts[rootIndex]) to kind
            }

            // Copilot keeps its guides under .github in several shapes.
            if (parts.first() == ".github" && isMarkdown) {
                return when {
                    fileName == "copilot-instructions.md" || fileName.endsWith(".instructions.md") -> "Copilot" to "rules"
                    fileName.endsWith(".prompt.md") -> "Copilot" to "command"
                    fileName.endsWith(".chatmode.md") || fileName.endsWith(".agent.md") -> "Copilot" to "agent"
                    else -> null
                }
            }

            // Cline keeps its rules as a folder of markdown files.
            if (parts.first() == ".clinerules" && isMarkdown) return "Cline" to "rules"

            // Any path that fits none of the shapes above, such as "docs/guide.md", is not a
            // guide.
            return null
        }
    }
}
