/*
 * Lists the import references found in one file's given source text, extracted according to that
 * file's language.
 */
package com.altatix.codemap.inspect.references

import overview.SymbolExtractor
import com.altatix.codemap.MapFile

internal class ReferencesInspector2(private val file: MapFile, private val source: String) {
    suspend fun resolveReferences(): List<String> {
        return SymbolExtractor.extractImports(file.language, source)
    }
}
