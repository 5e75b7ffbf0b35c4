package app.overview

import java.util.Locale

// Whole "N unit(s)" phrase; the singular unit is used only when count is exactly 1.
fun formatCountLabel(count: Int, unit: String, pluralUnit: String = "${unit}s"): String {
    return "${abbreviateCount(count)} ${if (count == 1) unit else pluralUnit}"
}

// 980 -> "980", 1_000 -> "1k", 5_100 -> "5.1k", 12_400 -> "12k"
fun abbreviateCount(count: Int): String = when {
    count < 1_000 -> count.toString()
    // Locale.ROOT keeps "." as the separator so the replace works: 1_000 gives "1.0k", then "1k".
    count < 10_000 -> "%.1fk".format(Locale.ROOT, count / 1_000.0).replace(".0k", "k")
    else -> "${count / 1_000}k"
}
