/*
 * Lists what changed between two revisions of a git folder, and which functions of one changed
 * file were added, modified or removed. fetchReview resolves both sides to commit SHAs and parses
 * git diff's NUL-separated name-status output. Its Revision SHAs and ChangedFile paths are what a
 * caller then passes to fetchFileDiff. fetchFileDiff reads the file's text on each side, extracts
 * functions through SourceSymbols and pairs them by qualified name. Both run on the IO dispatcher,
 * and an unknown revision raises a 404 ApiException.
 */
package app.overview

import com.altatix.git.history.Git
import com.altatix.sourceparser.Language
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * A change of the folder, read through `git`: the files changed from a base commit (HEAD when none
 * is given) to a head commit (the working tree when none is given), and the functions each file's
 * change adds, modifies or removes.
 */
class ReviewService(private val folder: Path) {
    /** A side of the change; [sha] is null for the working tree. */
    data class Revision(val rev: String?, val label: String, val sha: String?)

    /** A changed file: "added", "modified", "deleted", "renamed" or "copied" ([from] the old path). */
    data class ChangedFile(val path: String, val from: String?, val kind: String)

    data class Review(val changedFiles: List<ChangedFile>, val base: Revision, val head: Revision)

    /** A function the change "added", "modified" or "removed", with its first line in the head. */
    data class FunctionChange(val status: String, val name: String, val headStart: Int?)

    data class FileDiff(val functions: List<FunctionChange>)

    suspend fun fetchReview(base: String?, head: String?): Review = withContext(Dispatchers.IO) {
        /**
         * The base is resolved first, so a bad base fails before any diff runs.
         */
        val baseSha = commit(base ?: "HEAD")
        /**
         * A null head leaves headSha null, and git diff given one commit compares it with the
         * working tree.
         */
        val headSha = head?.let(::commit)
        /**
         * `-z` separates fields with NUL, so paths with spaces or quotes arrive unescaped. `-M`
         * reports a delete plus an add of similar content as a rename.
         */
        val out = Git.run(folder, "diff", "--relative", "--name-status", "-z", "-M", baseSha, *listOfNotNull(headSha).toTypedArray()).orEmpty()
        /**
         * Empty fields, such as the one after the final NUL, are dropped. The iterator is then
         * read record by record: status, an optional old path, then the path.
         */
        val fields = out.split('\u0000').filter { it.isNotEmpty() }.iterator()
        val changed = ArrayList<ChangedFile>()
        while (fields.hasNext()) {
            val status = fields.next()
            // Renames and copies name the old path, then the new one.
            val from = if (status[0] == 'R' || status[0] == 'C') fields.next() else null
            // Only the status letter matters, since R100 or C75 carry a similarity score after it.
            // M, T and any other letter count as modified.
            val kind = when (status[0]) {
                'A' -> "added"
                'D' -> "deleted"
                'R' -> "renamed"
                'C' -> "copied"
                else -> "modified"
            }
            // The last field of each record is the path in the head, or the only path.
            changed += ChangedFile(fields.next(), from, kind)
        }
        /**
         * Both Revisions carry the resolved SHA as rev, so later calls use the exact commit, while
         * the label keeps what was asked for.
         */
        Review(changed, Revision(baseSha, base ?: "HEAD", baseSha), Revision(headSha, head ?: "the working tree", headSha))
    }

    /** The functions of [path] whose text differs between [baseRev] and [headRev] (the file on disk when null). */
    suspend fun fetchFileDiff(baseRev: String?, headRev: String?, path: String, from: String?): FileDiff = withContext(Dispatchers.IO) {
        // A file of a language with no known Language gives no function changes.
        val language = Language.forPath(path) ?: return@withContext FileDiff(emptyList())
        // On the base side a renamed file is read at its old path. When git gives no text, the
        // base has no functions and every head function counts as added.
        val before = baseRev?.let { Git.run(folder, "show", "$it:./${from ?: path}") }?.let { functionsOf(language, it) }.orEmpty()
        // A null headRev reads the file on disk. A deleted or unreadable file gives no functions,
        // so every base function is reported removed.
        val afterText = if (headRev == null) runCatching { Files.readString(folder.resolve(path)) }.getOrNull() else Git.run(folder, "show", "$headRev:./$path")
        val after = afterText?.let { functionsOf(language, it) }.orEmpty()
        // Grouping by qualified name lets overloads and repeated names be matched by position.
        val old = before.groupBy { it.name }
        val new = after.groupBy { it.name }
        // Functions of one name are paired in the order they are declared.
        val changes = after.mapNotNull { f ->
            val prior = old[f.name]?.getOrNull(new.getValue(f.name).indexOf(f))
            // Identical text gives no change, so a function that only moved is not reported. Base
            // functions beyond the count of same-named head functions are then reported removed,
            // with no head line.
            if (prior?.text == f.text) null else FunctionChange(if (prior == null) "added" else "modified", f.name, f.start)
        } + before.filter { f -> new[f.name].orEmpty().size <= old.getValue(f.name).indexOf(f) }.map { FunctionChange("removed", it.name, null) }
        FileDiff(changes)
    }

    /**
     * `^{commit}` peels a tag to its commit. With `--verify --quiet`, an unknown rev prints
     * nothing, which the empty check turns into a 404.
     */
    private fun commit(rev: String): String =
        Git.run(folder, "rev-parse", "--verify", "--quiet", "$rev^{commit}")?.trim()?.takeIf { it.isNotEmpty() }
            ?: throw ApiException(404, "No commit $rev in $folder")

    /**
     * A plain class, so list lookups compare instances by identity, not by content.
     */
    private class Function(val name: String, val start: Int, val text: String)

    private fun functionsOf(language: Language, text: String): List<Function> {
        val lines = text.lines()
        return SourceSymbols.read(language, text)?.declared.orEmpty().filter { it.kind == "function" }.map {
            // `Owner.method`, or only the name when there is no owner.
            val name = listOf(it.owner, it.name).filter(String::isNotEmpty).joinToString(".")
            // The text covers startLine to endLine inclusive, with endLine clamped to the file's
            // last line.
            Function(name, it.startLine, lines.subList(it.startLine - 1, it.endLine.coerceAtMost(lines.size)).joinToString("\n"))
        }
    }
}
