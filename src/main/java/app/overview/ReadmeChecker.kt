/*
 * Checks the commands, paths, links and names that a README quotes against one snapshot of the
 * repository's file list, and reports each one that points nowhere or has moved. check builds a
 * single ProjectIndex from listFiles, then walks the four kinds of claim in a fixed order,
 * collecting ReadmeFinding entries and a count per kind of what it actually checked. Commands are
 * split into shell commands and followed with a tracked working folder, so a `cd` changes where
 * later scripts, Makefile targets and program paths are looked up. The index reads package.json
 * and Makefile text lazily through readFile and caches it per folder for one check call, while the
 * PathUtils companion supplies path normalising, relative paths and near-miss suggestions.
 */
package app.overview

import com.altatix.client.Json
import com.altatix.client.readme.ReadmeClaim
import com.altatix.client.readme.ReadmeClaims
import com.altatix.client.readme.ReadmeFinding
import com.altatix.client.readme.ReadmeReport
import com.altatix.codemap.overview.parse.ShellCommand
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/**
 * Checks a README's claims (commands, paths, links and names) against the repository.
 */
class ReadmeChecker(
  private val listFiles: () -> List<String>,
  private val readFile: (String) -> String?,
  private val declaredNames: (List<String>, String) -> Set<String>,
) {
  /**
   * Runs the blocking check on the IO dispatcher; runInterruptible turns coroutine cancellation
   * into a thread interrupt while the callbacks are running.
   */
  suspend fun checkInBackground(claims: ReadmeClaims): ReadmeReport = runInterruptible(Dispatchers.IO) { check(claims) }

  fun check(claims: ReadmeClaims): ReadmeReport {
    // A fresh index per call, so every claim in one report is judged against the same file listing
    // and the script and target caches never outlive the call.
    val index = ProjectIndex(listFiles())
    val findings = mutableListOf<ReadmeFinding>()
    val counts = mutableMapOf<String, Int>()
    fun count(kind: String) { counts[kind] = (counts[kind] ?: 0) + 1 }

    // The README's own folder: "docs/README.md" gives prefix "docs/", a README at the root gives
    // an empty prefix.
    val dir = claims.path.substringBeforeLast('/', "")
    val prefix = if (dir.isEmpty()) "" else "$dir/"

    // Commands are counted inside checkCommand, because one claim can hold several commands and
    // some of them, such as tool names, are not checked at all.
    for (claim in claims.commands) checkCommand(claim, prefix, index, findings, ::count)

    for (claim in claims.paths) {
      count("path")
      checkPath(claim, prefix, index, "path")?.let(findings::add)
    }

    for (claim in claims.links) {
      count("link")
      // Drops the fragment and the query before the lookup, so "guide.md#setup" is checked as
      // "guide.md".
      val trimmed = claim.copy(text = claim.text.substringBefore('#').substringBefore('?'))
      checkPath(trimmed, prefix, index, "link")?.let(findings::add)
    }

    // Names are stripped of "()" and deduplicated so declaredNames is asked once for the whole
    // set; it is not called at all when there are none.
    val names = claims.names.map { it.text.removeSuffix("()") }.distinct()
    val declared = if (names.isEmpty()) emptySet() else declaredNames(names, claims.path)
    // Every claim is counted and judged on its own, so a name quoted twice gives two findings.
    for (claim in claims.names) {
      count("name")
      val name = claim.text.removeSuffix("()")
      if (name !in declared) {
        findings += ReadmeFinding(
          line = claim.line,
          kind = "name",
          claim = claim.text,
          status = "missing",
          message = "$name is not declared in this repository's code: renamed, removed, or from a library.",
        )
      }
    }

    // Checked counts the claims of each kind that were checked and found no fault.
    val kindCounts = findings.groupingBy { it.kind }.eachCount()
    // sortedBy is stable, so findings on the same line keep the order of the sections above;
    // checked is total minus findings, e.g. 5 paths with 2 findings give 3.
    return ReadmeReport(
      findings = findings.sortedBy { it.line },
      totals = counts,
      checked = counts.mapValues { (kind, total) -> total - (kindCounts[kind] ?: 0) },
    )
  }

  /**
   * dir is the folder reached by `cd`, kept relative to the repository root with a trailing slash;
   * it starts at the root for each claim, not at the README's folder.
   */
  private fun checkCommand(claim: ReadmeClaim, prefix: String, index: ProjectIndex, out: MutableList<ReadmeFinding>, count: (String) -> Unit) {
    var dir = ""

    for (command in BashCommandExtractor.parseBashCommands(claim.text)) {
      // The command's own line offset is added so a finding points at its line inside a multi-line
      // block.
      val line = claim.line + command.line
      val finding = when (command.name) {
        "cd" -> {
          // Options are skipped, so `cd -P app` checks "app"; a bare `cd` is neither counted nor
          // checked here.
          val arg = command.arguments.firstOrNull { it.startsWith("-").not() }
          if (arg == null) null else {
            count("command")
            // With dir "app/" and arg "../lib" this gives "lib"; climbing above the root gives
            // null and is reported as missing.
            val sub = PathUtils.normalize(dir + arg)
            if (sub != null && index.containsDirectory(sub)) {
              // `cd ..` back to the root yields an empty sub, which must stay "" rather than "/".
              dir = if (sub.isEmpty()) "" else "$sub/"
              null
            } else {
              val message = "There is no folder $arg" + if (dir.isNotEmpty()) " in $dir" else ""
              // After a failed `cd` the folder is unknown, so later commands fall back to the
              // root.
              dir = ""
              ReadmeFinding(line, "command", "cd $arg", "missing", "$message.")
            }
          }
        }

        in setOf("npm", "pnpm", "yarn", "bun") -> findScript(command, dir, index)?.let { (script, scripts) ->
          count("command")
          if (script in scripts) null else {
            // "npm run tset" against {"test"} has distance 1, within the limit of 1, so the
            // suggested replacement is "npm run test".
            val best = PathUtils.closestMatch(script, scripts)
            ReadmeFinding(
              line = line,
              kind = "command",
              claim = command.written,
              status = "missing",
              message = "No package.json" + (if (dir.isNotEmpty()) " in $dir" else "") +
                " has a script \"$script\"." +
                (if (scripts.isEmpty()) "" else " It has: ${scripts.sorted().joinToString()}."),
              replacement = best?.let { command.written.replace(script, it) },
            )
          }
        }

        "make" -> {
          // Keeps only targets: `make build CC=gcc -j4` checks just "build".
          val targets = command.arguments.filter { it.startsWith("-") == false && it.contains('=') == false }
          if (targets.isEmpty()) null else {
            count("command")
            val known = index.makefileTargets(dir)
            val missing = targets.filter { it !in known }
            when {
              // Reports missing targets when the Makefile exists, even one that parsed to no
              // targets; a suggestion is given only when exactly one target is missing.
              missing.isNotEmpty() && (known.isNotEmpty() || index.makefileIn(dir) != null) -> ReadmeFinding(
                line = line,
                kind = "command",
                claim = command.written,
                status = "missing",
                message = "The Makefile has no target ${missing.joinToString { "\"$it\"" }}." +
                  if (known.isEmpty()) "" else " It has: ${known.sorted().take(12).joinToString()}.",
                replacement = missing.singleOrNull()?.let { PathUtils.closestMatch(it, known)?.let { near -> command.written.replace(it, near) } },
              )
              // Reached only with missing targets and no Makefile in the folder; when nothing is
              // missing the Makefile must exist, so the last branch gives no finding.
              index.makefileIn(dir) == null -> ReadmeFinding(
                line, "command", command.written, "missing",
                "There is no Makefile" + (if (dir.isNotEmpty()) " in $dir" else "") + ".",
              )
              else -> null
            }
          }
        }

        "gradle", "gradlew" -> {
          // Only task paths with a project part are looked at: ":app:core:build" yields
          // ":app:core", while ":build" is ignored.
          val projects = command.arguments.filter { it.startsWith(":") && it.count { c -> c == ':' } >= 2 }.map { it.substringBeforeLast(':') }
          // The first project whose folder does not exist under dir, with ":app:core" mapped to
          // "app/core".
          val project = projects.firstOrNull { task ->
            val relative = PathUtils.normalize(dir + task.removePrefix(":").replace(':', '/'))
            relative == null || index.containsDirectory(relative).not()
          }
          when {
            project != null -> {
              count("command")
              ReadmeFinding(
                line, "command", command.written, "missing",
                "There is no Gradle project $project: no folder ${project.removePrefix(":").replace(':', '/')}.",
              )
            }
            // A plain `gradle build` names no project and no wrapper path, so it is not counted;
            // any other case is counted with no finding.
            projects.isEmpty() && command.program.contains('/').not() -> null
            else -> { count("command"); null }
          }
        }

        else -> {
          // Null means the program is a tool looked up by name rather than a file, so nothing is
          // counted.
          val program = resolveProgramPath(command, dir, index)
          if (program == null) null else {
            count("command")
            if (index.containsFile(program) || index.containsDirectory(program)) null else {
              val name = program.substringAfterLast('/')
              // A file with the same base name in exactly one place is offered as the new
              // location.
              val moved = index.uniqueFileByBaseName(name)
              ReadmeFinding(
                line = line,
                kind = "command",
                claim = command.written,
                status = if (moved != null) "moved" else "missing",
                message = when {
                  moved != null -> "$program is not there; $name is at $moved."
                  else -> "There is no $program."
                },
                replacement = moved?.let { command.written.replace(program.removePrefix(dir), relativeTo(dir, it)) },
              )
            }
          }
        }
      }

      finding?.let(out::add)
      // Only a `cd` that succeeded, or had no argument, reaches this reset.
      if (command.name == "cd" && finding == null) {
        // A bare `cd` sets the tracked folder back to the repository root.
        if (command.arguments.isEmpty()) dir = ""
      }
    }
  }

  /** The script a package-manager command runs, or null when it does not run one. */
  private fun findScript(command: ShellCommand, dir: String, index: ProjectIndex): Pair<String, Set<String>>? {
    // Options are dropped, so `npm --silent run build` still finds "run" first.
    val args = command.arguments.filter { it.startsWith("-").not() }
    val first = args.firstOrNull() ?: return null
    val script = when {
      // `npm run` without a script name runs nothing to check.
      first == "run" || first == "run-script" -> args.getOrNull(1) ?: return null
      first in scriptNames -> first
      // npm runs other scripts only through `run`, and package-manager subcommands are never
      // scripts; `yarn build` falls through to the last branch as a script.
      command.name == "npm" || first in packageManagerCommands -> return null
      else -> first
    }
    return script to index.packageScripts(dir)
  }

  /** The file a command runs, as a path, rather than a tool name to be looked up. */
  private fun resolveProgramPath(command: ShellCommand, dir: String, index: ProjectIndex): String? {
    // The && binds tighter than ||: a path counts if it starts with "./" or "../", or contains a
    // slash without being absolute.
    val program = command.program
    val path = when {
      program.startsWith("./") || program.startsWith("../") ||
      program.contains('/') && program.startsWith("/").not() -> program
      // For an interpreter, the file it runs is its first argument that looks like a file name.
      command.name in interpreters -> command.arguments.firstOrNull { it == "-m" || (!it.startsWith("-") && filePathPattern.matches(it)) }?.takeIf { it != "-m" } ?: return null
      else -> return null
    }
    // Paths that climb above the root normalise to null and are not checked.
    return PathUtils.normalize(dir + path)
  }

  private fun checkPath(claim: ReadmeClaim, prefix: String, index: ProjectIndex, kind: String): ReadmeFinding? {
    val text = claim.text.trim()
    // Web links, mail links and in-page anchors are not repository paths.
    if (text.isEmpty() || text.startsWith("http") || text.startsWith("mailto:") || text.startsWith("#")) return null
    // Globs and placeholders such as "<name>" or "$HOME" cannot be matched against files.
    if (text.any { it in "*?{}<>\$" }) return null
    // A bare extension such as ".md" names a kind of file, not a file.
    if (extensionPattern.matches(text)) return null

    val relative = text.removePrefix("./").removePrefix("/")
    // Tries the path from the README's folder and from the root: "guide.md" in "docs/" gives
    // "docs/guide.md" and "guide.md"; candidates above the root are dropped.
    val candidates = listOfNotNull(
      PathUtils.normalize(prefix + text.removePrefix("./")),
      PathUtils.normalize(relative.trimEnd('/')),
    )
    if (candidates.any { index.containsFile(it) || index.containsDirectory(it) }) return null
    // A path may name the tail of a file or folder elsewhere in the tree.
    if (kind == "path" && index.isKnownPath(relative.trimEnd('/'))) return null
    // Without a slash or a file extension, the text may not be a path at all.
    if (kind == "path" && "/" !in text && !filePathPattern.matches(text)) return null

    // Looks for the last part of the path as a file name that is unique across the repository.
    val moved = index.uniqueFileByBaseName(relative.trimEnd('/').substringAfterLast('/'))
    // A bare file name is only called moved when it is a link; a bare path claim that reaches here
    // gets the plain missing message.
    return if (moved != null && (text.contains('/') || kind == "link")) ReadmeFinding(
      line = claim.line,
      kind = kind,
      claim = text,
      status = "moved",
      message = "$text is not there; ${relative.trimEnd('/').substringAfterLast('/')} is at $moved.",
      replacement = relativeTo(prefix, moved),
    ) else ReadmeFinding(
      line = claim.line,
      kind = kind,
      claim = text,
      status = "missing",
      message = if (kind == "link") "The link leads nowhere: there is no $text." else "Nothing in this repository is named $text.",
    )
  }

  /**
   * Named PathUtils, so calls written as PathUtils.normalize resolve to this companion; it also
   * holds the lookup tables.
   */
  companion object PathUtils {
    /**
     * Checked in this order, so a folder with both "Makefile" and "makefile" uses "Makefile".
     */
    private val makefileNames = listOf("Makefile", "makefile", "GNUmakefile")
    private val interpreters = setOf("python", "python3", "node", "bash", "sh", "zsh", "ruby", "perl", "deno", "tsx", "ts-node", "php")

    // Script names a package manager runs without `run`, npm included.
    private val scriptNames = setOf("test", "start", "stop", "restart")

    // Package manager subcommands that are not scripts.
    private val packageManagerCommands = setOf(
      "install", "i", "ci", "add", "remove", "rm", "uninstall", "un",
      "update", "up", "upgrade", "exec", "x", "dlx", "create", "init",
      "publish", "pack", "link", "unlink", "login", "logout", "whoami",
      "version", "audit", "outdated", "list", "ls", "info", "view",
      "config", "cache", "why", "dedupe", "prune", "store", "env",
      "help", "setup", "import", "patch", "licenses", "rebuild", "fetch",
      "workspace", "workspaces", "set", "plugin", "node", "global", "bin",
      "root", "doctor", "server", "self-update", "explain",
    )

    /**
     * Used with matches, so the whole text must be one dot followed by letters and digits.
     */
    private val extensionPattern = Regex("""\.[A-Za-z0-9]+""")
    /**
     * Whole-text match for a path-like word ending in an extension of one to eight characters, as
     * in "src/main.py"; "build" does not match.
     */
    private val filePathPattern = Regex("""[\w./-]*\.[A-Za-z0-9]{1,8}""")

    /**
     * "a/./b/../c/" gives "a/c" and "" gives ""; returns null when ".." climbs above the start.
     */
    fun normalize(path: String): String? {
      val stack = ArrayDeque<String>()
      for (part in path.split('/')) {
        when (part) {
          "", "." -> Unit
          ".." -> if (stack.isEmpty()) return null else stack.removeLast()
          else -> stack.addLast(part)
        }
      }
      return stack.joinToString("/")
    }

    /**
     * The shared prefix never covers the target's last part, so base "docs/api/" and target
     * "docs/guide.md" give "../guide.md".
     */
    fun relativeTo(base: String, target: String): String {
      val parts = base.split('/').filter { it.isNotEmpty() }
      val path = target.split('/')
      var common = 0
      while (common < parts.size && common < path.size - 1 && parts[common] == path[common]) common++
      return (List(parts.size - common) { ".." } + path.drop(common)).joinToString("/")
    }

    /** The candidate nearest to [target], or null when none is close enough. */
    fun closestMatch(target: String, candidates: Collection<String>): String? = candidates
      .map { it to editDistance(target, it) }
      .filter { it.second <= maxOf(1, target.length / 4) }
      .minByOrNull { it.second }
      ?.first

    /**
     * Edit distance with adjacent swaps costing 1, so "tset" and "test" are 1 apart; row 0 and
     * column 0 hold the plain lengths.
     */
    private fun editDistance(a: String, b: String): Int {
      val d = Array(a.length + 1) { IntArray(b.length + 1) { i -> if (it == 0) i else if (i == 0) it else 0 } }
      for (j in 1..b.length) for (i in 1..a.length) {
        val cost = if (a[i - 1] == b[j - 1]) 0 else 1
        d[i][j] = minOf(d[i - 1][j] + 1, d[i][j - 1] + 1, d[i - 1][j - 1] + cost)
        if (i > 1 && j > 1 && a[i - 1] == b[j - 2] && a[i - 2] == b[j - 1]) d[i][j] = minOf(d[i][j], d[i - 2][j - 2] + 1)
      }
      return d[a.length][b.length]
    }
  }

  /** The repository's files and folders, with package scripts and Makefile targets cached per folder. */
  private inner class ProjectIndex(files: List<String>) {
    private val files = files.toHashSet()
    /**
     * Every ancestor folder of every file, plus "" for the root; "a/b/c.txt" adds "a" and "a/b",
     * so folders holding no files are never seen.
     */
    private val directories: HashSet<String> = HashSet<String>().apply {
      for (file in files) {
        val parts = file.split('/').dropLast(1)
        for (depth in parts.indices) add(parts.subList(0, depth + 1).joinToString("/"))
      }
      add("")
    }
    private val filesByBaseName: Map<String, List<String>> = files.groupBy { it.substringAfterLast('/') }
    private val scriptCache = HashMap<String, Set<String>>()
    private val targetCache = HashMap<String, Set<String>>()

    fun containsFile(path: String): Boolean = path in files
    /**
     * Trailing slashes are ignored, so "src/" and "src" match alike.
     */
    fun containsDirectory(path: String): Boolean = path.trimEnd('/') in directories
    /**
     * Matches an exact path or any path ending in "/" plus it, scanning all files and folders on
     * each call.
     */
    fun isKnownPath(path: String): Boolean = path.isNotEmpty() &&
      (files.any { it == path || it.endsWith("/$path") } ||
        directories.any { it == path || it.endsWith("/$path") })

    /**
     * Null when the base name is absent or shared by several files, so ambiguous names are never
     * suggested.
     */
    fun uniqueFileByBaseName(name: String): String? = filesByBaseName[name]?.singleOrNull()

    /**
     * dir is "" or ends with a slash, so plain concatenation forms the path.
     */
    fun makefileIn(dir: String): String? = makefileNames.map { dir + it }.firstOrNull { it in files }

    /**
     * An unreadable or unparsable Makefile is cached as having no targets, so it is not read again
     * in this check.
     */
    fun makefileTargets(dir: String): Set<String> = targetCache.getOrPut(dir) {
      val path = makefileIn(dir) ?: return@getOrPut emptySet()
      val text = readFile(path) ?: return@getOrPut emptySet()
      // A Makefile that fails to parse counts as having no targets.
      runCatching {
        MakeTargetParser.parseTargets(CommandFactory.parse("make", text)).map { it.name }.toSet()
      }.getOrDefault(emptySet())
    }

    /**
     * Scripts are the keys of each manifest's "scripts" object; an unreadable or invalid manifest
     * adds none, and the merged set is cached per folder.
     */
    fun packageScripts(dir: String): Set<String> = scriptCache.getOrPut(dir) {
      // At the root, every package.json outside node_modules counts; in a folder, only that folder's own.
      val manifests = if (dir.isEmpty()) files.filter { it == "package.json" || (it.endsWith("/package.json") && "node_modules/" !in it) }
      else listOf(dir + "package.json").filter { it in files }
      manifests.flatMap { path ->
        readFile(path)?.let { runCatching { Json.mapper.readTree(it) }.getOrNull() }
          ?.get("scripts")?.properties()?.map { it.key } ?: emptyList()
      }.toSet()
    }
  }
}
