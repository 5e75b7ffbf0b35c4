/*
 * Reads one file's text through the shared inspector, then extracts the imports from it according
 * to the file's language.
 */
package com.altatix.codemap.inspect.references

import overview.SymbolExtractor
import com.altatix.codemap.MapFile

internal class ReferencesInspector3_1(
    private val file: MapFile,
    private val inspector: ReferencesInspector,
) {
    suspend fun runWith(): List<String> {
        val source = inspector.readFileText(file.path)
        return SymbolExtractor.extractImports(file.language, source)
    }
}
