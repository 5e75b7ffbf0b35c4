package com.altatix.codemap

import app.overview.AiException
import app.overview.ApiException
import app.overview.ApplicationConfigSource
import app.overview.BuildFileReader
import app.overview.CodeUseFinder
import app.overview.DataTreeParser
import app.overview.DiagramFixer
import app.overview.DotEnvFormat
import app.overview.FileClassifier
import app.overview.FilePictureFactory
import app.overview.FolderWorkspace
import app.overview.LlmClient
import app.overview.ReadmeChecker
import app.overview.WorkflowPictureLoader
import com.altatix.ai.AiSettings
import com.altatix.ai.OpenAiLlmClient
import com.altatix.client.Json
import com.altatix.client.datatree.DataText
import com.altatix.client.fileview.EditorConfigPreviewRequest
import com.altatix.client.fileview.FileText
import com.altatix.client.readme.DiagramFix
import com.altatix.client.readme.ReadmeClaims
import com.altatix.client.workflow.WorkflowText
import dev.langchain4j.model.chat.request.ChatRequest
import dev.langchain4j.model.chat.response.ChatResponse
import java.io.PrintStream
import java.nio.file.Files
import java.nio.file.Path
import kotlin.system.exitProcess
import kotlinx.coroutines.runBlocking

/**
 * The program's start: `java -jar codemap.jar [--data DIR] FOLDER COMMAND [ARGS...]`.
 *
 * It is the one place that wires the classes together for FOLDER, runs one command and prints its
 * result. A command whose classes are not in the build yet says so and exits non-zero.
 */
fun main(args: Array<String>) {
    exitProcess(Start(System.out, System.err).run(args.toList()))
}

/** What one run was asked: the folder, where its data goes, the command and its arguments. */
class Invocation(
    val folder: Path,
    val dataDir: Path,
    val command: String,
    val args: List<String>,
    private val env: Map<String, String>,
) {
    /** The folder's index; the data folder is left out of it. */
    val workspace by lazy { FolderWorkspace(folder, listOf(dataDir)) }

    /** The model client the environment configures; null when none is (AI is off). */
    val models: LlmClient? by lazy { OpenAiLlmClient.fromEnvironment(env) }

    /** A request object read from the JSON file named by argument [index]. */
    fun <T> request(index: Int, type: Class<T>): T = Json.mapper.readValue(Files.readString(Path.of(arg(index))), type)

    fun arg(index: Int): String = args.getOrNull(index) ?: throw ApiException(400, "'$command' needs more arguments")

    /** A file argument as a path in the folder; an absolute path must lie inside it. */
    fun file(index: Int): String {
        val path = Path.of(arg(index))
        val relative = if (path.isAbsolute) folder.relativize(path.normalize()) else path.normalize()
        if (relative.startsWith("..") || !Files.isRegularFile(folder.resolve(relative))) throw ApiException(404, "There is no file ${arg(index)} in $folder")
        return relative.toString().replace('\\', '/')
    }

    fun text(path: String): String = String(workspace.readBytes(path), Charsets.UTF_8)

    val pictures by lazy {
        FilePictureFactory({ workspace.tree().files }, ::text, CodeUseFinder { workspace }, { folder })
    }

    /** README claims are checked against the folder's files, and names against the symbols the index declares. */
    val readmeChecker by lazy {
        ReadmeChecker({ workspace.tree().files }, { runCatching { text(it) }.getOrNull() }) { names, _ ->
            val declared = workspace.graph().nodes.mapTo(HashSet()) { it.label }
            names.filterTo(HashSet()) { it in declared }
        }
    }
}

class Start(private val out: PrintStream, private val err: PrintStream, private val env: Map<String, String> = System.getenv()) {

    /** The commands that run, by name; each issue joins its own. */
    private val commands: Map<String, (Invocation) -> Any?> = mapOf(
        "picture" to { run -> runBlocking { picture(run, run.file(0)) } },
        "editorconfig" to { run ->
            val path = run.file(0)
            runBlocking { run.pictures.editorConfigPreview(EditorConfigPreviewRequest(path, run.text(path), run.arg(1), run.args.drop(2))) }
        },
        "workflow" to { run ->
            val path = run.file(0)
            val loader = WorkflowPictureLoader({ run.workspace.tree().files }, { runCatching { run.text(it) }.getOrNull() }, run.readmeChecker)
            runBlocking { loader.loadPicture(WorkflowText(path, run.text(path))) }
        },
        "tree" to { run -> runBlocking { DataTreeParser.loadTree(DataText(run.text(run.file(0)))) } },
        "readme" to { run -> runBlocking { run.readmeChecker.checkInBackground(run.request(0, ReadmeClaims::class.java)) } },
        "fix-diagram" to { run -> runBlocking { DiagramFixer(run.models ?: ModelOff).fixDiagram(run.request(0, DiagramFix::class.java)) } },
    )

