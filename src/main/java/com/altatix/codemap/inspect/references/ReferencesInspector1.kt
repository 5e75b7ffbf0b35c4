/*
 * Supplies a per-file summary step whose result is always null.
 */
package com.altatix.codemap.inspect.references

import overview.BuiltInspector
import com.altatix.codemap.MapFile

internal class ReferencesInspector1 {
    suspend fun runWith(file: MapFile): BuiltInspector.SummaryResult? = null
}
