/*
 * Runs the given suspending block in the caller's coroutine and returns its result unchanged.
 */
package app.overview

/** One model call, awaited as a single suspend step. */
object AwaitHelper {
    suspend fun <T> await(block: suspend () -> T): T = block()
}
