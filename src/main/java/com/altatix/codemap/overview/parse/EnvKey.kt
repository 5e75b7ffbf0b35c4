package com.altatix.codemap.overview.parse

/** One key of a .env file: its name, line, the comment above it, and whether it is commented out (optional). */
data class EnvKey(val name: String, val line: Int, val note: String?, val optional: Boolean = false)
