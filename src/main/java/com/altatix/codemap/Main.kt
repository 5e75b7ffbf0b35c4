/*
 * Runs the command-line tool. main hands the arguments to Start, which turns an optional --data
 * folder, the target folder and a command into an Invocation. Start then looks the command up in
 * its table and prints the result, either as a plain string or as pretty JSON. Invocation builds
 * everything lazily, so a command opens only the index, model client or manager it touches, and a
 * manager that was opened is closed after every command. ApiException, AiException and ToolError
 * each become one line on the error stream and exit code 1; bad usage exits with 2, and a bare
 * call prints usage and exits 0.
 */
package com.altatix.codemap

import app.overview.AiException
import app.overview.ApiException
import app.overview.ApplicationConfigSource
import app.overview.BuildFileReader
import app.overview.CacheRegistry
import app.overview.CodeMapTools
import app.overview.CodeUseFinder
import app.overview.DataTreeParser
import app.overview.DiagramFixer
import app.overview.DiskStore
import app.overview.DotEnvFormat
import app.overview.FileClassifier
import app.overview.FilePictureFactory
import app.overview.FolderWorkspace
import app.overview.HealthSkill
import app.overview.LlmClient
import app.overview.NotificationHandle
import app.overview.Notifier
import app.overview.ReadmeChecker
import app.overview.ReviewService
import app.overview.ToolArgs
import app.overview.ToolContext
import app.overview.ToolError
import app.overview.WorkflowPictureLoader
import com.altatix.ai.AiSettings
import com.altatix.ai.OpenAiLlmClient
import com.altatix.cache.CacheReport
import com.altatix.client.Json
import com.altatix.client.datatree.DataText
import com.altatix.client.fileview.EditorConfigPreviewRequest
import com.altatix.client.fileview.FileText
import com.altatix.client.readme.DiagramFix
import com.altatix.client.readme.ReadmeClaims
import com.altatix.client.request.HealthRulingRequest
import com.altatix.client.workflow.WorkflowText
import com.altatix.git.history.CommitHistory
import com.altatix.git.history.GitRepositories
import com.altatix.notification.Work
import dev.langchain4j.model.chat.request.ChatRequest
import dev.langchain4j.model.chat.response.ChatResponse
import java.io.PrintStream
import java.nio.file.Files
import java.nio.file.Path
import kotlin.system.exitProcess
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import tools.jackson.core.JacksonException
import tools.jackson.databind.JsonNode

/**
 * The program's start: `java -jar codemap.jar [--data DIR] FOLDER COMMAND [ARGS...]`.
 *
 * It is the one place that wires the classes together for FOLDER, runs one command and prints its
 * result.
 */
fun main(args: Array<String>) {
    // The process exit code is whatever Start.run returns: 0 on success or a bare call, 1 for a
    // known command error, 2 for bad usage.
    exitProcess(Start(System.out, System.err).run(args.toList()))
}

