package app.overview

import com.altatix.codemap.overview.parse.ShellCommand

/**
 * Detects tooling from in-repo scripts and command recipes that invoke them, not just from
 * the command text itself.
 *
 * A CI workflow that runs `./ci/deploy.sh` shows no toolkit hints on its own, its body
 * holds `docker build` / `aws eks` / `helm upgrade`. And `make test` hides everything in a
 * `Makefile` recipe. So when a command runs a program resolved to a file in the repo, that
 * file's own commands are analyzed as if they had appeared inline:
 *
 * - `./ci/deploy.sh ...` runs the script file at that path.
 * - `bash script.sh`, `zsh -c 'make build'`, `python manage.py ...`, `node scripts/seed.js ...`
 *   unwrap the same way.
 * - `make <target>` runs just the resolved target's recipe.
 * - `npm run <script>` runs the named script's body from `package.json`.
 *
 * Depth is capped so mutual recursion between scripts terminates.
 */
class ScriptCommandResolver(
    private val files: Set<String>,
    private val fileReader: (String) -> String,
) {
    /** Analyzes the shell commands in [text], resolving referenced files against [directory]. */
    fun scan(text: String, directory: String?, collector: TechCollector) {
        // Each scan starts with an empty visited set.
        collectCommands(BashCommandExtractor.parseBashCommands(text), directory, collector, MAX_DEPTH, mutableSetOf())
    }

    /**
     * Adds [commands] to [collector], resolving each in-repo script or make recipe
     * it runs. Returns whether any command was step-tagged or resolved to tagged commands; at the
     * top level, a command that matched nothing is surfaced as an unrecognized run target.
     */
    private fun collectCommands(
        commands: List<ShellCommand>,
        directory: String?,
        collector: TechCollector,
        depth: Int,
        scriptsOnPath: MutableSet<String>,
    ): Boolean {
        var matched = false
        commands.forEach { command ->
            collector.shellCommands += command
            applyHints(command, collector)
            val step = StepClassifier.stepForCommand(command)
            var commandMatched = false
            if (step != null) {
                collector.addTag(step)
                commandMatched = true
                if (depth > 0) {
                    // Both copies let this branch's visited scripts stay out of the caller's set,
                    // so a sibling command may still expand the same script. The nested collector
                    // keeps the resolved commands' tags and targets out of this step; only their
                    // shell commands are merged.
                    val resolution = resolveCommand(command, directory, scriptsOnPath.toMutableSet())
                    if (resolution != null) {
                        val nested = TechCollector()
                        collectCommands(resolution.commands, resolution.directory, nested, depth - 1, scriptsOnPath.toMutableSet())
                        collector.shellCommands += nested.shellCommands
                    }
                }
            } else if (depth > 0) {
                // This branch shares the set and the collector, so a script already expanded in
                // this scan is not expanded again. The nested commands' tags count as this
                // command's match.
                val resolution = resolveCommand(command, directory, scriptsOnPath)
                if (resolution != null) {
                    commandMatched = collectCommands(resolution.commands, resolution.directory, collector, depth - 1, scriptsOnPath)
                }
            }
            // Only top-level commands that matched nothing (and are no shell builtins) become run targets.
            if (!commandMatched && depth == MAX_DEPTH && !StepClassifier.isShellBuiltin(command)) {
                // For example, `terraform apply` is recorded as "terraform apply"; a null verb
                // leaves just the name.
                collector.runTargets += listOfNotNull(command.name, command.verb).joinToString(" ")
            }
            matched = matched || commandMatched
        }
        return matched
    }

    /**
     * Collects a command's own targeting hints (docker build files and tags, `cd` directories,
     * helm charts) and updates the current workflow step.
     */
    private fun applyHints(command: ShellCommand, collector: TechCollector) {
        // The current step is set before this command's targets are recorded.
        StepClassifier.workflowTarget(command)?.let { collector.currentStep = it }
        when (command.name) {
            "docker" -> if (command.verb in dockerBuildVerbs) {
                collector.buildTargets += flagValues(command, "-f", "--file")
                collector.testTargets += flagValues(command, "-t", "--tag")
                // The last argument is the build context, unless it is a flag, `.`, or the verb
                // itself when no other arguments follow.
                command.arguments.lastOrNull()
                    ?.takeUnless { it.startsWith("-") || it == "." || it == command.verb }
                    ?.let(collector.buildTargets::add)
            } else if (command.verb == "push") {
                command.arguments.lastOrNull { !it.startsWith("-") && it != "push" }?.let(collector.testTargets::add)
            }
            "cd" -> command.arguments.firstOrNull { !it.startsWith("-") && !it.startsWith("$") && !it.startsWith("/") && it != ".." }
                ?.let(collector.buildTargets::add)
            "helm" -> if (command.verb in helmVerbs) {
                // Only a positional argument that holds a chart file counts. For example, `helm
                // upgrade api ./charts/api/` yields `charts/api` when `charts/api/Chart.yaml`
                // exists; the release name `api` is skipped.
                val chart = command.arguments.filter { !it.startsWith("-") }.map { it.removePrefix("./").trimEnd('/') }
                    .firstOrNull { dir -> chartFileNames.any { "$dir/$it" in files } }
                if (chart != null) {
                    collector.lintTargets += chart
                    collector.buildTargets += chart
                }
            }
        }
    }

    /**
     * Resolves the in-repo script, make recipe or package script that [command] runs, looked up
     * against [directory] and the repo root.
     */
    private fun resolveCommand(
        command: ShellCommand,
        directory: String?,
        scriptsOnPath: MutableSet<String>,
    ): Resolution? {
        // Search order is the working directory, then the repo root "". For example, `/./ci/`
        // trims to `./ci`, then becomes `ci`. distinct drops the duplicate when both are the root.
        val dirs = listOfNotNull(directory?.trim('/')?.removePrefix("./"), "").distinct()
        when {
            // make always returns here, so a `make` command never falls through to the
            // program-as-path check.
            command.name == "make" -> return resolveMake(command, dirs, scriptsOnPath)
            // bun is also in runnerPrograms, but this branch comes first, so a package script is
            // tried before a file.
            command.name in packageManagers -> {
                val npm = resolveNpm(command, dirs, scriptsOnPath)
                if (npm != null) return npm
                // A manager that is also a file runner (`bun`) may run a file instead.
                return if (command.name in runnerPrograms) resolveByArgument(command, dirs, directory, scriptsOnPath) else null
            }
            command.name in shellNames -> {
                // `bash -c "cmds"`, inline text: analyze it as parsed commands directly.
                flagValues(command, "-c").firstOrNull()?.let { inline ->
                    return Resolution(BashCommandExtractor.parseBashCommands(inline), directory)
                }
                // `bash script.sh`: parse the script file as bash.
                return command.arguments.firstOrNull { !it.startsWith("-") }
                    ?.let { findFileInDirs(dirs, it) }
                    ?.takeIf(scriptsOnPath::add)
                    ?.let { Resolution(BashCommandExtractor.parseBashCommands(fileReader(it)), directory) }
            }
            command.name in runnerPrograms -> return resolveByArgument(command, dirs, directory, scriptsOnPath)
        }
        // `./ci/deploy.sh` / `scripts/seed.js`, the invoked program is itself the file.
        if (command.program.endsWith(".sh") || '/' in command.program) {
            return findFileInDirs(dirs, command.program)
                ?.takeIf(scriptsOnPath::add)
                ?.let {
                    Resolution(
                        if (ShellCommandExtractor.isSupportedFile(it)) {
                            ShellCommandExtractor.extractCommands(it, fileReader(it))
                        } else {
                            BashCommandExtractor.parseBashCommands(fileReader(it))
                        },
                        directory,
                    )
                }
        }
        return null
    }

    /** Resolves `make <targets>` to the recipes of the requested targets in the first Makefile found. */
    private fun resolveMake(
        command: ShellCommand,
        dirs: List<String>,
        scriptsOnPath: MutableSet<String>,
    ): Resolution? {
        // A `-C` directory is searched before the working directory and the repo root.
        val cDirectory = flagValues(command, "-C", "--directory").firstOrNull()?.trim('/')
        val makefile = (listOfNotNull(cDirectory?.removePrefix("./")) + dirs)
            .flatMap { dir -> makefileNames.map { if (dir.isEmpty()) it else "$dir/$it" } }
            .firstOrNull { it in files }
            ?: return null
        // Flags, `VAR=value` assignments and the `-C` value are not targets. Each makefile:target
        // key is added only once per path, so recursive recipes stop.
        val requestedTargets = command.arguments
            .filterNot { it.startsWith("-") || it.contains('=') || it == cDirectory }
            .filter { scriptsOnPath.add("$makefile:$it") }
            .toSet()
        if (requestedTargets.isEmpty()) return null
        // An unparsable Makefile yields an empty resolution, not null, so the command still counts
        // as resolved but matches nothing.
        val targets = runCatching { MakeTargetParser.parseTargets(CommandFactory.parse("make", fileReader(makefile))) }
            .getOrDefault(emptyList())
        val commands = targets
            .filter { it.name in requestedTargets }
            .flatMap { target -> target.recipe.flatMap { BashCommandExtractor.parseBashCommands(it.trimStart('@', '-', ' ')) } }
        // Nested commands run from the Makefile's directory; a root Makefile gives null.
        return Resolution(commands, makefile.substringBeforeLast('/', "").ifEmpty { null })
    }

    /**
     * A package-manager command runs a named `package.json` script (`npm run test`, `pnpm test`,
     * `bun run build`); resolve to that script's body. The package.json comes from the manager's
     * own project location (`--prefix` / `-C` / `--cwd`, or a `--filter` / `-w` workspace package)
     * when present, falling back to the working directory and the repo root.
     */
    private fun resolveNpm(
        command: ShellCommand,
        dirs: List<String>,
        scriptsOnPath: MutableSet<String>,
    ): Resolution? {
        val projectRoots = flagValues(command, "--prefix", "-C", "--cwd", "--dir")
            .map { it.trim('/').removePrefix("./") } +
            flagValues(command, "--filter", "-F", "-w", "--workspace").mapNotNull(::resolvePackageDir)
        // The script name is the first positional argument (skipping flag values and `run` / `run-script`);
        // a built-in manager verb runs no script.
        val scriptName = command.arguments
            .filterIndexed { index, argument ->
                !argument.startsWith("-") && (index == 0 || command.arguments[index - 1] !in workspaceFlags)
            }
            .firstOrNull { it != "run" && it != "run-script" }
            ?.takeUnless { it in packageManagerVerbs }
            ?: return null
        for (dir in projectRoots + dirs) {
            val packageJson = if (dir.isEmpty()) "package.json" else "$dir/package.json"
            if (packageJson !in files) continue
            // package.json goes through the YAML parser, since YAML 1.2 accepts JSON syntax.
            val scriptBody = YamlTreeParser.parse(fileReader(packageJson))
                ?.findDescendant("scripts", scriptName)
                ?.scalarValue() ?: continue
            // Once the script is found, a repeat returns null instead of trying the remaining
            // directories.
            if (!scriptsOnPath.add("$packageJson:$scriptName")) return null
            return Resolution(BashCommandExtractor.parseBashCommands(scriptBody), dir.ifEmpty { null })
        }
        return null
    }

    /** Resolves a `--filter` / `-w` target (a workspace path or package name) to its package directory. */
    private fun resolvePackageDir(target: String): String? {
        val path = target.removePrefix("./").trimEnd('/')
        if ("$path/package.json" in files) return path
        // Trailing dots are dropped, e.g. `@scope/pkg...` looks up `@scope/pkg`.
        return packageDirMap[target.trimEnd('.')]
    }

    /** Lazily maps each workspace package's `name` (e.g. `@scope/pkg`) to its directory, skipping `node_modules`. */
    private val packageDirMap by lazy {
        files.filter { FileClassifier.fileName(it) == "package.json" && "node_modules/" !in it }
            .mapNotNull { dir ->
                val name = YamlTreeParser.parse(fileReader(dir))?.findDescendant("name")?.scalarValue() ?: return@mapNotNull null
                // A root package.json maps to "". If names repeat, toMap keeps the last one.
                name to dir.substringBeforeLast('/', "")
            }
            .toMap()
    }

    /**
     * Resolves a file-running command ([runnerPrograms]) to the file it runs: the first argument
     * that is neither a flag nor a verb like `run`, located against [dirs] (e.g.
     * `node scripts/seed.js` → `scripts/seed.js`). Only files the script parser supports are followed.
     */
    private fun resolveByArgument(
        command: ShellCommand,
        dirs: List<String>,
        directory: String?,
        scriptsOnPath: MutableSet<String>,
    ): Resolution? {
        // runVerbs skips wrappers, e.g. `poetry run python manage.py` gives `manage.py`.
        val target = command.arguments.firstOrNull { !it.startsWith("-") && it !in runVerbs } ?: return null
        return findFileInDirs(dirs, target)
            ?.takeIf { ShellCommandExtractor.isSupportedFile(it) && scriptsOnPath.add(it) }
            ?.let { Resolution(ShellCommandExtractor.extractCommands(it, fileReader(it)), directory) }
    }

    /** Returns [name] under the first of [dirs] where it exists in the repo. */
    private fun findFileInDirs(dirs: List<String>, name: String): String? {
        val cleanName = name.removePrefix("./")
        return dirs.map { if (it.isEmpty()) cleanName else "$it/$cleanName" }.firstOrNull { it in files }
    }

    /**
     * directory is where the nested commands resolve their own file references.
     */
    private class Resolution(val commands: List<ShellCommand>, val directory: String?)

    private companion object {
        /**
         * Allows three levels of nested resolution below the scanned text. Run targets are
         * recorded only at this top level.
         */
        private const val MAX_DEPTH = 3

        private val packageManagers = setOf("npm", "pnpm", "yarn", "bun")

        private val dockerBuildVerbs = setOf("build", "buildx")

        private val helmVerbs = setOf("upgrade", "install", "template")

        private val chartFileNames = listOf("Chart.yaml", "Chart.yml")

        private val shellNames = setOf("bash", "sh", "zsh")

        private val makefileNames = listOf("Makefile", "makefile", "GNUmakefile")

        private val packageManagerVerbs = setOf(
            "install", "i", "ci", "add", "remove",
            "exec", "dlx", "x", "publish", "pack", "link",
            "update", "upgrade", "init", "create", "audit", "cache", "config",
            "login", "version", "why", "outdated", "prune", "rebuild", "store",
            "import", "dedupe", "workspaces", "workspace", "set", "info", "list", "ls",
        )

        /** Package-manager flags whose next argument picks the workspace/package to act in. */
        private val workspaceFlags = setOf(
            "--prefix", "-C", "--cwd", "--dir", "--filter", "-F", "-w", "--workspace",
        )

        private val runnerPrograms = setOf("python", "python3", "node", "tsx", "ts-node", "bun", "deno", "uv", "poetry", "pipenv")

        private val runVerbs = setOf("run", "python", "python3")
    }
}
