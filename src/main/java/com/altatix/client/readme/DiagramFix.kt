package com.altatix.client.readme

/** A Mermaid diagram that fails to parse: the parser's [error], the diagram's [source] and the section around it. */
data class DiagramFix(val error: String, val source: String, val context: String = "")

/** The repaired diagram [source] and the model's [note] on what it changed. */
data class DiagramFixed(val source: String, val note: String)
