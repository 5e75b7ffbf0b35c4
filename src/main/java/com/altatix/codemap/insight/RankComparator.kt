package com.altatix.codemap.insight

import com.altatix.client.response.SymbolResponse

/**
 * Orders symbols by a precomputed rank, highest first. Equivalent ranks compare as equal.
 */
class RankComparator(private val ranks: Map<String, Int>) : Comparator<SymbolResponse> {
    override fun compare(a: SymbolResponse, b: SymbolResponse): Int {
        // Ids missing from ranks count as 0; comparing b to a puts higher ranks first.
        val rankB = ranks[b.id] ?: 0
        val rankA = ranks[a.id] ?: 0
        return rankB.compareTo(rankA)
    }
}
