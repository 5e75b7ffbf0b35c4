package com.altatix.cache

/** How one cache stands: where it keeps its entries, how many, how often it answered, and how it lets entries go. */
data class CacheReport(
    val name: String,
    val storage: String,
    val entries: Long,
    val hits: Long = 0,
    val misses: Long = 0,
    val evictions: Long = 0,
    val note: String? = null,
)
