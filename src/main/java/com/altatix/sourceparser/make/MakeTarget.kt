package com.altatix.sourceparser.make

/** One rule target of a Makefile: its name, the line of its rule, its recipe lines and the comment above it. */
data class MakeTarget(val name: String, val line: Int, val recipe: List<String>, val note: String? = null)
