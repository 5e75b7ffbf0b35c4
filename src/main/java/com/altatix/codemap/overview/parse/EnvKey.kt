package com.altatix.codemap.overview.parse

/** One key of a .env file: its name, line, the comment above it, and whether it is commented out. */
data class EnvKey(val name: String, val line: Int, val description: String?, val commentedOut: Boolean = false)
