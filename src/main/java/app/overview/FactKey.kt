package app.overview

/**
 * A named piece of [Facts] one collector provides and another can read.
 *
 * The name is how the fact appears in the timings and in error messages.
 */
class FactKey<T>(val name: String) {
    /**
     * equals is not overridden, so keys match by identity: two keys with the same name are
     * different facts.
     */
    override fun toString(): String = name
}
