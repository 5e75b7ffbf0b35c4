/*
 * Hands out Dispatchers.IO, the coroutine pool meant for blocking calls.
 */
package app.overview

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

/** Where blocking reads and parsing run, off the caller's thread. */
object BackgroundDispatchers {
    fun dispatcher(): CoroutineDispatcher = Dispatchers.IO
}
