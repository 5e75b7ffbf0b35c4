/*
 * Policy values for memory and disk caches, plus a formatter for keep times.
 */
package com.altatix.cache

import java.time.Duration

/** How a memory cache keeps entries: at most [maxEntries], the least recently used let go first, each for [ttl] after it was made. */
data class MemoryPolicy(val maxEntries: Long, val ttl: Duration)

/** How long a disk cache keeps an entry after it was written. */
data class DiskPolicy(val ttl: Duration)

/** "30 min", "24 h", "90 days": a cache's keep time as a person reads it. */
internal fun Duration.spoken(): String = when {
    /**
     * Units are whole and truncated: 50 h gives "2 days", 36 h gives "36 h", 90 min gives "90
     * min".
     */
    toDays() >= 2 -> "${toDays()} days"
    toHours() >= 2 -> "${toHours()} h"
    else -> "${toMinutes()} min"
}
