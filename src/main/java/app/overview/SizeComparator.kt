package app.overview

/**
 * Orders sections by how many optional names they have.
 */
class SizeComparator<T> : Comparator<Section> {
    /**
     * Ascending order, so fewer optional names sort first, and equal counts compare as 0.
     */
    override fun compare(a: Section, b: Section): Int =
        a.optionalNames.size.compareTo(b.optionalNames.size)
}
