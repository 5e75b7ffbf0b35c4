/*
 * Evaluators compute the value for their key from the files and from the facts already known.
 */
package app.overview

interface RuleEvaluator<T : Any> {
    val key: FactKey<T>

    /**
     * Keys of facts this evaluator reads; empty unless overridden.
     */
    val dependencies: Set<FactKey<*>>
        get() = emptySet()

    fun evaluate(files: FileIndex, overview: Facts): T
}
