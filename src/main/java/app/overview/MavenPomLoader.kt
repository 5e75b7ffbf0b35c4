/*
 * Streams the pom's XML with StAX, keeping a stack of open element names so each value is judged
 * by where it sits: top-level sections, the project's packaging, artifactIds under dependency or
 * plugin, and the parent's relativePath. After the pass it loads the parent pom the same way and
 * appends the parent's mentions. Packaging, main-class line and sections stay the child's own.
 */
package app.overview

import java.io.StringReader
import javax.xml.stream.XMLInputFactory
import javax.xml.stream.XMLStreamConstants

/**
 * Reads a Maven pom through [resolve] (a path to its text, or null), following its parent by
 * `relativePath`: the plugins and dependencies it mentions, its packaging, the line of its
 * `mainClass` and its top-level sections.
 */
class MavenPomLoader(private val resolve: (String) -> String?) {
    /** A dependency or plugin the pom (or a parent) names, with its line in the pom that names it. */
    data class Mention(val artifactId: String, val line: Int?)

    class Pom(val mentioned: List<Mention>, val packaging: String?, val mainClassLine: Int?, val sections: Collection<String>)

    /**
     * One seen set is shared along the parent chain, so a chain that loops back ends with a null
     * parent.
     */
    fun load(path: String): Pom? = load(path, HashSet())

    private fun load(path: String, seen: MutableSet<String>): Pom? {
        if (!seen.add(path)) return null
        val text = resolve(path) ?: return null
        val reader = runCatching {
            // DTD support is switched off, so doctype declarations are not processed.
            XMLInputFactory.newFactory().apply { setProperty(XMLInputFactory.SUPPORT_DTD, false) }.createXMLStreamReader(StringReader(text))
        }.getOrNull() ?: return null
        val mentioned = ArrayList<Mention>()
        val sections = LinkedHashSet<String>()
        val stack = ArrayDeque<String>()
        var packaging: String? = null
        var mainClassLine: Int? = null
        var parentPath: String? = null
        var hasParent = false
        var chars = StringBuilder()
        var elementLine = 0
        /**
         * An XML error partway through ends the pass but keeps all that was gathered so far.
         */
        runCatching {
            while (reader.hasNext()) {
                when (reader.next()) {
                    XMLStreamConstants.START_ELEMENT -> {
                        stack.addLast(reader.localName)
                        chars = StringBuilder()
                        // Size 2 means a direct child of the root project element.
                        if (stack.size == 2) sections += reader.localName
                        if (stack.size == 2 && reader.localName == "parent") hasParent = true
                        if (reader.localName == "mainClass" && mainClassLine == null) mainClassLine = reader.location.lineNumber
                        // Each start element records its line. When an artifactId closes,
                        // elementLine therefore holds where that artifactId began, since it has no
                        // child elements.
                        elementLine = reader.location.lineNumber
                    }
                    XMLStreamConstants.CHARACTERS -> chars.append(reader.text)
                    XMLStreamConstants.END_ELEMENT -> {
                        val value = chars.toString().trim()
                        // The element enclosing the one now closing, read before it is popped.
                        val parent = stack.getOrNull(stack.size - 2)
                        when {
                            stack.size == 2 && reader.localName == "packaging" -> packaging = value
                            reader.localName == "artifactId" && (parent == "dependency" || parent == "plugin") ->
                                mentioned += Mention(value, elementLine)
                            reader.localName == "relativePath" && parent == "parent" && stack.size == 3 -> parentPath = value
                        }
                        stack.removeLast()
                        chars = StringBuilder()
                    }
                }
            }
        }
        // A parent pom lies at ../pom.xml unless relativePath says otherwise; an empty relativePath
        // means the parent comes from a repository.
        val parent = if (!hasParent || parentPath == "") null else {
            val dir = path.substringBeforeLast('/', "")
            // Example: for app/pom.xml with no relativePath, app/../pom.xml normalizes to pom.xml.
            // A relativePath naming a folder, such as ../base, gets /pom.xml appended.
            val relative = (parentPath ?: "../pom.xml").let { if (it.endsWith(".xml")) it else "$it/pom.xml" }
            normalize(if (dir.isEmpty()) relative else "$dir/$relative")?.let { load(it, seen) }
        }
        return Pom(mentioned + parent?.mentioned.orEmpty(), packaging, mainClassLine, sections)
    }

    /**
     * Resolves `.` and `..` segments. Climbing above the start, as ../pom.xml from the root does,
     * gives null, and then no parent is loaded.
     */
    private fun normalize(path: String): String? {
        val parts = ArrayDeque<String>()
        for (part in path.split('/')) when (part) {
            "", "." -> {}
            ".." -> parts.removeLastOrNull() ?: return null
            else -> parts.addLast(part)
        }
        return parts.joinToString("/")
    }
}
