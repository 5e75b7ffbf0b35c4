/*
 * Response types for a manifest view. Dependencies are grouped by name, and each item carries the
 * lines of code that use it, with script entries alongside.
 */
package com.altatix.client.fileview

/** The dependencies of a manifest by group, its package scripts, and the folder whose code the uses are counted in. */
data class DependencyPicture(
    val ecosystem: String,
    val groups: List<DependencyGroup>,
    val scripts: List<PackageScript> = emptyList(),
    val useDef: String? = null,
    val readable: Boolean = true,
    val showUseDef: Boolean = true,
)

/**
 * One named group of dependencies in manifest order.
 */
data class DependencyGroup(val name: String, val items: List<DependencyItem>)

/** One dependency: its line, version, summary, where the code uses it ([counted] false when uses are not looked for). */
data class DependencyItem(
    val name: String,
    val line: Int,
    val version: String? = null,
    val summary: String? = null,
    val usages: List<CodeUse> = emptyList(),
    val counted: Boolean = true,
    val registry: String? = null,
    val url: String? = null,
)

/**
 * One package script: its name, its line and the command it runs.
 */
data class PackageScript(val name: String, val line: Int, val command: String)