/** What one run was asked: the folder, where its data goes, the command and its arguments. */
class Invocation(
    val folder: Path,
    val dataDir: Path,
    val command: String,
    val args: List<String>,
    private val env: Map<String, String>,
    private val err: PrintStream,
) {
    /** The folder's index; the data folder is left out of it. */
    val workspace by lazy { FolderWorkspace(folder, listOf(dataDir)) }

    /** The model client the environment configures; null when none is (AI is off). */
    val models: LlmClient? by lazy { OpenAiLlmClient.fromEnvironment(env) }

    /** A request object read from the JSON file named by argument [index]. */
    fun <T> request(index: Int, type: Class<T>): T {
        // This path is taken as given, so a relative one resolves against the working directory,
        // not against the folder as file and page do.
        val path = Path.of(arg(index))
        if (!Files.isRegularFile(path)) throw ApiException(404, "There is no file ${arg(index)}")
        return try {
            // A parse failure becomes a 400 naming the file and the command, using Jackson's own
            // message without the location part.
            Json.mapper.readValue(Files.readString(path), type)
        } catch (e: JacksonException) {
            throw ApiException(400, "${arg(index)} is not the JSON '$command' reads: ${e.originalMessage}")
        }
    }

    /**
     * Every required argument goes through here, so a short argument list ends as a 400 rather
     * than an index error.
     */
    fun arg(index: Int): String = args.getOrNull(index) ?: throw ApiException(400, "'$command' needs more arguments")

    /** A file argument as a path in the folder; an absolute path must lie inside it. */
    fun file(index: Int): String {
        // Example: with folder /repo, the argument /repo/src/A.kt becomes src/A.kt, while /etc/x
        // relativises to a path starting with .. and is refused with 404.
        val relative = relative(index)
        if (relative.startsWith("..") || !Files.isRegularFile(folder.resolve(relative))) throw ApiException(404, "There is no file ${arg(index)} in $folder")
        // Backslashes become slashes, so the returned path always uses forward slashes whatever
        // the platform writes.
        return relative.toString().replace('\\', '/')
    }

    /** A page's path (a file, or a folder: "" is the folder itself) relative to the folder, as [file] makes it. */
    fun page(index: Int): String = relative(index).toString().replace('\\', '/')

    /** An argument's path relative to the folder, normalised; an absolute path is relativised. */
    private fun relative(index: Int): Path = Path.of(arg(index)).let { if (it.isAbsolute) folder.relativize(it.normalize()) else it.normalize() }

    /** The mark that `explain-stop` leaves for the `explain` running on the same data folder. */
    val stopMark: Path get() = dataDir.resolve("explain.stop")

    /**
     * Reads a file through the workspace and decodes it as UTF-8; the path is folder-relative, as
     * file returns it.
     */
    fun text(path: String): String = String(workspace.readBytes(path), Charsets.UTF_8)

    /**
     * Built on first use; the file list, the text reader, the use finder's workspace and the
     * folder are passed as functions rather than values.
     */
    val pictures by lazy {
        FilePictureFactory({ workspace.tree().files }, ::text, CodeUseFinder { workspace }, { folder })
    }

    /** The program's centre for FOLDER: the store under the data folder, git, the model client and a notifier that prints to [err]. */
    val manager by lazy {
        // Created only when this property is first read, so commands such as picture, tree or
        // workflow never open the manager; the estimate function given here always returns null.
        DefaultCodeMapManager.create(
            dataDir, workspace, { workspace.entries() }, GitRepositories.git(), models, ReviewService(folder),
            notifier = ConsoleNotifier(err), commits = CommitHistory.git(), estimate = { _, _, _, _ -> null },
        ).also {
            opened = it
            // Every cache the manager registers lands in caches and is backed by files under the
            // data folder's cache directory, which is what the caches command reports on or
            // clears.
            it.registerCaches(caches, DiskStore(dataDir.resolve("cache")))
        }
    }

    /** The caches the manager registered, by label, with the disk store under the data folder. */
    val caches = ListedCaches()

    /**
     * Stays null until manager is first read, which is how close knows whether there is anything
     * to shut.
     */
    private var opened: DefaultCodeMapManager? = null

    /**
     * Start.run calls this after every command, including one that threw.
     */
    fun close() {
        opened?.close()
    }

    /** Whether a path argument names a folder of FOLDER ("" or "." is the folder itself). */
    fun isDir(path: String): Boolean = Files.isDirectory(folder.resolve(path))

    /** README claims are checked against the folder's files, and names against the symbols the index declares. */
    val readmeChecker by lazy {
        // A file that cannot be read counts as absent (null) instead of failing the check. Names
        // are checked by collecting every node label of the call graph into a set and keeping the
        // claimed names found in it. The checker's second argument is ignored.
        ReadmeChecker({ workspace.tree().files }, { runCatching { text(it) }.getOrNull() }) { names, _ ->
            val declared = workspace.graph().nodes.mapTo(HashSet()) { it.label }
            names.filterTo(HashSet()) { it in declared }
        }
    }
}

