package app.overview

import com.altatix.client.response.KnowledgeEntryResponse
import com.altatix.client.response.StartHereResponse
import com.altatix.codemap.knowledge.KnowledgeEntry
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.time.LocalDate
import java.util.Comparator
import java.util.concurrent.ConcurrentHashMap
import kotlin.io.path.createDirectories
import kotlin.io.path.exists
import kotlin.io.path.fileSize
import kotlin.io.path.getLastModifiedTime
import kotlin.io.path.isRegularFile
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name
import kotlin.io.path.readText
import kotlin.io.path.writeText

/**
 * The app's knowledge base on disk, under `<cache dir>/<project>-<hash>/`.
 *
 *     SCHEMA.md the contract: what a page is, what may be edited by hand, what a build may overwrite
 *     index.md   one line per entry
 *     log.md     what a build changed, newest last
 *     entries/   one file per entry
 *
 * Writes are atomic (write to a sibling, then move over), so a reader never sees a half-written file. Reads of the
 * entries directory are cached per project on a marker of names, mtimes and sizes.
 */
class KnowledgeStore(private val cacheRoot: Path) {

    private val entryCache = ConcurrentHashMap<String, Pair<List<String>, List<KnowledgeEntry>>>()

    /**
     * The directory name is the slugged last path segment, or "root" when that slug is empty, plus
     * the first 10 characters of the path's hash, so two projects with the same folder name get
     * separate directories.
     */
    fun knowledgeDir(projectPath: String): Path =
        cacheRoot.resolve("${TextHasher.slugify(projectPath.substringAfterLast('/')).ifEmpty { "root" }}-${TextHasher.hashKey(projectPath).substring(0, 10)}")

    private fun entriesDir(projectPath: String): Path = knowledgeDir(projectPath).resolve("entries")

    /**
     * Every readable entry, hidden ones included. An entry without an id takes its file name,
     * `path.name.removeSuffix(".md")`.
     */
    fun listEntries(projectPath: String): List<KnowledgeEntry> {
        val dir = entriesDir(projectPath)
        if (!dir.exists()) return emptyList()
        // Sorting by name keeps the marker independent of the order the file system lists entries
        // in.
        val files = dir.listDirectoryEntries("*.md").filter { it.isRegularFile() }.sortedWith(FileNameComparator())
        // Adding, removing or touching a file, or changing its size, changes the marker and forces
        // a full reparse.
        val marker = files.map { "${it.name}:${it.getLastModifiedTime().toMillis()}:${it.fileSize()}" }
        entryCache[projectPath]?.let { (cached, entries) -> if (cached == marker) return entries }
        // A file that fails to parse is skipped, not reported.
        val entries = files.mapNotNull { path ->
            runCatching { KnowledgeMarkdown.fromMarkdown(path.readText()) }.getOrNull()
                ?.let { if (it.id.isEmpty()) it.copy(id = path.name.removeSuffix(".md")) else it }
        }
        entryCache[projectPath] = marker to entries
        return entries
    }

    /**
     * Refuses an id that cannot name a file: the id must match [idPattern].
     */
    fun writeEntry(projectPath: String, entry: KnowledgeEntry) {
        // The pattern admits no slash, dot or space, so an id always names a file directly inside
        // `entries/`: "load-order-2" passes, "a/../b" fails.
        require(entry.id.matches(idPattern)) { "An entry id is lower-case words joined by dashes: ${entry.id}" }
        writeAtomically(entriesDir(projectPath).resolve("${entry.id}.md"), KnowledgeMarkdown.toMarkdown(entry))
    }

    fun deleteEntry(projectPath: String, id: String) {
        // An id that fails the pattern deletes nothing and raises no error.
        if (id.matches(idPattern)) Files.deleteIfExists(entriesDir(projectPath).resolve("$id.md"))
    }

    /**
     * One line per entry, grouped by kind. A hidden entry is not listed.
     */
    fun writeIndex(projectPath: String, entries: List<KnowledgeEntry>) {
        val shown = entries.filter { !it.hidden }
        val text = buildString {
            appendLine("# Knowledge of ${projectPath.substringAfterLast('/')}")
            appendLine()
            appendLine("One line per entry. Each entry is a file in `entries/`; every statement in it cites code by `path#Lstart-Lend`.")
            // Sections follow the order of EntryKinds.kinds; an entry whose kind is not in that
            // list is left out.
            EntryKinds.kinds.forEach { kind ->
                val group = shown.filter { it.kind == kind }.sortedWith(TitleComparator())
                if (group.isEmpty()) return@forEach
                appendLine()
                // getValue throws if a kind has no title in kindTitles.
                appendLine("## ${kindTitles.getValue(kind)}")
                appendLine()
                // Each line links to the entry's own file, named by its id.
                group.forEach { "- [${it.title}](entries/${it.id}.md) — ${it.statements.firstOrNull()?.text.orEmpty()}".let { line -> appendLine(line) } }
            }
        }
        writeAtomically(knowledgeDir(projectPath).resolve("index.md"), text)
    }

