/*
 * Extracts imports from many files concurrently, starting one async task per file on the
 * background dispatcher.
 */
package com.altatix.codemap.inspect.references

import app.overview.BackgroundDispatchers
import com.altatix.codemap.MapFile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

internal class ReferencesInspector3(
    private val files: List<MapFile>,
    private val inspector: ReferencesInspector,
) {
    /**
     * Results keep the order of the input files; awaitAll rethrows the first failure among the
     * tasks.
     */
    suspend fun resolveAll(scope: CoroutineScope): List<List<String>> = files.map { file ->
        scope.async(BackgroundDispatchers.dispatcher()) {
            ReferencesInspector3_1(file, inspector).runWith()
        }
    }.awaitAll()
}
