/*
 * Response types for an app config view, where keys and placeholders share one ConfigKey shape.
 */
package com.altatix.client.fileview

/** The keys of an app config file (or set of them), with the code that reads each, and its `${...}` placeholders. */
data class ConfigPicture(
    val kind: String,
    val files: List<String>,
    val keys: List<ConfigKey>,
    val placeholders: List<ConfigKey> = emptyList(),
    val truncated: Boolean = false,
)

/**
 * One key or placeholder: its line, the files it appears in, and the code lines that use it.
 */
data class ConfigKey(
    val name: String,
    val line: Int,
    val note: String? = null,
    val files: List<String> = emptyList(),
    val uses: List<CodeUse> = emptyList(),
)
