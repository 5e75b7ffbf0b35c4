package com.altatix.codemap.insight

/** A declaration a model may cite, and the lines it spans. */
data class CitableSymbol(val name: String, val file: String, val startLine: Int, val endLine: Int)
