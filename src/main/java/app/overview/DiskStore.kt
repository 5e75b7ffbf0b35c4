/*
 * Keeps caches as folders of files on disk. open makes a folder named from the cache name and
 * version, and the Bucket it returns stores one file per key. A Bucket judges freshness from each
 * file's modified time against its ttl, and counts hits and misses for its report. Reads, writes,
 * listing and clearing are wrapped in runCatching, so a failed read counts as a miss and a failed
 * write or clear does nothing.
 */
package app.overview

import com.altatix.cache.CacheReport
import com.altatix.cache.DiskPolicy
import com.altatix.cache.spoken
import java.nio.file.Files
import java.nio.file.Path
import java.time.Duration
import kotlin.io.path.deleteIfExists
import kotlin.io.path.listDirectoryEntries

/** Caches kept on disk under [dir], one folder each. */
class DiskStore(private val dir: Path) {
    /** The cache [name] at [version] (an older version's entries are not read), or null when its folder cannot be made. */
    fun open(name: String, version: Int, policy: DiskPolicy): Bucket? =
        runCatching { Bucket(name, Files.createDirectories(dir.resolve("$name-v$version")), policy.ttl) }.getOrNull()

    /** One cache on disk: a file per key, read back while it is younger than [ttl]. */
    class Bucket internal constructor(val name: String, private val folder: Path, private val ttl: Duration) {
        private var hits = 0L
        private var misses = 0L

        fun read(key: String): ByteArray? {
            val file = folder.resolve(key)
            val fresh = runCatching {
                // A missing file throws here and counts as stale. For example, with a one-hour
                // ttl, a file modified 61 minutes ago is stale, so it is deleted and counted as a
                // miss.
                System.currentTimeMillis() - Files.getLastModifiedTime(file).toMillis() < ttl.toMillis()
            }.getOrDefault(false)
            if (!fresh) {
                file.deleteIfExists()
                misses++
                return null
            }
            return runCatching { Files.readAllBytes(file) }.getOrNull().also { if (it == null) misses++ else hits++ }
        }

        fun write(key: String, bytes: ByteArray) {
            runCatching { Files.write(folder.resolve(key), bytes) }
        }

        fun clear() {
            runCatching { folder.listDirectoryEntries().forEach { it.deleteIfExists() } }
        }

        fun report(): CacheReport = CacheReport(
            name, "disk", runCatching { folder.listDirectoryEntries().size.toLong() }.getOrDefault(0),
            hits, misses, note = "in $folder, each kept ${ttl.spoken()}",
        )
    }
}
