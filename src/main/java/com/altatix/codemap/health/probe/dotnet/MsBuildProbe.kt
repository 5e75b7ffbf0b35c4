/*
 * Looks through MSBuild project and props files for a package reference or a property setting and
 * reports the first hit. files gathers .csproj and .fsproj files plus the two shared props files,
 * and find streams each one through read in that order. looked falls back to the default list when
 * no such file exists. Files that fail to load or parse are skipped rather than ending the search.
 */
package com.altatix.codemap.health.probe.dotnet

import com.altatix.client.response.HealthEvidence
import app.overview.HealthFinder
import app.overview.HealthProbe
import app.overview.JsonFields
import app.overview.ProjectScope
import java.io.StringReader
import javax.xml.stream.XMLInputFactory
import javax.xml.stream.XMLStreamConstants

/**
 * Finds a `.csproj`, `.fsproj`, `Directory.Build.props` or `Directory.Packages.props` file that references a package
 * whose id starts with one of [packages] (case-insensitive), or that sets `<property>` to [value] (case-insensitive),
 * or sets it at all when [value] is `null`.
 */
data class MsBuildProbe(
    val packages: Set<String> = emptySet(),
    val property: String? = null,
    val value: String? = null,
    override val looksFor: String,
) : HealthFinder {

    override fun find(at: ProjectScope): HealthEvidence? =
        files(at).firstNotNullOfOrNull { file ->
            val (node, line) = runCatching { read(at.files.readFile(file)) }.getOrNull() ?: return@firstNotNullOfOrNull null
            HealthEvidence(file = file, line = line, text = node)
        }

    override fun looked(at: ProjectScope): List<String> = files(at).ifEmpty { super.looked(at) }

    private fun files(at: ProjectScope): List<String> =
        (at.scopedFiles.filter { it.endsWith(".csproj") || it.endsWith(".fsproj") } +
            at.findFilesWhere { it in PROPS })
            .distinct()
            .filterNot { it.contains("/bin/") || it.contains("/obj/") }

    /** Returns the matched snippet for display and the line it is on, or `null` if nothing matches. */
    private fun read(xml: String): Pair<String, Int>? {
        // Parsing is a single forward pass, so whichever match comes first in the document,
        // package or property, is the one returned.
        val reader = FACTORY.createXMLStreamReader(StringReader(xml))
        val text = StringBuilder()

        // reading is true between the start and end of a property element; text collects its
        // character data and line keeps the line where the element started.
        var reading = false
        var line = 0
        while (reader.hasNext()) {
            when (reader.next()) {
                XMLStreamConstants.START_ELEMENT -> {
                    val name = reader.localName
                    if (name == "PackageReference" || name == "PackageVersion") {
                        val id = reader.getAttributeValue(null, "Include")
                            ?: reader.getAttributeValue(null, "Update")
                        // Matching is by prefix and ignores case: with packages {"xunit"},
                        // Include="xunit.runner.visualstudio" returns "references
                        // `xunit.runner.visualstudio`". An empty packages set never matches here.
                        if (id != null && packages.any { id.startsWith(it, ignoreCase = true) }) {
                            return "references `$id`" to reader.location.lineNumber
                        }
                    }
                    if (name == property) {
                        reading = true
                        line = reader.location.lineNumber
                        text.clear()
                    }
                }
                XMLStreamConstants.CHARACTERS -> if (reading) text.append(reader.text)
                XMLStreamConstants.END_ELEMENT -> if (reading && reader.localName == property) {
                    reading = false
                    // With value null, any occurrence of the property matches, even an empty one;
                    // otherwise, with property Nullable and value "enable", <Nullable> Enable
                    // </Nullable> trims to "Enable" and matches.
                    if (value == null || text.toString().trim().equals(value, ignoreCase = true)) {
                        return "`<$property>${text.toString().trim()}</$property>`" to line
                    }
                }
            }
        }
        return null
    }

    object Factory : HealthProbe {
        override val id = "msbuild"
        override fun probe(json: JsonFields): HealthFinder = MsBuildProbe(
            packages = json.stringList("packages").toSet(),
            property = json.optionalString("property"),
            value = json.optionalString("value"),
            looksFor = json.requiredString("looksFor"),
        )
    }

    private companion object {
        val PROPS = setOf("Directory.Build.props", "Directory.Packages.props")

        /**
         * The shared factory is set up without DTD support or external entity resolution before
         * any reader is created from it.
         */
        val FACTORY: XMLInputFactory = XMLInputFactory.newFactory().apply {
            setProperty(XMLInputFactory.SUPPORT_DTD, false)
            setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false)
        }
    }
}
