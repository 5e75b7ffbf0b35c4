package app.overview

/**
 * Runs the collectors in dependency order, one at a time, each one adding its fact to the
 * shared [Facts] value.
 */
internal class CollectorRunner(private val collectors: List<RuleEvaluator<*>>) {

    // Work out the order once. It depends on nothing but the collectors, so it cannot change from
    // one run to the next.
    private val orderedCollectors = orderCollectors()

    fun run(files: FileIndex, facts: Facts): RunResult {
        var current = facts
        val timings = mutableMapOf<String, Long>()
        for (collector in orderedCollectors) {
            val started = System.nanoTime()
            // Each collector sees the facts added by every collector before it.
            current = collectOne(collector, files, current)
            // Integer division truncates, so a collector finishing in under 1 ms records 0.
            timings[collector.key.name] = (System.nanoTime() - started) / 1_000_000
        }
        return RunResult(current, timings)
    }

    // The type parameter ties the collector's key to its value, so the fact stays typed without a cast.
    private fun <T : Any> collectOne(collector: RuleEvaluator<T>, files: FileIndex, facts: Facts): Facts =
        facts.with(collector.key, collector.evaluate(files, facts))

    /** The collectors in run order, so a collector always runs after the collectors it depends on. */
    private fun orderCollectors(): List<RuleEvaluator<*>> {
        val providerOf = HashMap<FactKey<*>, RuleEvaluator<*>>()
        for (collector in collectors) {
            // put returns the earlier provider, so a second collector for the same key is rejected
            // before any ordering.
            val previous = providerOf.put(collector.key, collector)
            if (previous != null) {
                throw IllegalArgumentException(
                    "Two collectors provide \"${collector.key.name}\": ${previous::class.simpleName} " +
                        "and ${collector::class.simpleName}."
                )
            }
        }

        val ordered = mutableListOf<RuleEvaluator<*>>()
        val done = HashSet<FactKey<*>>()
        val stack = ArrayList<FactKey<*>>() // keys being visited, for detecting and naming a cycle
        fun visit(collector: RuleEvaluator<*>) {
            if (collector.key in done) return
            // A key still on the stack was reached again through its own dependencies: a cycle,
            // reported as "a → b → a".
            require(collector.key !in stack) {
                "Collectors need each other in a circle: " +
                    (stack + collector.key).joinToString(" → ") { it.name } + "."
            }
            stack.add(collector.key)
            // A dependency no collector provides is skipped here. It fails only later, when
            // evaluate calls require.
            for (dependency in collector.dependencies) providerOf[dependency]?.let(::visit)
            stack.removeAt(stack.lastIndex)
            done.add(collector.key)
            // A collector is added only after all its dependencies, so every provider comes first.
            ordered.add(collector)
        }
        // Collectors with no dependency between them keep their list order.
        collectors.forEach(::visit)
        return ordered
    }
}
