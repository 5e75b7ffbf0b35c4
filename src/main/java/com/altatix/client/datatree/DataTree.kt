package com.altatix.client.datatree

/** A YAML or JSON document to show as a tree. */
data class DataText(val text: String)

/** The documents of a text as trees; [ok] is false when non-blank text gave none. */
data class DataTree(val nodes: List<DataNode>, val ok: Boolean)

/** One node: its key, line, scalar text or "array"/"object", the scalar's type tag, and its children. */
data class DataNode(val key: String?, val line: Int, val value: String, val tag: String? = null, val children: List<DataNode> = emptyList())