/**
 * Parses arguments, dispatches commands and prints their results; out, err and env come in as
 * parameters, so other streams or another environment can be given.
 */
class Start(private val out: PrintStream, private val err: PrintStream, private val env: Map<String, String> = System.getenv()) {

    /** The commands, by name. */
    private val commands: Map<String, (Invocation) -> Any?> = mapOf(
        "picture" to { run -> runBlocking { picture(run, run.file(0)) } },
        "editorconfig" to { run ->
            val path = run.file(0)
            // Only the editorconfig file is checked to lie in the folder; the sample path and any
            // example paths go to the preview as typed.
            runBlocking { run.pictures.editorConfigPreview(EditorConfigPreviewRequest(path, run.text(path), run.arg(1), run.args.drop(2))) }
        },
        "workflow" to { run ->
            val path = run.file(0)
            // Like the README checker, the loader treats an unreadable file as missing, and it
            // reuses the invocation's readmeChecker.
            val loader = WorkflowPictureLoader({ run.workspace.tree().files }, { runCatching { run.text(it) }.getOrNull() }, run.readmeChecker)
            runBlocking { loader.loadPicture(WorkflowText(path, run.text(path))) }
        },
        "tree" to { run -> runBlocking { DataTreeParser.loadTree(DataText(run.text(run.file(0)))) } },
        "readme" to { run -> runBlocking { run.readmeChecker.checkInBackground(run.request(0, ReadmeClaims::class.java)) } },
        "fix-diagram" to { run -> runBlocking { DiagramFixer(run.models ?: ModelOff).fixDiagram(run.request(0, DiagramFix::class.java)) } },
        "map" to { run -> runBlocking { run.manager.map("", run.args.firstOrNull { it != "--all" }.orEmpty(), MAP_LIMIT, "--all" in run.args) } },
        "file" to { run -> runBlocking { run.manager.file(run.arg(0)) ?: throw ApiException(404, "${run.arg(0)} is not on the map") } },
        "path" to { run -> runBlocking { run.manager.path(run.arg(0), run.arg(1)) } },
        "tour" to { run -> runBlocking { run.manager.tour() } },
        "search" to { run -> runBlocking { run.manager.search(run.arg(0), run.args.getOrNull(1)?.toIntOrNull() ?: 10) } },
        "insight" to { run -> runBlocking { run.manager.fileInsight(run.arg(0)) ?: throw ApiException(404, "${run.arg(0)} has no summary") } },
        "impact" to { run -> runBlocking { run.manager.impact(run.args.getOrNull(0), run.args.getOrNull(1)) } },
        "node-impact" to { run -> runBlocking { run.manager.nodeImpact(run.arg(0)) ?: throw ApiException(404, "No function ${run.arg(0)}") } },
        "explain" to { run ->
            runBlocking {
                // A stop mark left over from an earlier run is removed first, so it cannot stop
                // this run at once.
                Files.deleteIfExists(run.stopMark)
                var status = run.manager.startExplain()
                // Polls while the state is running: a mark written by explain-stop in another
                // process is deleted and turned into stopExplain. Each round reads the status,
                // then waits 200 ms, and the last status read is what gets printed.
                while (status.state == "running") {
                    if (Files.deleteIfExists(run.stopMark)) run.manager.stopExplain()
                    status = run.manager.explainStatus().also { delay(200) }
                }
                status
            }
        },
        "explain-stop" to { run ->
            Files.createDirectories(run.dataDir)
            // The mark's content is empty, because only its existence matters. The data folder is
            // created first so the write cannot fail for want of it.
            Files.writeString(run.stopMark, "")
            // This opens a manager in the stopping process too; the polling explain picks the mark
            // up on its next round.
            run.manager.explainStatus()
        },
        "explain-status" to { run -> run.manager.explainStatus() },
        "inspect" to { run -> runBlocking { run.manager.inspect(run.page(0), run.isDir(run.page(0)), run.args.getOrNull(1) ?: "summary") } },
        "summarize" to { run -> runBlocking { run.manager.summarize(run.page(0), run.isDir(run.page(0))) } },
        "focus" to { run -> runBlocking { run.manager.focus(run.page(0), run.isDir(run.page(0)), run.args.drop(1).joinToString(" ")) } },
        "domains" to { run -> runBlocking { run.manager.domains() } },
        "map-domains" to { run -> runBlocking { run.manager.mapDomains() } },
        "start-here" to { run -> runBlocking { run.manager.startPage() } },
        "knowledge" to { run -> runBlocking { run.manager.buildKnowledge() } },
        "hide" to { run -> runBlocking { run.manager.hideEntry(run.arg(0)) } },
        "overview" to { run -> runBlocking { run.args.firstOrNull()?.let { run.manager.overviewReport(it, true) } ?: run.manager.overviewReport() } },
        "ai-guide" to { run -> runBlocking { run.manager.explainCommit(run.arg(0)) ?: throw ApiException(404, "${run.arg(0)} is not one of the AI guides") } },
        "patterns" to { run -> runBlocking { run.manager.patterns() } },
        "people" to { run -> runBlocking { run.manager.people() ?: throw ApiException(404, "No git history here") } },
        "health" to { run -> runBlocking { run.manager.healthReport() } },
        "rescan" to { run -> runBlocking { run.manager.rescanHealth() } },
        "rule" to { run -> runBlocking { run.manager.ruleFinding(HealthRulingRequest(run.arg(0), run.arg(1), run.args.getOrNull(2), run.args.getOrNull(3), run.args.getOrNull(4)?.toIntOrNull())) } },
        "verdicts" to { run -> runBlocking { run.manager.ruleFindings(run.request(0, Array<HealthRulingRequest>::class.java).toList()) } },
        "input" to { run -> runBlocking { run.manager.runHealth(run.args.joinToString(" ")) } },
        "drop-input" to { run -> runBlocking { run.manager.recheckHealth(run.arg(0)) } },
        "tool" to { run -> runBlocking { tool(run, run.arg(0), Json.mapper.readTree(run.args.getOrNull(1) ?: "{}")) } },
        "caches" to { run ->
            run.manager
            // Reading run.manager on the line above forces it open, so its caches are registered
            // before they are reported or cleared; without it the list would be empty.
            if (run.args.firstOrNull() == "clear") run.caches.clearAll() else run.caches.reports()
        },
    )

