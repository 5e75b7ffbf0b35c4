package com.altatix.codemap.knowledge

/**
 * Breaks ties of [base] when sorting layer ids: by descending net link weight when any layer id has
 * the "ai:" prefix, else by position in [StartPage.layerOrder] with unknown layers last.
 */
class LayerRankComparator<T>(
    private val base: Comparator<T>,
    private val aiFirst: Boolean,
    private val weights: HashMap<String, Int>
) : Comparator<T> {

    override fun compare(a: T, b: T): Int {
        val d = base.compare(a, b)
        if (d != 0) return d
        // The casts require T to be String; any other element type throws ClassCastException.
        return compareValues(rank(a as String), rank(b as String))
    }

    private fun rank(r: String): Int {
        // Negated so higher weight sorts first: weights 7 and -3 rank as -7 and 3.
        if (aiFirst) return -(weights.getOrElse(r) { 0 })
        val i = StartPage.layerOrder.indexOf(r)
        return if (i < 0) StartPage.layerOrder.size else i
    }
}
