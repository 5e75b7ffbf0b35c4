package com.altatix.codemap.inspect.references

/**
 * One dependency a build file declares: its ecosystem ("maven", "npm", "pypi", "go", "cargo", ...),
 * name, version, scope ("" for none), the label shown for it, a key unique in its ecosystem, the
 * build file and line, and the registry it comes from.
 */
data class Dependency(
    val ecosystem: String,
    val name: String,
    val version: String?,
    val scope: String,
    val label: String,
    val key: String,
    val file: String,
    val line: Int?,
    val registry: String? = null,
    val registryName: String? = null,
)

/** The dependencies read from one build file, and the entries it could not read. */
data class BuildFileRead(val path: String, val dependencies: List<Dependency>, val unread: List<String>)
