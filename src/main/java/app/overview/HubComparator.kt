package app.overview

import com.altatix.codemap.MapFile

/** Ranks hub candidates by fan-in x lines, worst first. */
class HubComparator : Comparator<MapFile> {
    /**
     * b comes before a, so larger products sort first.
     */
    override fun compare(a: MapFile, b: MapFile): Int =
        compareValues(b.fanIn * b.lines, a.fanIn * a.lines)
}
