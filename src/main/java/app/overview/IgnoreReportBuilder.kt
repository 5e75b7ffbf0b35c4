/*
 * Walks the .gitignore's folder once, collecting relative file and folder paths up to a limit. It
 * then turns each rule into a regex and counts what the rule matches. Rules run in file order over
 * one shared ignored set, so a later `!` rule takes files back out. Finally that set is crossed
 * with git's tracked list to report the tracked files the rules cover.
 */
package app.overview

import java.nio.file.Files
import java.nio.file.Path

/** Checks each rule of a .gitignore against the files and folders under it. */
class IgnoreReportBuilder(private val root: Path) {
    class Rule(val line: Int, val pattern: String, val negation: Boolean, val files: Int, val folders: Int, val examples: List<String>)

    /** The rules with what each matches, the tracked files that are ignored, the files a `!` rule brings back, and whether the walk stopped early. */
    class Report(val rules: List<Rule>, val trackedIgnored: List<String>, val unignored: List<String>, val partial: Boolean)

    fun build(relativePath: String, content: String, tracked: Collection<String>): Report {
        val base = root.resolve(relativePath).parent ?: root
        val files = ArrayList<String>()
        val folders = ArrayList<String>()
        /**
         * Skips the base and anything under .git, and takes one entry more than LIMIT so that
         * partial can tell a cut-off walk from one of exactly LIMIT entries. Backslashes become
         * `/` so paths read like gitignore paths.
         */
        Files.walk(base).use { walk ->
            walk.filter { it != base && !base.relativize(it).startsWith(".git") }.limit(LIMIT + 1L).forEach {
                (if (Files.isDirectory(it)) folders else files) += base.relativize(it).toString().replace('\\', '/')
            }
        }
        val partial = files.size + folders.size > LIMIT
        val unignored = LinkedHashSet<String>()
        val ignored = HashSet<String>()
        val rules = content.lines().withIndex().mapNotNull { (index, raw) ->
            val text = raw.trimEnd()
            if (text.isBlank() || text.startsWith("#")) return@mapNotNull null
            val negation = text.startsWith("!")
            val pattern = text.removePrefix("!")
            // A trailing `/` limits the rule to folders. The regex is built without it, and such a
            // rule reaches files only through a matched folder they lie under.
            val regex = toRegex(pattern.trimEnd('/'))
            val matchedFolders = folders.filter { regex.matches(it) }
            val matchedFiles = files.filter { file ->
                (!pattern.endsWith("/") && regex.matches(file)) || matchedFolders.any { file.startsWith("$it/") }
            }
            // A `!` rule removes its files from what earlier rules ignored and records them as
            // unignored.
            if (negation) { unignored += matchedFiles; ignored -= matchedFiles.toSet() } else ignored += matchedFiles
            Rule(index + 1, text, negation, matchedFiles.size, matchedFolders.size, (matchedFolders.map { "$it/" } + matchedFiles).take(3))
        }
        // [tracked] holds the whole repository's: keep those under this file's folder that its own rules match.
        val folder = relativePath.substringBeforeLast('/', "").let { if (it.isEmpty()) "" else "$it/" }
        /**
         * Tracked paths lose the folder prefix before lookup, because ignored holds paths relative
         * to this .gitignore: for sub/.gitignore, tracked sub/x.log is looked up as x.log.
         */
        return Report(rules, tracked.filter { it.startsWith(folder) && it.removePrefix(folder) in ignored }.sorted().take(LIMIT), unignored.toList(), partial)
    }

    /** A gitignore pattern as a regex over paths relative to the .gitignore's folder. */
    private fun toRegex(pattern: String): Regex {
        // A leading `/` or any inner `/` anchors the pattern to the folder. Otherwise it may match
        // at any depth, as `*.log` matches a/b/c.log.
        val anchored = pattern.removePrefix("/").contains('/') || pattern.startsWith("/")
        val body = StringBuilder()
        var i = 0
        val glob = pattern.removePrefix("/")
        while (i < glob.length) {
            val c = glob[i]
            when {
                glob.startsWith("**/", i) -> { body.append("(?:.*/)?"); i += 3; continue }
                glob.startsWith("**", i) -> { body.append(".*"); i += 2; continue }
                c == '*' -> body.append("[^/]*")
                c == '?' -> body.append("[^/]")
                // A bracket expression is copied unchanged up to the first `]` and used as a regex
                // character class.
                c == '[' && glob.indexOf(']', i) > i -> { body.append(glob, i, glob.indexOf(']', i) + 1); i = glob.indexOf(']', i) + 1; continue }
                else -> body.append(Regex.escape(c.toString()))
            }
            i++
        }
        return Regex((if (anchored) "" else "(?:.*/)?") + body)
    }

    private companion object {
        const val LIMIT = 20_000
    }
}