    /** The picture that fits the file, by the code's own file-kind checks. */
    private suspend fun picture(run: Invocation, path: String): Any {
        val file = FileText(path, run.text(path))
        val name = path.substringAfterLast('/')
        return when {
            FileClassifier.isDockerfile(path) -> run.pictures.dockerfilePicture(file)
            FileClassifier.isComposeFile(path) -> run.pictures.composePicture(file)
            name.endsWith(".conf") && "nginx" in path -> run.pictures.nginxPicture(file)
            name == "package.json" || BuildFileReader.isBuildFile(path) -> run.pictures.dependencyPicture(file)
            DotEnvFormat.isConfigFile(path) || ApplicationConfigSource.isConfigFile(path) -> run.pictures.configPicture(file)
            name in setOf("Makefile", "makefile", "GNUmakefile") || name.endsWith(".mk") -> run.pictures.makefilePicture(file)
            name == ".gitignore" -> run.pictures.gitignorePicture(file)
            name.endsWith(".plist") || name.endsWith(".entitlements") -> run.pictures.plistPicture(file)
            else -> throw ApiException(400, "No picture shows $path")
        }
    }

    fun run(args: List<String>): Int {
        val invocation = parse(args) ?: return usage(if (args.isEmpty()) 0 else 2)
        val command = commands[invocation.command]
        if (command == null) {
            val known = USAGE.any { it.substringBefore(' ') == invocation.command }
            err.println(if (known) "'${invocation.command}' is not available in this build." else "Unknown command '${invocation.command}'.")
            return if (known) 3 else usage(2)
        }
        return try {
            when (val result = command(invocation)) {
                is String -> out.println(result)
                else -> out.println(Json.mapper.writerWithDefaultPrettyPrinter().writeValueAsString(result))
            }
            0
        } catch (e: ApiException) {
            err.println("${e.status}: ${e.message}")
            1
        } catch (e: AiException) {
            err.println("${e.code}: ${e.message}")
            1
        }
    }

    private fun parse(args: List<String>): Invocation? {
        var rest = args
        var data: Path? = null
        if (rest.firstOrNull() == "--data") {
            data = Path.of(rest.getOrNull(1) ?: return null)
            rest = rest.drop(2)
        }
        if (rest.size < 2) return null
        val folder = Path.of(rest[0]).toAbsolutePath().normalize()
        return Invocation(folder, (data ?: folder.resolve(".codemap")).toAbsolutePath(), rest[1], rest.drop(2), env)
    }

    private fun usage(code: Int): Int {
        val stream = if (code == 0) out else err
        stream.println("usage: java -jar codemap.jar [--data DIR] FOLDER COMMAND [ARGS...]")
        stream.println("commands:")
        USAGE.forEach { stream.println("  $it") }
        return code
    }

    companion object {
        val USAGE = listOf(
            "map [CLUSTER] [--all]",
            "file PATH", "path FROM TO", "tour", "search QUERY [LIMIT]", "insight PATH",
            "impact [BASE [HEAD]]", "node-impact NODE",
            "explain", "explain-stop", "explain-status",
            "inspect PATH [SECTION]", "summarize PATH", "focus PATH TEXT",
            "domains", "map-domains",
            "start-here", "knowledge", "hide ID",
            "overview [PART]", "ai-guide PATH", "patterns", "people",
            "health", "rescan", "rule CARD VERDICT [NOTE]", "verdicts FILE.json", "input TEXT", "drop-input ID",
            "caches [clear]",
            "picture FILE", "editorconfig FILE SAMPLE_PATH [EXAMPLE_PATH...]",
            "workflow FILE", "tree FILE", "readme CLAIMS.json", "fix-diagram FIX.json",
            "tool NAME [JSON]",
        )
    }
}

/** The client when none is configured: its settings say AI is off, so the code's own AI_OFF answers apply. */
private object ModelOff : LlmClient {
    override fun settings() = AiSettings(available = false, provider = "none", model = "", lightModel = null, readsFolder = false)

    override suspend fun complete(name: String, request: ChatRequest, cancelled: () -> Boolean, onChunk: (String) -> Unit): ChatResponse =
        throw AiException("AI_OFF", "AI is off.")
}
