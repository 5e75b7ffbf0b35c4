package com.altatix.codemap.knowledge

/**
 * Breaks ties of [base] when sorting layer ids by descending net link weight; when any layer id has
 * the "ai:" prefix all ids rank equal here.
 */
class LinkWeightComparator<T>(
    private val base: Comparator<T>,
    private val aiFirst: Boolean,
    private val weights: HashMap<String, Int>
) : Comparator<T> {

    override fun compare(a: T, b: T): Int {
        val d = base.compare(a, b)
        if (d != 0) return d
        return compareValues(rank(a as String), rank(b as String))
    }

    private fun rank(r: String): Int {
        // In "ai:" mode the rank comparator already orders by weight, so this step adds nothing.
        if (aiFirst) return 0
        return -(weights.getOrElse(r) { 0 })
    }
}
