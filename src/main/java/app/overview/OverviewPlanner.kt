/*
 * Builds an ordered list of getting-started steps for a repository from its file index and a list
 * of detected apps. buildSteps collects, in order, tool-version, env-copy, compose, install, run,
 * test, lint and build steps, then drops repeats. Install, run and test first look for a matching
 * Makefile target and fall back to per-app or per-lockfile guesses only when none is found. Lint
 * and build come only from Makefile targets. Every step passes through createStep, which reads the
 * file's lines to fix the evidence range and an optional snippet. Directory prefixes are joined
 * with dirPrefix, so an empty prefix means the repository root.
 */
package app.overview

import com.altatix.client.Json
import com.altatix.client.response.KnowledgeEvidence
import com.altatix.client.response.OverviewApp
import com.altatix.client.response.OverviewStep
import com.altatix.sourceparser.make.MakeTarget
import tools.jackson.dataformat.yaml.YAMLMapper

/**
 * Plans the getting-started steps of a repo: everything needed to stand the codebase up
 * and run it, in order, each anchored to the line that proves it.
 */
class OverviewPlanner(
    private val files: FileIndex,
    private val apps: List<OverviewApp>,
) {

    /**
     * Used only to read compose files; it is built once per planner.
     */
    private val yamlMapper = YAMLMapper.builder().build()

    /**
     * Lazy, so the Makefile is parsed at most once even though targetSteps runs up to five times
     * per buildSteps call.
     */
    private val makeTargets: List<MakeTarget> by lazy { readMakeTargets() }
    /**
     * Uses the same first-existing rule as readMakeTargets, so the evidence file always matches
     * the file the targets came from.
     */
    private val makefileName: String? by lazy { makefileNames.firstOrNull { files.exists(it) } }

    /**
     * The steps, in order. Steps whose command (or text, when they have none) repeats an
     * earlier one are dropped.
     */
    fun buildSteps(): List<OverviewStep> {
        val all = buildList {
            addAll(toolVersionSteps())
            addAll(envCopySteps())
            addAll(composeSteps())
            addAll(installSteps())
            addAll(runSteps())
            addAll(testSteps())
            addAll(targetSteps(lintTargetNames, note = "Check the code's style."))
            addAll(targetSteps(buildTargetNames, note = "Build it."))
        }
        // distinctBy keeps the first occurrence, so earlier steps win. Steps without a command,
        // such as tool-version steps or the overflow note, are compared by their title.
        return all.distinctBy { it.command ?: it.text }
    }

    // --- Steps ---

    /**
     * A step whose evidence spans [start]..[end] of [file], the end clamped to the file's length.
     * When [inline] is set and [start] lies within the file, those lines are attached as a snippet.
     */
    private fun createStep(
        title: String,
        command: String?,
        file: String,
        start: Int = 1,
        end: Int = start,
        inline: Boolean = true,
    ): OverviewStep {
        // Used here as the file's lines. A missing or empty file gives size 0, and then no snippet
        // is attached.
        val lines = files.findFiles(file)
        // For start 5 and end 9, a 7-line file gives endLine 7. A 3-line file gives min 3, coerced
        // up to 5, so the evidence reads 5..5.
        val endLine = minOf(end, lines.size).coerceAtLeast(start)
        // The start <= size guard keeps subList in range. subList(start - 1, endLine) covers lines
        // start..endLine, and start must be at least 1.
        val text = if (inline && start <= lines.size) lines.subList(start - 1, endLine).joinToString("\n") else null
        return OverviewStep(
            text = title,
            command = command,
            evidence = KnowledgeEvidence(file, start, endLine),
            snippet = text,
        )
    }

    /**
     * Evidence covers at most the first 12 lines. A 3-line .nvmrc gives 1..3, and a 40-line
     * .mise.toml gives 1..12.
     */
    private fun toolVersionSteps(): List<OverviewStep> = toolVersionFiles
        .filter(files::exists)
        .map { createStep("Use the tool versions `$it` pins.", null, it, 1, minOf(files.findFiles(it).size, 12)) }

    /**
     * Candidate directories are the root plus each app path. take(1) keeps only the first example
     * file found in envExampleFiles order per directory.
     */
    private fun envCopySteps(): List<OverviewStep> = (listOf("") + apps.map(OverviewApp::path))
        .distinct()
        .flatMap { prefix ->
            envExampleFiles
                .map { "${dirPrefix(prefix)}$it" }
                .filter(files::exists)
                .take(1)
                .map { example ->
                    val env = "${dirPrefix(prefix)}.env"
                    createStep("Copy `$example` to `$env` and fill it in.", "cp $example $env", example, inline = false)
                }
        }

    /**
     * Candidate directories are the root, each app group and each app path, with duplicates
     * removed.
     */
    private fun composeSteps(): List<OverviewStep> = (listOf("") +
            apps.mapNotNull(OverviewApp::group) +
            apps.map(OverviewApp::path))
        .distinct()
        .flatMap { prefix ->
            composeFiles
                .map { "${dirPrefix(prefix)}$it" }
                .filter(files::exists)
                .take(1)
                .mapNotNull { path ->
                    val root = runCatching { yamlMapper.readTree(files.readFile(path)) }.getOrNull()
                    // The keys of the services mapping become the service names. A parse failure
                    // or a missing key yields an empty list, and then the file produces no step.
                    val services = root?.get("services")?.propertyNames()?.toList().orEmpty()
                    if (services.isEmpty()) return@mapNotNull null
                    val line = YamlTreeParser.parse(files.readFile(path))
                        ?.findChild("services")
                        ?.line
                        ?: 1
                    val title = "Start the services it runs beside: ${services.joinToString(", ") { "`$it`" }}."
                    // At the root, docker compose finds the file by its default names. Elsewhere
                    // the path is passed explicitly, for example "docker compose -f
                    // infra/compose.yml up -d".
                    val command = if (prefix.isEmpty()) {
                        "docker compose up -d"
                    } else {
                        "docker compose -f $path up -d"
                    }
                    createStep(title, command, path, line)
                }
        }

    private fun installSteps(): List<OverviewStep> {
        // A matching Makefile target replaces all lockfile-based install steps.
        val target = targetSteps(installTargetNames, note = "Install what it needs.")
        if (target.isNotEmpty()) return target

        // Per directory, the first entry in lockfileInstallCommands order decides. A directory
        // with both yarn.lock and package-lock.json gets "yarn install", and a directory with no
        // listed file is skipped.
        return (listOf("") + apps.map(OverviewApp::path)).distinct().mapNotNull { prefix ->
            val (lockfile, command) = lockfileInstallCommands
                .firstOrNull { (name, _) -> files.exists("${dirPrefix(prefix)}$name") }
                ?: return@mapNotNull null
            val title = if (prefix.isEmpty()) "Install the dependencies." else "Install the dependencies of `$prefix`."
            createStep(title, inDirectory(prefix, command), "${dirPrefix(prefix)}$lockfile", inline = false)
        }
    }

    private fun runSteps(): List<OverviewStep> {
        val target = targetSteps(runTargetNames, note = "Run it locally.")
        if (target.isNotEmpty()) return target

        // Keeping each app beside its step lets the overflow note name the apps. Apps with no
        // recognised run command drop out before the cap.
        val run = apps.mapNotNull { app -> runStepFor(app)?.let { app to it } }
        // With 9 runnable apps, this gives 6 steps plus "3 more apps run the same way: …". That
        // last step has no command or evidence.
        val stepped = run.take(6).map { it.second }
        val overflow = run.drop(6).map { it.first }
        if (overflow.isEmpty()) return stepped
        val more = OverviewStep(
            text = "${overflow.size} more apps run the same way: ${overflow.joinToString(", ") { "`${it.name}`" }}.",
            command = null,
            evidence = null,
        )
        return stepped + more
    }

    /**
     * Dispatches on the file name of the build file. A null result means the app gets no run step.
     */
    private fun runStepFor(app: OverviewApp): OverviewStep? = when (app.buildFile.substringAfterLast('/')) {
        "package.json" -> findPackageScript(app.path, listOf("dev", "start"))?.let { (script, line) ->
            createStep("Run `${app.name}`.", inDirectory(app.path, "${packageManager(app.path)} ${if (script == "start") "start" else "run $script"}"), app.buildFile, line)
        }
        else -> when {
            // Applies only to Gradle builds whose archetype ends in "application" and whose kind
            // is not "mobile".
            app.buildFile.substringAfterLast('/').startsWith("build.gradle") && app.archetype.endsWith("application") && app.kind != "mobile" -> {
                // The group is treated as the Gradle root, and the command runs from there.
                val root = app.group.orEmpty()
                val gradleTask = if (app.archetype.contains("Spring Boot")) "bootRun" else "run"
                // For root "backend" and path "backend/services/api", the project is
                // "services:api" and the task becomes ":services:api:bootRun". An app at the root
                // gets the bare task.
                val project = if (app.path == root) "" else app.path.removePrefix(prefix = dirPrefix(root)).replace('/', ':')
                // The wrapper is looked for in the root directory, not in the app directory.
                val gradle = if (files.exists("${dirPrefix(root)}gradlew")) "./gradlew" else "gradle"
                val line = app.decidedBy?.takeIf { it.file == app.buildFile }?.startLine ?: 1
                createStep("Run `${app.name}`.", inDirectory(root, "$gradle ${if (project.isEmpty()) gradleTask else ":$project:$gradleTask"}"), app.buildFile, line)
            }
            // Every Go module except those of kind "library" gets "go run .".
            app.buildFile.substringAfterLast('/') == "go.mod" && app.kind != "library" ->
                createStep("Run `${app.name}`.", inDirectory(app.path, "go run ."), app.buildFile)

            // Only Cargo apps of kind "cli" get a run step.
            app.buildFile.substringAfterLast('/') == "Cargo.toml" && app.kind == "cli" ->
                createStep("Run `${app.name}`.", inDirectory(app.path, "cargo run"), app.buildFile)

            app.buildFile.substringAfterLast('/') == "project.pbxproj" -> {
                // For "ios/App.xcodeproj/project.pbxproj" this gives "open ios/App.xcodeproj".
                val project = app.buildFile.substringBeforeLast('/')
                createStep("Open `${app.name}` in Xcode and run it.", "open $project", app.buildFile, inline = false)
            }
            else -> null
        }
    }

    private fun testSteps(): List<OverviewStep> {
        val target = targetSteps(testTargetNames, note = "Run the tests.")
        if (target.isNotEmpty()) return target
        // Gradle steps are added first, then per-app steps. The whole list is cut to six, so
        // Gradle steps take priority.
        return buildList {
            // Gradle apps are grouped by group, or by path when there is none, giving one test
            // step per build root.
            apps.filter { it.buildFile.substringAfterLast('/').startsWith("build.gradle") }
                .map { it.group ?: it.path }
                .distinct()
                .mapNotNull { prefix ->
                    val settings = listOf("settings.gradle.kts", "settings.gradle", "build.gradle.kts", "build.gradle")
                        .map { "${dirPrefix(prefix)}$it" }
                        .firstOrNull(files::exists)
                        ?: return@mapNotNull null
                    // The wrapper is checked in the build root, matching where the command runs.
                    val gradle = if (files.exists("${dirPrefix(prefix)}gradlew")) "./gradlew" else "gradle"
                    val title = if (prefix.isEmpty()) "Run the tests." else "Run the tests of `$prefix`."
                    createStep(title, inDirectory(prefix, "$gradle test"), settings, inline = false)
                }
                .also(::addAll)
            // A package.json app needs a "test" script. Go and Cargo apps always get a test step.
            apps.forEach { app ->
                when (app.buildFile.substringAfterLast('/')) {
                    "package.json" -> findPackageScript(app.path, listOf("test"))?.let { (_, line) ->
                        add(createStep("Run the tests of `${app.name}`.", inDirectory(app.path, "${packageManager(app.path)} test"), app.buildFile, line))
                    }
                    "go.mod" -> add(createStep("Run the tests of `${app.name}`.", inDirectory(app.path, "go test ./..."), app.buildFile))
                    "Cargo.toml" -> add(createStep("Run the tests of `${app.name}`.", inDirectory(app.path, "cargo test"), app.buildFile))
                }
            }
        }.take(6)
    }

    // --- Shared reads ---

    private fun targetSteps(names: List<String>, note: String): List<OverviewStep> {
        // With no Makefile, no target step exists.
        val file = makefileName ?: return emptyList()
        // Names are checked in list priority, not file order. A Makefile defining both "check" and
        // "test" yields "make test".
        val target = names.firstNotNullOfOrNull { name -> makeTargets.firstOrNull { it.name == name } } ?: return emptyList()
        return listOf(
            createStep(
                title = target.note ?: note,
                command = "make ${target.name}",
                file = file,
                start = target.line,
                end = target.line + target.recipe.size,
            ),
        )
    }

    /**
     * Returns the first name from names present in scripts, along with that script's line in
     * package.json.
     */
    private fun findPackageScript(path: String, names: List<String>): Pair<String, Int>? {
        val packageJson = "${dirPrefix(path)}package.json"
        // An unreadable package.json or a missing "scripts" object gives null, so the caller adds
        // no step.
        val scripts = runCatching { Json.mapper.readTree(files.readFile(packageJson)) }.getOrNull()?.get("scripts")
            ?: return null
        val script = names.firstOrNull { scripts.has(it) } ?: return null
        val line = JsonLineFinder.findLine(files.readFile(packageJson), listOf("scripts", script)) ?: 1
        return script to line
    }

    /**
     * The app directory is checked before the root, then lockfile order picks the manager, and
     * "npm" is the default. For app "web" with no lockfile and a root pnpm-lock.yaml, the result
     * is pnpm.
     */
    private fun packageManager(path: String): String = listOf(path, "")
        .distinct()
        .firstNotNullOfOrNull { prefix ->
            lockfileManagers.firstOrNull { (lockfile, _) -> files.exists("${dirPrefix(prefix)}$lockfile") }?.second
        }
        ?: "npm"

    /**
     * Commands stay runnable from the repository root by prefixing a cd.
     */
    private fun inDirectory(directory: String, command: String): String =
        if (directory.isEmpty()) command else "cd $directory && $command"

    /**
     * Adds a trailing slash so names can be appended directly; the root stays empty.
     */
    private fun dirPrefix(directory: String): String = if (directory.isEmpty()) "" else "$directory/"

    private fun readMakeTargets(): List<MakeTarget> {
        val file = makefileNames.firstOrNull(files::exists) ?: return emptyList()
        // When lookup returns null, the result is an empty list.
        return files.lookup(file, "make")?.let(MakeTargetParser::parseTargets).orEmpty()
    }

    companion object {
        /**
         * Order matters, because the first existing name is used.
         */
        private val makefileNames = listOf("Makefile", "makefile", "GNUmakefile")
        private val toolVersionFiles = listOf(".tool-versions", ".mise.toml", ".sdkmanrc", ".nvmrc", ".node-version", ".java-version", ".python-version")
        private val envExampleFiles = listOf(".env.example", ".env.sample", ".env.template", ".env.dist")
        private val composeFiles = listOf("docker-compose.yml", "docker-compose.yaml", "compose.yml", "compose.yaml")
        /**
         * Order sets priority when a directory holds several lockfiles.
         */
        private val lockfileManagers = listOf("pnpm-lock.yaml" to "pnpm", "yarn.lock" to "yarn", "bun.lock" to "bun", "bun.lockb" to "bun", "package-lock.json" to "npm")
        private val lockfileInstallCommands = listOf(
            "pnpm-lock.yaml" to "pnpm install",
            "yarn.lock" to "yarn install",
            "bun.lock" to "bun install",
            "bun.lockb" to "bun install",
            "package-lock.json" to "npm install",
            "uv.lock" to "uv sync",
            "poetry.lock" to "poetry install",
            "requirements.txt" to "pip install -r requirements.txt",
            "go.sum" to "go mod download",
        )
        /**
         * In each of the following target-name lists, the earlier name wins when several exist.
         */
        private val installTargetNames = listOf("install", "setup", "bootstrap", "init", "deps")
        private val runTargetNames = listOf("dev", "run", "start", "serve", "up")
        private val testTargetNames = listOf("test", "tests", "check", "verify")
        private val lintTargetNames = listOf("lint", "format", "fmt")
        private val buildTargetNames = listOf("build")
    }
}
