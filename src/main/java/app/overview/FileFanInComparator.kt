/*
 * Passing b before a sorts files by descending fan-in.
 */
package app.overview

import com.altatix.codemap.MapFile

/** Highest fan-in first. */
internal class FileFanInComparator : Comparator<MapFile> {
  override fun compare(a: MapFile, b: MapFile) = compareValues(b.fanIn, a.fanIn)
}
