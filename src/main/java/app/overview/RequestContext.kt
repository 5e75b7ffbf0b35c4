/*
 * Runs a suspending block on the IO dispatcher and returns its result, so blocking reads inside it
 * stay off the caller's dispatcher.
 */
package app.overview

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Where a long model run works: on the IO pool, since it reads files and the store between calls. */
object RequestContext {
    suspend fun <T> within(block: suspend () -> T): T = withContext(Dispatchers.IO) { block() }
}
