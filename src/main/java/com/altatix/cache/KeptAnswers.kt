/*
 * A two-level cache. AsyncCache holds answers in memory under a hashed id; on a memory miss, the
 * loader tries the disk, then compute, and writes valid computed answers back. Until attach is
 * called, fetch uses only memory and compute.
 */
package com.altatix.cache

import app.overview.AsyncCache
import app.overview.DiskStore
import app.overview.TextHasher
import kotlinx.coroutines.CoroutineScope

/**
 * Answers kept in memory and, once a disk store is attached, on disk too, so they outlive the
 * program. Only answers that pass [validate] go to disk or are read back from it.
 */
class KeptAnswers<T>(
    scope: CoroutineScope,
    policy: MemoryPolicy,
    private val encode: (T) -> ByteArray,
    private val decode: (ByteArray) -> T,
    private val validate: (T) -> Boolean,
) {
    private val memory = AsyncCache<String, T>(scope, policy)

    /**
     * Volatile, so a store attached from another thread is seen by later fetches.
     */
    @Volatile
    private var disk: DiskStore.Bucket? = null

    fun attach(store: DiskStore.Bucket) {
        disk = store
    }

    /** The answer kept under [ns], [slot] and [key]: from memory, else from disk, else from [compute]. */
    suspend fun fetch(ns: String, slot: String, key: String, compute: suspend () -> T): T {
        val id = keyOf(ns, slot, key)
        return memory.get(id) {
            // A disk entry that fails to decode or validate falls through to compute, and a valid
            // new answer overwrites it.
            disk?.read(id)?.let { runCatching { decode(it) }.getOrNull() }?.takeIf(validate)
                ?: compute().also { if (validate(it)) disk?.write(id, encode(it)) }
        }
    }

    /**
     * The report describes the memory level only.
     */
    fun report(name: String): CacheReport = memory.report(name)

    fun clear() = memory.clear()

    companion object {
        /** One key for the three parts; a zero char between them keeps "ab"+"c" apart from "a"+"bc". */
        fun keyOf(first: String, second: String, third: String?): String =
            TextHasher.hashKey(listOf(first, second, third.orEmpty()).joinToString("\u0000"))
    }
}
