/*
 * Scans a Gradle script with regular expressions, one statement at a time, splitting each line at
 * `;`, `{` and `}` outside quotes. A running brace depth tells whether a statement sits inside
 * `plugins { }`, where bare names and `kotlin(...)` count as plugins, or inside
 * `allprojects`/`subprojects`, where plugins and dependencies go to the children lists. One
 * statement may add several plugins or project references, while the desktop and main-class lines
 * keep only their first hit.
 */
package app.overview

import com.altatix.projectmodel.gradle.GradleDependency
import com.altatix.projectmodel.gradle.GradlePlugin
import com.altatix.projectmodel.gradle.GradleProject
import com.altatix.projectmodel.gradle.GradleScript

/** Reads the plugins, project references and dependencies of a Gradle build script (Kotlin or Groovy form). */
object GradleParser {
    /**
     * Optional trailing `version "…"`, which also swallows the `)` closing an `id(...)`:
     * `id("a.b") version "1.2"` yields group 2 = "1.2", and an empty group becomes a null version.
     */
    private val version = """(?:\s*\)?\s*version\s*\(?\s*["']([^"']+)["'])?"""
    private val idPlugin = Regex("""\bid\s*\(?\s*["']([\w.\-]+)["']$version""")
    private val kotlinPlugin = Regex("""\bkotlin\s*\(\s*["']([\w.\-]+)["']\s*\)$version""")
    private val corePlugin = Regex("""^\s*`?([\w.\-]+)`?\s*$""")
    private val aliasPlugin = Regex("""\balias\s*\(\s*libs\.plugins\.([\w.]+)\s*\)""")
    private val applyPlugin = Regex("""\bapply\s*\(?\s*plugin\s*[:=]\s*["']([\w.\-]+)["']""")
    private val projectRef = Regex("""\bproject\s*\(\s*(?:path\s*[:=]\s*)?["'](:[\w:.\-]*)["']""")
    private val desktopBlock = Regex("""\bcompose\.desktop\b""")
    private val mainClass = Regex("""\bmainClass(Name)?\b\s*(\.set\s*\(|=)""")
    private val childBlocks = Regex("""^\s*(allprojects|subprojects)\b""")
    private val dependency = Regex(
        """^\s*(implementation|api|compileOnly|runtimeOnly|testImplementation|testRuntimeOnly|testCompileOnly|""" +
            """androidTestImplementation|debugImplementation|kapt|ksp|annotationProcessor|detektPlugins|classpath)\b\s*\(?\s*(.+?)\s*\)?\s*$""",
    )
    /** A statement of a line, outside quotes, and the `;`, `{` or `}` that ends it. */
    val statements = Regex("""((?:[^;{}"']|"[^"]*"|'[^']*')*)([;{}]?)""")
    private val quoted = Regex("""^["']([^"']+)["']$""")
    private val accessor = Regex("""^libs(\.\w+)+$""")

    fun parse(path: String, text: String): GradleScript {
        val plugins = ArrayList<GradlePlugin>()
        val forChildren = ArrayList<GradlePlugin>()
        val projects = ArrayList<GradleProject>()
        val dependencies = ArrayList<GradleDependency>()
        val childDependencies = ArrayList<GradleDependency>()
        var desktop: Int? = null
        var mainClassLine: Int? = null
        // Inside `allprojects { }` / `subprojects { }` a plugin is applied to the children.
        var childDepth = -1
        // Inside `plugins { }` a bare name or `kotlin("…")` is a plugin.
        var pluginsDepth = -1
        var depth = 0
        // Pairs every statement with its 0-based line index. `plugins { id("a") }` on one line
        // thus gives `plugins ` ending in `{`, then ` id("a") ` ending in `}`, then an empty tail.
        text.lines().withIndex().flatMap { (index, whole) -> statements.findAll(whole).map { index to it } }.forEach { (index, part) ->
            val number = index + 1
            val (line, end) = part.destructured
            // Set before the depth change below, so childDepth is the depth outside the block, and
            // the block ends when depth falls back to it on a `}`.
            if (childDepth < 0 && childBlocks.containsMatchIn(line)) childDepth = depth
            // `kotlin("jvm")` becomes org.jetbrains.kotlin.jvm, and `alias(libs.plugins.x.y)`
            // keeps x.y as its id, flagged true.
            val found = idPlugin.findAll(line).map { GradlePlugin(it.groupValues[1], false, number, it.groupValues[2].ifEmpty { null }) } +
                kotlinPlugin.findAll(line).filter { pluginsDepth >= 0 }
                    .map { GradlePlugin("org.jetbrains.kotlin.${it.groupValues[1]}", false, number, it.groupValues[2].ifEmpty { null }) } +
                corePlugin.findAll(line).filter { pluginsDepth >= 0 }.map { GradlePlugin(it.groupValues[1], false, number) } +
                aliasPlugin.findAll(line).map { GradlePlugin(it.groupValues[1], true, number) } +
                applyPlugin.findAll(line).map { GradlePlugin(it.groupValues[1], false, number) }
            (if (childDepth >= 0) forChildren else plugins) += found
            projectRef.findAll(line).forEach { projects += GradleProject(it.groupValues[1], number) }
            dependency.find(line)?.let { match ->
                val argument = match.groupValues[2]
                val coordinate = quoted.find(argument)?.groupValues?.get(1)
                // Exactly one of coordinate, catalog or raw text is set. A quoted string is a
                // coordinate, a `libs.x.y` accessor is a catalog reference, and anything else,
                // such as `project(":core")`, stays raw.
                val catalog = argument.takeIf { coordinate == null && accessor.matches(it) }
                (if (childDepth >= 0) childDependencies else dependencies) += GradleDependency(
                    match.groupValues[1], coordinate, catalog, argument.takeIf { coordinate == null && catalog == null }, number,
                )
            }
            if (desktop == null && desktopBlock.containsMatchIn(line)) desktop = number
            if (mainClassLine == null && mainClass.containsMatchIn(line)) mainClassLine = number
            // Runs after the patterns, so the `plugins` statement itself is never read as a core
            // plugin. Example: `plugins {` at depth 0 sets pluginsDepth 0 and depth 1, and its `}`
            // brings depth back to 0, ending the block.
            if (end == "{" && line.trim() == "plugins") pluginsDepth = depth
            depth += when (end) { "{" -> 1; "}" -> -1; else -> 0 }
            if (depth <= pluginsDepth) pluginsDepth = -1
            if (childDepth >= 0 && depth <= childDepth && end == "}") childDepth = -1
        }
        return GradleScript(plugins, forChildren, projects, desktop, mainClassLine, dependencies, childDependencies)
    }
}
