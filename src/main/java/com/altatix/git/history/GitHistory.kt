/*
 * Reads commit history by running the git command line, and caches it by repository, head and
 * start time. GitHistoryCache finds the repository's top folder first, then its head commit, and
 * only then reads the log on the IO dispatcher. A new head commit therefore changes the cache key
 * and forces a fresh read. Every git call goes through Git.run, which turns any failure into null,
 * and the callers turn that null into no history or an empty list.
 */
package com.altatix.git.history

import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

/**
 * One commit: when (ms), whether it merges, who wrote it, the files it changed, its subject line,
 * and whether it lies on the branch's own line (first parents from the head) rather than on a
 * branch merged into it.
 */
data class GitCommit(
    val hash: String,
    val time: Long,
    val merge: Boolean,
    val author: String,
    val email: String,
    val files: List<String>,
    val subject: String,
    val mainline: Boolean,
)

/** The commits of a repository since some time, newest first, read at [head] on [branch] (null when detached). */
data class GitHistory(val head: String, val commits: List<GitCommit>, val branch: String? = null)

/** Finds the git repository a folder belongs to. */
fun interface GitRepositories {
    /** The top folder of the repository holding [folder], or null when there is none. */
    fun find(folder: Path): Path?

    companion object {
        /** Asks `git rev-parse --show-toplevel` in the folder. */
        fun git(): GitRepositories = GitRepositories { folder ->
            Git.run(folder, "rev-parse", "--show-toplevel")?.trim()?.takeIf { it.isNotEmpty() }?.let(Path::of)
        }
    }
}

/** Reads the head and the commits of a repository. */
interface CommitHistory {
    /**
     * Null means no head could be read, and the cache then reports no history.
     */
    fun head(repository: Path): String?

    fun commits(repository: Path, since: Long): List<GitCommit>

    /** The branch checked out, or null when the head is detached or unknown. */
    fun branch(repository: Path): String? = null

    companion object {
        /** No history at all: every folder reads as having no commits. */
        fun none(): CommitHistory = object : CommitHistory {
            override fun head(repository: Path): String? = null
            override fun commits(repository: Path, since: Long): List<GitCommit> = emptyList()
        }

        /** Reads `git log` in the repository. */
        fun git(): CommitHistory = object : CommitHistory {
            override fun head(repository: Path): String? =
                Git.run(repository, "rev-parse", "HEAD")?.trim()?.takeIf { it.isNotEmpty() }

            // `--abbrev-ref HEAD` prints HEAD itself on a detached head. That output is turned
            // into null here, as is empty output.
            override fun branch(repository: Path): String? =
                Git.run(repository, "rev-parse", "--abbrev-ref", "HEAD")?.trim()?.takeIf { it.isNotEmpty() && it != "HEAD" }

            override fun commits(repository: Path, since: Long): List<GitCommit> {
                // since is in milliseconds, and git's `@` form takes epoch seconds: 1700000000123
                // becomes `--since=@1700000000`. Zero or less reads the whole log.
                val after = if (since > 0) arrayOf("--since=@${since / 1000}") else emptyArray()
                val out = Git.run(
                    repository, "log", *after, "--name-only",
                    "--format=\u001e%H\u001f%at\u001f%P\u001f%an\u001f%ae\u001f%s",
                ) ?: return emptyList()
                // The hashes reached from HEAD by first parents only, within the same time limit,
                // mark the mainline commits. A failed call leaves the set empty, so every commit
                // then reads as off the mainline.
                val mainline = Git.run(repository, "rev-list", "--first-parent", *after, "HEAD")
                    ?.lines()?.filter { it.isNotBlank() }?.toSet().orEmpty()
                // Blank chunks, such as the text before the first separator, are dropped.
                return out.split('\u001e').filter { it.isNotBlank() }.mapNotNull { record ->
                    val lines = record.trim('\n').lines()
                    val fields = lines.first().split('\u001f')
                    // A header with fewer than five fields is skipped rather than failing. The
                    // subject, field six, defaults to empty.
                    if (fields.size < 5) return@mapNotNull null
                    // %at is in seconds and is stored in milliseconds. More than one parent hash
                    // in %P marks a merge.
                    GitCommit(
                        hash = fields[0],
                        time = fields[1].toLong() * 1000,
                        merge = fields[2].split(' ').count { it.isNotBlank() } > 1,
                        author = fields[3],
                        email = fields[4],
                        files = lines.drop(1).filter { it.isNotBlank() },
                        subject = fields.getOrElse(5) { "" },
                        mainline = fields[0] in mainline,
                    )
                }
            }
        }
    }
}

/** Histories by repository, head and start time, each read once in [scope] and shared by those who ask meanwhile. */
class GitHistoryCache(
    private val scope: CoroutineScope,
    private val repositories: GitRepositories,
    private val commits: CommitHistory,
) {
    /**
     * The map holds the Deferred, not the history, so callers arriving while a read runs await
     * that same read. This class never removes an entry.
     */
    private val loaded = ConcurrentHashMap<Triple<Path, String, Long>, Deferred<GitHistory>>()

    /** The history of the repository holding [path] since [since] (ms), or null when there is no repository or commit. */
    suspend fun load(path: Path, since: Long): GitHistory? {
        // Both lookups run before the cache is consulted, so with the git implementations every
        // call still starts two git processes, even on a hit.
        val repository = repositories.find(path) ?: return null
        val head = commits.head(repository) ?: return null
        return loaded.computeIfAbsent(Triple(repository, head, since)) {
            // The read runs in the cache's own scope, so a caller that stops waiting does not
            // cancel a read that others await. The branch is read after the commits.
            scope.async(Dispatchers.IO) { GitHistory(head, commits.commits(repository, since), commits.branch(repository)) }
        }.await()
    }
}

/** Runs the `git` command in a folder. */
internal object Git {
    /** The command's output, or null when git is missing, fails or takes over a minute. */
    fun run(folder: Path, vararg args: String): String? = runCatching {
        // `-C` makes git work in the given folder without changing this process's directory.
        // Stderr is discarded, so only stdout is read.
        val process = ProcessBuilder(listOf("git", "-C", folder.toString()) + args)
            .redirectError(ProcessBuilder.Redirect.DISCARD).start()
        // All output is read before waiting, so git never blocks on a full pipe. The one-minute
        // wait starts only once output has ended.
        val out = process.inputStream.bufferedReader().readText()
        // A timeout or a non-zero exit gives null. An exception, for example when git cannot be
        // started, is caught by runCatching and also gives null.
        if (!process.waitFor(60, TimeUnit.SECONDS) || process.exitValue() != 0) null else out
    }.getOrNull()
}