    /**
     * One of the chat model's tools, by the name the model uses: the Health skill's five, or one of
     * [CodeMapTools]' answers, with [input] as its arguments.
     */
    private suspend fun tool(run: Invocation, name: String, input: JsonNode): String {
        // Health skill tools are tried first by name; a match returns its summary, and the
        // CodeMapTools names below are never reached for it.
        HealthSkill({ run.manager }, emptyList(), emptyList()).checks.tools.firstOrNull { it.name == name }
            ?.let { return it.execute(input, ToolContext()).summary }
        val tools = CodeMapTools(run.manager)
        // Reads a required string argument; a missing one throws a ToolError with a hint, which
        // run prints as one line.
        fun text(key: String) = ToolArgs.readStringArg(input, key) ?: throw ToolError("No `$key` given.", "pass `$key` in the JSON.")
        // Optional arguments fall back: limit to 10, topic to an empty string, and id stays null
        // when it is not given.
        return when (name) {
            "map_overview" -> tools.overview()
            "file_detail" -> tools.fileDetail(text("file")) ?: throw ToolError("${text("file")} is not on the map.", "give a file path of the map.")
            "search_summaries" -> tools.searchSummaries(text("query"), input.get("limit")?.asInt() ?: 10)
            "file_summary" -> tools.fileSummary(text("file")) ?: throw ToolError("${text("file")} has no summary.", "run explain first.")
            "start_here" -> tools.startHere(ToolArgs.readStringArg(input, "topic").orEmpty())
            "change_impact" -> tools.changeImpact(ToolArgs.readStringArg(input, "id"))
            "domains" -> tools.domains()
            "call_path" -> tools.callPath(text("from"), text("to"))
            else -> throw ApiException(400, "No tool $name")
        }
    }