    /**
     * Append-only history: each call adds a `## [date] action | subject` heading.
     */
    fun appendLog(projectPath: String, action: String, subject: String) {
        val file = knowledgeDir(projectPath).resolve("log.md")
        file.parent.createDirectories()
        val current = if (file.exists()) file.readText() else "# Log\n"
        // Trimming first keeps exactly one blank line before each new heading.
        writeAtomically(file, current.trimEnd() + "\n\n## [${LocalDate.now()}] $action | $subject\n")
    }

    /**
     * Writes the schema file if it is missing.
     */
    fun ensureSchema(projectPath: String) {
        val file = knowledgeDir(projectPath).resolve("SCHEMA.md")
        if (!file.exists()) writeAtomically(file, schemaText)
    }

    /**
     * The last heading [appendLog] wrote, without its `## ` prefix, or null when there is no log.
     */
    fun lastLogEntry(projectPath: String): String? {
        val file = knowledgeDir(projectPath).resolve("log.md")
        if (!file.exists()) return null
        // This relies on the `## [` prefix that appendLog writes.
        return file.readText().lines().lastOrNull { it.startsWith("## [") }?.removePrefix("## ")
    }

    /**
     * Hides the entry [id] of [page]: a kept entry is written again hidden; one the page builds on
     * each call (a structural entry) is kept as a hidden stub, so the page leaves it out from then on.
     */
    fun hide(page: StartHereResponse, id: String, entry: KnowledgeEntryResponse) {
        val kept = listEntries(page.root).find { it.id == id } ?: KnowledgeEntry(id, entry.kind, entry.title, entry.origin)
        writeEntry(page.root, kept.copy(hidden = true))
        ensureSchema(page.root)
        writeIndex(page.root, listEntries(page.root))
        appendLog(page.root, "hide", id)
    }

    private fun writeAtomically(target: Path, text: String) {
        target.parent.createDirectories()
        // The temp file sits in the target's own directory so the move stays on one file system.
        // Its leading dot and `.tmp` suffix keep it out of the `*.md` listing.
        val temp = Files.createTempFile(target.parent, ".${target.name}", ".tmp")
        try {
            temp.writeText(text)
            Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        } finally {
            // After a successful move this finds nothing; after a failure it removes the leftover
            // temp file.
            Files.deleteIfExists(temp)
        }
    }

    private class FileNameComparator : Comparator<Path> {
        /**
         * Plain string order, so upper case sorts before lower case.
         */
        override fun compare(a: Path, b: Path) = compareValues(a.name, b.name)
    }

    private class TitleComparator : Comparator<KnowledgeEntry> {
        override fun compare(a: KnowledgeEntry, b: KnowledgeEntry) =
            compareValues(a.title.lowercase(), b.title.lowercase())
    }

    companion object {
        private val idPattern = Regex("[a-z0-9]+(-[a-z0-9]+)*")

        /**
         * Needs a title for every kind in EntryKinds.kinds.
         */
        private val kindTitles = mapOf(
            "concept" to "Concepts",
            "flow" to "Flows",
            "rule" to "Rules",
            "gotcha" to "Gotchas",
        )

        private val schemaText = """
            # How this knowledge is kept

            Knowledge of one codebase, kept on this machine by the app. Not in the repository.

            - `entries/<id>.md`: one entry each. YAML frontmatter, a `# Title`, then one paragraph per statement.
            - Every paragraph cites code with links to lines: `[Name](path/to/File.kt#L12-L40)`. A statement with no
              link is not shown for an entry the model wrote.
            - `kind`: `concept` (what a word means here), `flow` (what happens when), `rule` (what must not break),
              `gotcha` (what bites newcomers).
            - `origin`: `ai` (the model wrote it; a build may replace it), `person` or `edited` (never rewritten by the
              model). Edit an AI entry by hand and set `origin: edited` to keep your words.
            - `anchors` carry each cited file's hash when written: when a file changes, the entry shows as stale.
            - `hidden: true` keeps an entry out of view and stops a build from writing it again.
            - `index.md` lists every entry; `log.md` records each build, newest last.
        """.trimIndent() + '\n'
    }
}
