/*
 * Resolves a language id to a tree-sitter grammar and caches the result, a miss included. A
 * bundled constructor is tried first. Then, for the ids in built only, a native library is copied
 * out of the jar resources to a temp file and loaded. unavailable and register rest on grammar,
 * but also accept ids that StandInGrammars lists, which is what CommandFactory.parse falls back
 * on.
 */
package app.overview

import app.overview.grammars.StandInGrammars
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.Optional
import java.util.concurrent.ConcurrentHashMap
import org.treesitter.TSLanguage
import org.treesitter.TreeSitterBash
import org.treesitter.TreeSitterC
import org.treesitter.TreeSitterCSharp
import org.treesitter.TreeSitterCmake
import org.treesitter.TreeSitterCpp
import org.treesitter.TreeSitterDart
import org.treesitter.TreeSitterDockerfile
import org.treesitter.TreeSitterGo
import org.treesitter.TreeSitterGraphql
import org.treesitter.TreeSitterHtml
import org.treesitter.TreeSitterJava
import org.treesitter.TreeSitterJavascript
import org.treesitter.TreeSitterJson
import org.treesitter.TreeSitterKotlin
import org.treesitter.TreeSitterLua
import org.treesitter.TreeSitterPhp
import org.treesitter.TreeSitterPython
import org.treesitter.TreeSitterRuby
import org.treesitter.TreeSitterRust
import org.treesitter.TreeSitterScala
import org.treesitter.TreeSitterSvelte
import org.treesitter.TreeSitterSwift
import org.treesitter.TreeSitterTsx
import org.treesitter.TreeSitterTypescript

/**
 * The tree-sitter grammars this build holds, by language id. groovy, dotenv, editorconfig and
 * proto are named by the code but served by no registry in the form it reads, so their stand-ins
 * in `stubs/grammars` parse them instead.
 */
object ExtensionFilter {
    private val bundled: Map<String, () -> TSLanguage> = mapOf(
        "bash" to ::TreeSitterBash, "c" to ::TreeSitterC, "csharp" to ::TreeSitterCSharp,
        "cmake" to ::TreeSitterCmake, "cpp" to ::TreeSitterCpp, "dart" to ::TreeSitterDart,
        "dockerfile" to ::TreeSitterDockerfile, "go" to ::TreeSitterGo, "graphql" to ::TreeSitterGraphql,
        "html" to ::TreeSitterHtml, "java" to ::TreeSitterJava, "javascript" to ::TreeSitterJavascript,
        "json" to ::TreeSitterJson, "kotlin" to ::TreeSitterKotlin, "lua" to ::TreeSitterLua,
        "php" to ::TreeSitterPhp, "python" to ::TreeSitterPython, "ruby" to ::TreeSitterRuby,
        "rust" to ::TreeSitterRust, "scala" to ::TreeSitterScala, "svelte" to ::TreeSitterSvelte,
        "swift" to ::TreeSitterSwift, "tsx" to ::TreeSitterTsx, "typescript" to ::TreeSitterTypescript,
    )

    /** Grammars built from their npm C sources by `grammars/build.sh` into the jar. */
    private val built = setOf("make", "vue")

    /**
     * Optional is stored because ConcurrentHashMap holds no null values, so a missing grammar is
     * cached as empty and not looked up again.
     */
    private val loaded = ConcurrentHashMap<String, Optional<TSLanguage>>()

    /** The ids among [languages] that have no grammar here, neither tree-sitter's nor a stand-in. */
    fun unavailable(languages: List<String>): List<String> = languages.filter { grammar(it) == null && it !in StandInGrammars.languages }

    /** Loads the grammars of [languages]; throws [IllegalStateException] naming any that is missing. */
    fun register(languages: List<String>) {
        // Its only effect beyond warming the cache is the check. For ["kotlin", "x"], where x has
        // no grammar of either kind, it throws with "No grammar for x".
        val missing = unavailable(languages)
        check(missing.isEmpty()) { "No grammar for ${missing.joinToString()}" }
    }

    /**
     * computeIfAbsent runs the loader at most once per id. Any exception from load, such as a
     * failed native load, is caught and cached as no grammar.
     */
    fun grammar(language: String): TSLanguage? =
        loaded.computeIfAbsent(language) { id -> Optional.ofNullable(runCatching { load(id) }.getOrNull()) }.orElse(null)

    private fun load(id: String): TSLanguage? {
        bundled[id]?.let { return it() }
        if (id !in built) return null
        // The JVM names 64-bit x86 "amd64", which becomes "x86_64" to match the resource folder.
        // Other names pass unchanged, e.g. aarch64 gives
        // /grammars/linux-aarch64/libtree-sitter-make.so.
        val arch = System.getProperty("os.arch").let { if (it == "amd64") "x86_64" else it }
        val resource = ExtensionFilter::class.java.getResourceAsStream("/grammars/linux-$arch/libtree-sitter-$id.so") ?: return null
        // The native loader takes a file path, so the resource is copied to a temp file that is
        // deleted when the JVM exits.
        val file = Files.createTempFile("tree-sitter-$id", ".so")
        file.toFile().deleteOnExit()
        resource.use { Files.copy(it, file, StandardCopyOption.REPLACE_EXISTING) }
        // Loads the library's exported entry function named tree_sitter_ plus the id, e.g.
        // tree_sitter_vue.
        return TSLanguage.load(file.toString(), "tree_sitter_$id")
    }
}
