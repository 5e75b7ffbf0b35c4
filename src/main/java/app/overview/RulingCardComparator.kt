package app.overview

import com.altatix.codemap.health.StoredRuling

/** Orders rulings by card id. */
internal class RulingCardComparator : Comparator<StoredRuling> {
    /**
     * Ascending by card id, so rulings for the same card compare equal.
     */
    override fun compare(a: StoredRuling, b: StoredRuling): Int = compareValues(a.card, b.card)
}
