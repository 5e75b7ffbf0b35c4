/*
 * Finds the in-repo projects a project depends on by walking its manifests breadth-first.
 * collectDependencies follows Gradle project references from the project's first `build.gradle*`
 * marker and npm dependency names from its first package.json marker, each transitively, and
 * collects the dependency directories in one ordered set. projectNameToDir builds the npm
 * name-to-directory map that collectDependencies needs, so callers build that map first from all
 * projects. File text and parsed Gradle scripts come from the shared ProjectFiles store.
 */
package app.overview

import com.altatix.client.Json
import com.altatix.codemap.overview.build.Project
import tools.jackson.databind.JsonNode

/** Resolves each project's dependencies to other projects, from Gradle and npm manifests. */
class ProjectDependencyResolver(private val store: ProjectFiles) {

  /**
   * Returns the directories of the projects reached, not their names. When root is null the Gradle
   * walk is skipped and only npm dependencies are gathered.
   */
  fun collectDependencies(
    project: Project,
    root: String?,
    packageDirsByName: Map<String, String>,
  ): List<String> {
    // An insertion-ordered set shared by both walks. A directory reached through both Gradle and
    // npm appears once, at its Gradle position.
    val deps: MutableSet<String> = LinkedHashSet()

    // Gradle — follow in-repo project path references transitively to their build scripts.
    project.markers
      .firstOrNull { it.substringAfterLast('/').startsWith("build.gradle") }
      ?.let { start ->
        if (root != null) {
          // A breadth-first queue of build script paths, starting with the project's own script.
          val queue = ArrayDeque(listOf(start))
          val seen = HashSet<String>()
          while (queue.isNotEmpty()) {
            val file = queue.removeFirst()
            // Guards against reference cycles between build scripts.
            if (!seen.add(file)) continue
            // Only project references that carry a path are followed. `distinct` drops a project
            // referenced twice in one script.
            for (path in store.gradleScriptOf(file).projects.mapNotNull { it.path }.distinct()) {
              // For example, the project path ":libs:core" becomes "libs/core" under `root`.
              val dir = withTrailingSlash(root) + path.trim(':').replace(':', '/')
              // The Groovy script is preferred over the Kotlin one when both exist. Only files
              // present in the store's file set count.
              val target =
                listOf("build.gradle", "build.gradle.kts")
                  .map { "${withTrailingSlash(dir)}$it" }
                  .firstOrNull { it in store.fileSet }
              // A referenced directory with neither build script is not recorded. Each directory
              // is queued at most once.
              if (target != null && deps.add(dir)) queue.add(target)
            }
          }
        }
      }

    // npm — follow dependencies on in-repo packages transitively.
    val packageJson =
      project.markers.firstOrNull {
        it.endsWith("package.json")
      }
    if (packageJson != null) {
      val queue = ArrayDeque(listOf(packageJson))
      val seen = HashSet<String>()
      while (queue.isNotEmpty()) {
        val packageJson = queue.removeFirst()
        // A manifest reached twice is read only once.
        if (!seen.add(packageJson)) continue
        // Every declared dependency name, scoped ones included.
        val node: JsonNode =
          runCatching {
              // A manifest that fails to read or parse is skipped, and its dependencies are not
              // followed; the rest of the walk continues.
              Json.mapper.readTree(store.contentOf(packageJson))
            }
            .getOrNull() ?: continue
        // Runtime and dev dependencies count alike. No other dependency section is read.
        val names = listOf("dependencies", "devDependencies").flatMap {
          node.get(it)?.propertyNames()?.toList() ?: emptyList()
        }
        for (name in names) {
          // Names with no in-repo package, such as registry packages, are ignored.
          val dir = packageDirsByName[name] ?: continue
          // For example, a dependency `shared-ui` mapped to `packages/ui` adds `packages/ui` and
          // queues `packages/ui/package.json`.
          if (deps.add(dir)) queue.add("${withTrailingSlash(dir)}package.json")
        }
      }
    }

    // Gradle dependencies come first, then npm, each in discovery order.
    return deps.toList()
  }

  /** package name -> manifest dir, from each project's package.json "name". */
  fun projectNameToDir(projects: List<Project>): Map<String, String> =
    projects
      .flatMap { project ->
        project.markers
          .filter { it.endsWith("package.json") }
          .mapNotNull { packageJson ->
            runCatching { Json.mapper.readTree(store.contentOf(packageJson)) }
              .getOrNull()
              ?.get("name")
              ?.takeIf { it.isString }
              ?.asString()
              ?.let { it to project.dir }
          }
      }
      .toMap()
}
