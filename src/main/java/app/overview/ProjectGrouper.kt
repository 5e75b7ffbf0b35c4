package app.overview

import com.altatix.codemap.overview.build.Project

/** Folds manifest files into logical projects — one [Project] per manifest directory. */
class ProjectGrouper(private val source: ProjectFiles) {

  fun groupProjects(): List<Project> {
    val files = source.files

    // Group every manifest under its own directory, so nested subprojects split out.
    val markersByDir: MutableMap<String, MutableList<String>> = LinkedHashMap()
    for (file in files) {
      val name = file.substringAfterLast('/')
      val dir = file.substringBeforeLast('/', "").toString()
      val isMarker =
        when {
          // A version catalog is never a project marker, even though it counts as a build file.
          BuildFileReader.isBuildFile(file) && name != "libs.versions.toml" -> true
          name == "project.pbxproj" &&
            dir.endsWith(".xcodeproj") -> {
            // An Xcode project belongs one level up from `<Name>.xcodeproj`.
            markersByDir.getOrPut(dir.substringBeforeLast('/', "")) { mutableListOf() }.add(file)
            // False so the pbxproj is not also filed under the `.xcodeproj` directory itself.
            false
          }
          FileClassifier.isDockerfile(name) -> true
          else -> false
        }
      if (isMarker) markersByDir.getOrPut(dir) { mutableListOf() }.add(file)
    }

    // Fold the Terraform directories under each top-level directory into one project for it.
    val tfDirsByRoot =
      files.filter { it.endsWith(".tf") }.map { it.substringBeforeLast('/', "") }.toSet()
    // Keyed by first path segment; a `.tf` file at the repository root has directory "", so it
    // lands under root "".
    for ((tfRoot, tfDirs) in tfDirsByRoot.groupBy { it.substringBefore('/') }) {
      // The owner is the first `.tf` file in input order within that root. It always exists
      // because `tfDirs` came from `files`.
      val owner =
        files.first { f -> f.endsWith(".tf") && f.substringBeforeLast('/', "") in tfDirs }
      markersByDir.getOrPut(tfRoot) { mutableListOf() }.add(owner)
    }

    // Group files by their top-level directory.
    val byPrefix = files.filter { it.contains('/') }.groupBy { it.substringBefore('/') }

    for ((prefix, group) in byPrefix) {
      // Only top-level keys match here, so a manifest in a nested directory does not stop this
      // prefix from being anchored.
      if (prefix in markersByDir) continue // already grouped by its own manifest

      // Only directories holding Swift sources; anchor each on its first iOS project file, if any.
      if (group.any { it.endsWith(".swift") }) {
        val anchor = group.firstOrNull { FileClassifier.isIosProjectFile(it) }
        if (anchor != null) markersByDir.getOrPut(prefix) { mutableListOf() }.add(anchor)
      }
    }

    // Projects come out in insertion order: manifest directories in file order, then Terraform
    // roots, then Swift prefixes.
    return markersByDir.map { (dir, build) ->
      Project(dir, build.sortedBy { sortRank(it) })
    }
  }

  /**
   * Sort rank for a project's build files, decided by manifest kind: Gradle build scripts first,
   * then `package.json`, and `settings.gradle` last.
   */
  private fun sortRank(path: String): Int {
    val name = path.substringAfterLast('/')
    return when {
      name.startsWith("build.gradle") -> 0
      name == "package.json" -> 1
      name == "pyproject.toml" || name == "pubspec.yaml" -> 2
      name == "project.pbxproj" || FileClassifier.isIosProjectFile(path) -> 3
      name == "go.mod" ||
        name == "Cargo.toml" ||
        name == "Package.swift" ||
        name == "pom.xml" -> 4
      name.startsWith("requirements") -> 5
      name.endsWith(".tf") -> 6
      // Ranks above the `else` value of 7, so `settings.gradle` sorts after unrecognised files
      // too.
      name.startsWith("settings.gradle") -> 8
      else -> 7
    }
  }
}
