/*
 * Records each cache under a label, with one function that reports on it and one that clears it.
 */
package app.overview

import com.altatix.cache.CacheReport

/** Where caches are listed: each with its report and the way to clear it. */
fun interface CacheRegistry {
    fun register(label: String, report: () -> CacheReport, clear: () -> Unit)
}