    /** The picture that fits the file, by the code's own file-kind checks. */
    private suspend fun picture(run: Invocation, path: String): Any {
        // The whole file is read before its kind is chosen, so an unreadable file fails even when
        // no picture would fit it.
        val file = FileText(path, run.text(path))
        val name = path.substringAfterLast('/')
        // The first matching check wins, so a Dockerfile or compose file is caught before the name
        // checks below. Example: conf/nginx/site.conf ends in .conf and has nginx in its path, so
        // it gets the nginx picture.
        return when {
            FileClassifier.isDockerfile(path) -> run.pictures.dockerfilePicture(file)
            FileClassifier.isComposeFile(path) -> run.pictures.composePicture(file)
            // The nginx test looks at the whole path, so any .conf file under a path containing
            // nginx counts.
            name.endsWith(".conf") && "nginx" in path -> run.pictures.nginxPicture(file)
            name == "package.json" || BuildFileReader.isBuildFile(path) -> run.pictures.dependencyPicture(file)
            DotEnvFormat.isConfigFile(path) || ApplicationConfigSource.isConfigFile(path) -> run.pictures.configPicture(file)
            // Makefiles are matched by one of three exact names or by the .mk suffix.
            name in setOf("Makefile", "makefile", "GNUmakefile") || name.endsWith(".mk") -> run.pictures.makefilePicture(file)
            name == ".gitignore" -> run.pictures.gitignorePicture(file)
            name.endsWith(".plist") || name.endsWith(".entitlements") -> run.pictures.plistPicture(file)
            else -> throw ApiException(400, "No picture shows $path")
        }
    }

    fun run(args: List<String>): Int {
        // A null parse means the arguments were not enough: with none at all, usage goes to out
        // with code 0; otherwise it goes to err with code 2.
        val invocation = parse(args) ?: return usage(if (args.isEmpty()) 0 else 2)
        val command = commands[invocation.command]
        if (command == null) {
            err.println("Unknown command '${invocation.command}'.")
            return usage(2)
        }
        return try {
            // The inner finally closes the invocation whether the command returned or threw,
            // before anything is printed or caught. A String result is printed raw, and anything
            // else, null included, is printed as pretty JSON.
            when (val result = try { command(invocation) } finally { invocation.close() }) {
                is String -> out.println(result)
                else -> out.println(Json.mapper.writerWithDefaultPrettyPrinter().writeValueAsString(result))
            }
            // Success returns 0; the three error kinds below each print one line to err and return
            // 1, while any other exception leaves run by throwing.
            0
        } catch (e: ApiException) {
            err.println("${e.status}: ${e.message}")
            1
        } catch (e: AiException) {
            err.println("${e.code}: ${e.message}")
            1
        } catch (e: ToolError) {
            // The message and hint are joined by " Hint: ", and a null hint is simply left out.
            err.println(listOfNotNull(e.message, e.hint).joinToString(" Hint: "))
            1
        }
    }

    /**
     * Example: [--data, /tmp/d, ., map] gives the working directory, made absolute, as the folder,
     * /tmp/d as data, map as the command and no arguments. Without --data, the data goes to
     * FOLDER/.codemap.
     */
    private fun parse(args: List<String>): Invocation? {
        var rest = args
        var data: Path? = null
        if (rest.firstOrNull() == "--data") {
            // --data given with no value makes the whole parse fail.
            data = Path.of(rest.getOrNull(1) ?: return null)
            rest = rest.drop(2)
        }
        // At least FOLDER and COMMAND must remain after --data is taken off.
        if (rest.size < 2) return null
        val folder = Path.of(rest[0]).toAbsolutePath().normalize()
        // The data folder is made absolute against the working directory, so a relative --data is
        // not resolved inside FOLDER.
        return Invocation(folder, (data ?: folder.resolve(".codemap")).toAbsolutePath(), rest[1], rest.drop(2), env, err)
    }

