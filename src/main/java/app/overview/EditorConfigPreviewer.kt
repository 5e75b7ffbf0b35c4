/*
 * Builds an EditorConfig preview for one sample path. It checks the path, parses the text with the
 * "editorconfig" grammar and records any root pair before the first section. It then walks each
 * section glob: sections matching the sample add their pairs, and later matches overwrite earlier
 * keys. An unmatched section gets a sample taken from the request's examples or, only if needed,
 * from candidate paths relative to the .editorconfig directory. Any failure returns a preview that
 * carries only a message.
 */
package app.overview

import com.altatix.client.fileview.EditorConfigPreview
import com.altatix.client.fileview.EditorConfigPreviewRequest
import com.altatix.client.fileview.EditorConfigSection
import com.altatix.client.fileview.EditorConfigSetting
import org.ec4j.core.model.Ec4jPath
import org.ec4j.core.model.Glob

object EditorConfigPreviewer {
    fun preview(
        request: EditorConfigPreviewRequest,
        candidatePaths: () -> List<String>
    ): EditorConfigPreview {
        val targetPath = parsePath(request.samplePath) ?: return EditorConfigPreview(
            message = "Enter a file path relative to this .editorconfig, such as src/Cart.kt."
        )
        val syntaxTree = runCatching {
            // A leading byte order mark is stripped before parsing, and a thrown parse and a null
            // tree both give the unavailable message.
            CommandFactory.parse("editorconfig", request.text.removePrefix("\uFEFF"))
        }.getOrNull() ?: return EditorConfigPreview(message = "The EditorConfig grammar is unavailable.")
        if (syntaxTree.hasErrors()) {
            // The reported line comes from the first ERROR or missing node in descendant order, or
            // is 1 when neither is found.
            val errorNode = syntaxTree.root.descendants().firstOrNull { it.type == "ERROR" || it.isMissing }

            return EditorConfigPreview(
                message = "Check the EditorConfig syntax on line ${errorNode?.startLine ?: 1}."
            )
        }
        val examples = request.examples.mapNotNull(::parsePath)
        // Wrapped in lazy so candidatePaths runs at most once, and only after a section has
        // matched neither the target nor any example.
        val candidates = lazy { listCandidates(request, candidatePaths) }
        var rootSetting: EditorConfigSetting? = null
        // Only pairs before the first section can declare root; the last one wins.
        for (node in syntaxTree.root.children) {
            if (node.type == "section") break
            for (pair in node.descendants().filter(::isPairNode)) {
                pair.child("key")?.let { keyNode ->
                    val key = syntaxTree.textOf(keyNode).trim().toString().lowercase()
                    if (key == "root") {
                        rootSetting = EditorConfigSetting(
                            key = "root",
                            value = pair.child("value")?.let { syntaxTree.textOf(it).trim().toString() }.orEmpty(),
                            line = pair.startLine
                        )
                    }
                }
            }
        }
        // Keyed by lowercased name, so a later matching section replaces an earlier entry:
        // indent_size 2 under [*] then 4 under [*.kt] leaves 4 for src/Cart.kt, with the second
        // pair's line.
        val values = linkedMapOf<String, EditorConfigSetting>()
        val sections = syntaxTree.root.children
            .filter { it.type == "section" }
            .mapNotNull { section ->
                val headerNode = section.child("header") ?: return@mapNotNull null
                val globNode = headerNode.child("glob") ?: return@mapNotNull null
                val globText = syntaxTree.textOf(globNode)
                try {
                    val glob = Glob(globText)
                    // This return leaves preview itself, not only the mapNotNull lambda, so one
                    // invalid glob discards every section.
                    if (!glob.isValid) return EditorConfigPreview(
                        message = "Check the glob on line ${globNode.startLine}."
                    )
                    val locallyMatched = glob.match(targetPath)
                    val sample = if (locallyMatched) {
                        targetPath
                    } else {
                        // Examples are tried before candidates, and the first match in list order
                        // becomes the sample.
                        examples.firstOrNull(glob::match) ?: resolveLazy(candidates).firstOrNull(glob::match)
                    }
                    EditorConfigSection(globText, globNode.startLine, locallyMatched, sample?.toString()).also {
                        if (locallyMatched) {
                            // Only direct children of the section are read here, while the root
                            // scan above searches all descendants of each top-level node.
                            section.children.filter(::isPairNode).forEach { pair ->
                                pair.child("key")?.let { keyNode ->
                                    val key = syntaxTree.textOf(keyNode).trim().toString().lowercase()
                                    if (key != "root") {
                                        values[key] = EditorConfigSetting(
                                            key = key,
                                            value = pair.child("value")?.let { code ->
                                                syntaxTree.textOf(code).trim().toString()
                                            }.orEmpty(),
                                            line = pair.startLine
                                        )
                                    }
                                }
                            }
                        }
                    }
                } catch (e: NumberFormatException) {
                    return EditorConfigPreview(
                        message = "A numeric range on line ${globNode.startLine} or in the sample path is out of range."
                    )
                }
            }
        // Settings are ordered by the line of the pair that won, not by when the key first
        // appeared.
        return EditorConfigPreview(sections, values.values.sortedBy { it.line }, root = rootSetting)
    }

    // Rejects backslashes and empty, "." or ".." segments.
    private fun parsePath(value: String): Ec4jPath? {
        if ("\\" in value) return null
        val parts = value.split("/")
        if (parts.any { it.isEmpty() || it == "." || it == ".." }) return null
        return Ec4jPath.Ec4jPaths.of(value)
    }

    private fun resolveLazy(value: Lazy<List<Ec4jPath>>): List<Ec4jPath> = value.value

    private fun isNestedMatch(
        prefix: String,
        request: EditorConfigPreviewRequest,
        value: String
    ): Boolean = value.startsWith(prefix) && value != request.path

    private fun toRelativePath(prefix: String, value: String): Ec4jPath? {
        return parsePath(value.removePrefix(prefix))
    }

    private fun listCandidates(
        request: EditorConfigPreviewRequest,
        candidatePaths: () -> List<String>
    ): List<Ec4jPath> {
        // For request.path "app/.editorconfig" the prefix is "app/", so "app/src/Cart.kt" becomes
        // "src/Cart.kt". A top-level file gives an empty prefix that keeps every other path, and
        // paths rejected by parsePath are dropped.
        val directory = request.path.substringBeforeLast('/', "")
        val prefix = if (directory.isEmpty()) directory else "$directory/"
        return candidatePaths()
            .asSequence()
            .filter { value -> isNestedMatch(prefix, request, value) }
            .mapNotNull { value -> toRelativePath(prefix, value) }
            .toList()
    }

    private fun isPairNode(node: SyntaxNode): Boolean = node.type == "pair"
}
