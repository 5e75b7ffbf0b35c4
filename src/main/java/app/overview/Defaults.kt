package app.overview

import com.altatix.codemap.overview.line.Line
import com.altatix.codemap.overview.line.Origin

/**
 * Records which origin each overview field comes from.
 */
object Defaults {

    /**
     * Lines for the fields the overview computes itself.
     */
    private val computedLines: List<Line> = listOf(
        Line("root", Origin.COMPUTED, "map"), Line("name", Origin.COMPUTED, "map"),
        Line("snapshot", Origin.COMPUTED, "map"), Line("facts", Origin.COMPUTED, "map"),
        Line("apps", Origin.COMPUTED, "apps"), Line("externals", Origin.COMPUTED, "apps"), Line("links", Origin.COMPUTED, "apps"),
        Line("style.tags", Origin.COMPUTED, "apps"), Line("routes", Origin.COMPUTED, "apps"), Line("repository", Origin.COMPUTED, "apps"),
        Line("pipeline", Origin.COMPUTED, "pipeline"), Line("environments", Origin.COMPUTED, "environments"), Line("config", Origin.COMPUTED, "config"),
        Line("contribute", Origin.COMPUTED, "start-steps"), Line("brand", Origin.COMPUTED, "brand"),
        Line("parts", Origin.COMPUTED, "readers"), Line("origins", Origin.COMPUTED, "lines"), Line("timings", Origin.COMPUTED, "collectors"),
        Line("readme", Origin.COMPUTED, "map"), Line("aiGuides", Origin.COMPUTED, "ai-guides"),
        Line("entryGroups", Origin.COMPUTED, "apps"), Line("revision", Origin.COMPUTED, "readers"),
    )

    /**
     * The computed lines followed by the lines of every part.
     */
    private val allLines: List<Line> = computedLines + SectionRegistry.sections.flatMap { entry -> entry.lines }

    /**
     * Maps each field name to its origin: a computed line always takes the field,
     * any other origin only when the field has none yet.
     */
    val fieldOrigins: Map<String, String> by lazy {
        // Insertion order keeps computed fields first, then part fields in catalog order.
        val map = LinkedHashMap<String, String>()
        for (line in allLines) {
            // A computed line replaces any earlier origin. Otherwise the first line for a field
            // wins. For example, "brand" stays "computed" even if a part also lists "brand".
            if (map[line.field] == null || line.origin == Origin.COMPUTED) map[line.field] = line.origin.name.lowercase()
        }
        map
    }
}
