package com.altatix.projectmodel.gradle

/** A plugin a Gradle script applies: its id, or with [alias] the version-catalog accessor after `libs.plugins.`, and the version it names. */
data class GradlePlugin(val id: String, val alias: Boolean, val line: Int, val version: String? = null)

/** A `project(":x")` a Gradle script names. */
data class GradleProject(val path: String?, val line: Int)

/**
 * A dependency a Gradle script declares in [configuration]: a quoted [coordinate] (`g:a:v`), a
 * catalog [accessor] (`libs.ktor.client.core`), or else the argument as written ([unread]).
 */
data class GradleDependency(val configuration: String, val coordinate: String?, val accessor: String?, val unread: String?, val line: Int)

/**
 * What a Gradle build script declares: its own plugins, the plugins it applies to sub-projects, the
 * projects it names, the lines of its `compose.desktop` block and its `mainClass`, if any, and its
 * own dependencies and those it gives sub-projects.
 */
class GradleScript(
    val plugins: List<GradlePlugin>,
    val forChildren: List<GradlePlugin>,
    val projects: List<GradleProject>,
    val desktop: Int? = null,
    val mainClass: Int? = null,
    val dependencies: List<GradleDependency> = emptyList(),
    val childDependencies: List<GradleDependency> = emptyList(),
) {
    /** The applied plugin with [id], directly or through a catalog alias that [catalog] maps to it. */
    fun plugin(id: String, catalog: Map<String, String>): GradlePlugin? =
        plugins.firstOrNull { if (it.alias) catalog[it.id] == id else it.id == id }
}
