package app.overview

/**
 * What the collectors have learned about the repository so far.
 *
 * Each key carries the type of its fact, so reads come back typed.
 */
class Facts(private val values: Map<FactKey<*>, Any?>) {
    /**
     * Unchecked cast. The type comes from the key, and with stores only values of the key's type.
     */
    @Suppress("UNCHECKED_CAST")
    operator fun <T> get(key: FactKey<T>): T? = values[key] as T?

    /** The fact a collector depends on. Throws [IllegalStateException] when no collector provided it. */
    fun <T> require(key: FactKey<T>): T =
        checkNotNull(get(key)) {
            "No collector provided the fact \"${key.name}\"."
        }

    /**
     * Returns a new Facts and leaves this one unchanged. A value already under the key is
     * replaced.
     */
    fun <T : Any> with(key: FactKey<T>, value: T): Facts = Facts(values + (key to value))

    companion object {
        private val EMPTY = Facts(emptyMap())
        fun empty(): Facts = EMPTY
    }
}
