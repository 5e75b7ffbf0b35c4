/*
 * Sorts file paths by fan-in in the code map, highest first; unmapped paths count as zero.
 */
package app.overview

import com.altatix.codemap.CodeMap

/** Highest-fan-in member's file first. */
internal class FanInComparator(private val codeMap: CodeMap) : Comparator<String> {
  override fun compare(a: String, b: String) =
    compareValues(codeMap.files[b]?.fanIn ?: 0, codeMap.files[a]?.fanIn ?: 0)
}
