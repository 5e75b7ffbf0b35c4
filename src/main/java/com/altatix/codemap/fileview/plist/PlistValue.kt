package com.altatix.codemap.fileview.plist

/** A plist value: its [type] (dict, array, string, integer, ...), line, text, and the keyed children of a dict or array. */
data class PlistValue(val type: String, val line: Int, val text: String? = null, val children: List<Pair<String, PlistValue>> = emptyList()) {
    /** The child under [key], or null. */
    fun at(key: String): PlistValue? = children.firstOrNull { it.first == key }?.second
}
