/*
 * Maps a Throwable to a readable message, preferring its own message and falling back to the
 * status or the class name.
 */
package app.overview

/** Turns a failure into a sentence a person can read. */
object ErrorFormatter {
    fun format(error: Throwable): String = when (error) {
        is AiException -> error.message
        is ApiException -> error.message ?: "The request was refused (${error.status})."
        else -> error.message?.takeIf { it.isNotBlank() }?.let { "It failed: $it" } ?: "It failed (${error.javaClass.simpleName})."
    }
}