    private fun usage(code: Int): Int {
        // Usage shown for a bare call is normal output; usage shown after an error goes to err.
        val stream = if (code == 0) out else err
        stream.println("usage: java -jar codemap.jar [--data DIR] FOLDER COMMAND [ARGS...]")
        stream.println("commands:")
        USAGE.forEach { stream.println("  $it") }
        return code
    }

    companion object {
        /** The most files `map` shows of one module or folder. */
        const val MAP_LIMIT = 100

        /**
         * Only the help text: dispatch goes through the commands map, so a new command needs an
         * entry in both.
         */
        val USAGE = listOf(
            "map [CLUSTER] [--all]",
            "file PATH", "path FROM TO", "tour", "search QUERY [LIMIT]", "insight PATH",
            "impact [BASE [HEAD]]", "node-impact NODE",
            "explain", "explain-stop", "explain-status",
            "inspect PATH [SECTION]", "summarize PATH", "focus PATH TEXT",
            "domains", "map-domains",
            "start-here", "knowledge", "hide ID",
            "overview [PART]", "ai-guide PATH", "patterns", "people",
            "health", "rescan", "rule CARD VERDICT [NOTE [FILE [LINE]]]", "verdicts FILE.json", "input TEXT", "drop-input ID",
            "caches [clear]",
            "picture FILE", "editorconfig FILE SAMPLE_PATH [EXAMPLE_PATH...]",
            "workflow FILE", "tree FILE", "readme CLAIMS.json", "fix-diagram FIX.json",
            "tool NAME [JSON]",
        )
    }
}

/** The client when none is configured: its settings say AI is off, so the code's own AI_OFF answers apply. */
private object ModelOff : LlmClient {
    /**
     * Reports AI as unavailable with no model, so code that reads the settings can take its AI-off
     * path before calling complete.
     */
    override fun settings() = AiSettings(available = false, provider = "none", model = "", lightModel = null, readsFolder = false)

    /**
     * Any completion throws an AiException with AI_OFF, which run prints as one error line and
     * turns into exit code 1.
     */
    override suspend fun complete(name: String, request: ChatRequest, cancelled: () -> Boolean, onChunk: (String) -> Unit): ChatResponse =
        throw AiException("AI_OFF", "AI is off.")
}

/** Tells about background work on the console: each step and how it ended, one line each. */
private class ConsoleNotifier(private val err: PrintStream) : Notifier {
    /**
     * Every line goes to the error stream, leaving out for the command's result alone.
     */
    override fun begin(work: Work): NotificationHandle {
        err.println("${work.title}…")
        return object : NotificationHandle {
            override fun report(message: String) = err.println("${work.title}: $message")
            // An empty finish message prints just "done"; otherwise the message follows after a
            // comma.
            override fun finish(message: String) = err.println("${work.title}: done${if (message.isEmpty()) "" else ", $message"}")
            override fun cancel() = err.println("${work.title}: stopped")
            override fun fail(message: String) = err.println("${work.title}: failed, $message")
        }
    }
}

/** The caches the start keeps: each one's report, and a way to clear them all. */
class ListedCaches : CacheRegistry {
    /**
     * Kept in registration order, each entry holding the label, the report function and the clear
     * function.
     */
    private val caches = mutableListOf<Triple<String, () -> CacheReport, () -> Unit>>()

    /**
     * Registering the same label twice keeps both entries, since nothing checks for duplicates.
     */
    override fun register(label: String, report: () -> CacheReport, clear: () -> Unit) {
        caches += Triple(label, report, clear)
    }

    /**
     * Each report is taken fresh every time reports is called.
     */
    fun reports(): List<CacheReport> = caches.map { it.second() }

    fun clearAll(): String {
        caches.forEach { it.third() }
        // Example: two caches labelled a and b give "Cleared 2 caches: a, b".
        return "Cleared ${caches.size} caches: ${caches.joinToString { it.first }}"
    }
}
