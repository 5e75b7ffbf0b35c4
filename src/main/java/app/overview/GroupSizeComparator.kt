/*
 * Comparing b to a orders groups by size, largest first.
 */
package app.overview

/** Largest group first. */
internal class GroupSizeComparator : Comparator<List<String>> {
  override fun compare(a: List<String>, b: List<String>) = compareValues(b.size, a.size)
}
