/*
 * Keeps one API scan, keyed by a hash of the sorted source paths paired with their sizes, and
 * builds a new scan only when that key changes; only the latest key and scan are held.
 */
package app.overview

import com.altatix.apidoc.ApiScan
import com.altatix.apidoc.ApiSource
import java.util.concurrent.atomic.AtomicReference

internal class ApiScanCache(
    private val buildScan: ScanBuilder = ScanBuilder(),
) {
    private val cached = AtomicReference<Pair<String, ApiScan>?>(null)

    fun scan(sourceFiles: List<String>, sizeFor: (String) -> String, readText: (String) -> String?): ApiScan {
        val filesHash = TextHasher.hashKey(
            sourceFiles.sorted().joinToString("\n") { "$it:${sizeFor(it)}" },
        )
        // A matching key returns the stored scan without calling readText.
        cached.get()?.takeIf { it.first == filesHash }?.let { return it.second }
        // Files whose readText gives null are left out of the scan.
        val scan = buildScan.build(sourceFiles.mapNotNull { file -> readText(file)?.let { ApiSource(file, it) } })
        cached.set(filesHash to scan)
        return scan
    }
}
