/*
 * Runs the ast-grep command-line program over one file's text and turns its JSON output into
 * matches with 1-based line ranges. PatternCompiler checks a pattern and tags it with the ast-grep
 * language name. AstGrepEngine.findAll accepts only a pattern whose language name equals the
 * engine's own, so a pattern must be compiled with the same language id the engine was built with.
 * The program path is found once per process and shared by every engine. The companion's run,
 * parseMatches and rangeOf then start the process, read its JSON and convert the lines, in that
 * order.
 */
package app.overview

import com.altatix.client.Json
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.TimeUnit
import tools.jackson.databind.JsonNode

/** An ast-grep pattern ready to run: the pattern text and the ast-grep name of its language. */
data class CompiledPattern(val language: String, val pattern: String)

/** Where one match starts and ends, lines 1-based. */
class MatchRange(private val start: Int, private val end: Int) {
    fun startLine(): Int = start
    fun endLine(): Int = end
}

/** One match of a pattern: the matched text and its range. */
class AstGrepMatch(val text: String, private val range: MatchRange) {
    fun range(): MatchRange = range
}

/** Turns a catalog pattern into one ast-grep runs for a language id (`kotlin`, `tsx`, ...). */
object PatternCompiler {
    /**
     * Blank text is refused before the language lookup, so an empty pattern fails even for a known
     * language; an unknown language then fails in languageName with the same
     * IllegalArgumentException type.
     */
    fun compile(language: String, pattern: String): CompiledPattern {
        require(pattern.isNotBlank()) { "an empty pattern" }
        return CompiledPattern(AstGrepEngine.languageName(language), pattern)
    }
}

/**
 * ast-grep over one file's content, through the `ast-grep` program of the `@ast-grep/cli` npm
 * package the build installs (see [binary]). Constructing it fails when the language has no
 * ast-grep grammar or the program is not there.
 */
class AstGrepEngine(language: String, private val content: String) {
    /**
     * Both values are settled at construction: an unknown language throws IllegalArgumentException
     * and a missing program throws IllegalStateException, so a built engine always has a program
     * to start.
     */
    private val lang = languageName(language)
    private val program = binary() ?: error("ast-grep is not installed")

    /** Every match of [pattern] in the content, in order. */
    fun findAll(pattern: CompiledPattern): List<AstGrepMatch> {
        require(pattern.language == lang) { "a ${pattern.language} pattern on $lang code" }
        // The file text goes in on standard input with the language named by --lang;
        // --json=compact makes the output one JSON array of matches.
        val out = run(listOf(program, "run", "--pattern", pattern.pattern, "--lang", lang, "--json=compact", "--stdin"), content)
        return parseMatches(out).map { AstGrepMatch(it.get("text")?.asString().orEmpty(), rangeOf(it)) }
    }

    companion object {
        private val languages = mapOf(
            "kotlin" to "kotlin", "java" to "java", "scala" to "scala", "python" to "python",
            "typescript" to "typescript", "tsx" to "tsx", "javascript" to "javascript", "go" to "go",
            "rust" to "rust", "swift" to "swift", "ruby" to "ruby", "php" to "php", "csharp" to "csharp",
            "c" to "c", "cpp" to "cpp", "lua" to "lua", "bash" to "bash",
        )

        /** The ast-grep name of a language id; throws for a language ast-grep has no grammar for. */
        fun languageName(language: String): String =
            languages[language] ?: throw IllegalArgumentException("ast-grep has no $language grammar")

        /**
         * The ast-grep program: the `codemap.ast-grep` property or `CODEMAP_AST_GREP` variable when
         * set, else the one the build installs beside the classes or the jar
         * (`target/ast-grep/node_modules/.bin/ast-grep`), else `ast-grep` or `sg` on the PATH.
         */
        fun binary(): String? = resolved

        /**
         * Worked out on first use and then kept for the life of the process, so a property or
         * variable set after that has no effect; a configured value is returned as given, without
         * checking that it exists.
         */
        private val resolved: String? by lazy {
            val configured = System.getProperty("codemap.ast-grep") ?: System.getenv("CODEMAP_AST_GREP")
            if (configured != null) return@lazy configured
            // The code source is the classes folder or the jar, and its parent is where the
            // installed program is looked for: target/classes gives
            // target/ast-grep/node_modules/.bin/ast-grep. A failure to get that location only
            // skips this step.
            val code = runCatching { Path.of(AstGrepEngine::class.java.protectionDomain.codeSource.location.toURI()) }.getOrNull()
            val installed = code?.parent?.resolve("ast-grep/node_modules/.bin/ast-grep")
            if (installed != null && Files.isExecutable(installed)) return@lazy installed.toString()
            val path = System.getenv("PATH").orEmpty().split(File.pathSeparator)
            listOf("ast-grep", "sg").firstNotNullOfOrNull { name ->
                path.map { Path.of(it, name) }.firstOrNull { Files.isExecutable(it) }?.toString()
            }
        }

        /** Runs ast-grep with [input] on its standard input; its output, or an error when it fails (1 is "no match"). */
        internal fun run(command: List<String>, input: String?, folder: Path? = null): String {
            val process = ProcessBuilder(command).apply { folder?.let { directory(it.toFile()) } }
                .redirectError(ProcessBuilder.Redirect.DISCARD).start()
            process.outputStream.use { out -> input?.let { out.write(it.toByteArray()) } }
            // Output is read to its end before waiting, so a large result cannot fill the pipe and
            // stall the process; the two-minute limit therefore starts only after standard output
            // has closed.
            val output = process.inputStream.bufferedReader().readText()
            if (!process.waitFor(2, TimeUnit.MINUTES)) {
                process.destroyForcibly()
                error("ast-grep took over 2 minutes")
            }
            // Exit 1 is accepted because it means nothing matched; any other nonzero code throws
            // IllegalStateException naming the code.
            if (process.exitValue() !in setOf(0, 1)) error("ast-grep failed (exit ${process.exitValue()})")
            return output
        }

        internal fun parseMatches(output: String): List<JsonNode> =
            if (output.isBlank()) emptyList() else Json.mapper.readTree(output).values().toList()

        internal fun rangeOf(match: JsonNode): MatchRange {
            val range = match.get("range")
            return MatchRange(range.get("start").get("line").asInt() + 1, range.get("end").get("line").asInt() + 1)
        }
    }
}
