package com.altatix.codemap.health.catalog

import app.overview.HealthCatalog
import app.overview.JsonFields
import app.overview.ProbeRegistry
import app.overview.RuleCatalog
import com.altatix.codemap.health.HealthLayerKind
import com.altatix.codemap.health.Stage
import tools.jackson.databind.JsonNode
import tools.jackson.dataformat.yaml.YAMLMapper

/**
 * Reads the health catalogue YAML files into guardrails and weeds.
 */
internal object CatalogFile {

    private val yamlMapper = YAMLMapper.builder().build()

    /** The ids of all analyzer rules. */
    private val ruleIdSet: Set<String> by lazy { RuleCatalog.allRules().map { it.id }.toSet() }

    /**
     * Reads a catalogue file from the classpath. A missing file gives an empty result.
     */
    fun readCatalog(healthCatalog: HealthCatalog): Read {
        // Class-loader resource names are relative to the classpath root, so the catalog path must
        // not start with '/'. A missing resource gives an empty result instead of failing.
        val text = CatalogFile::class.java.classLoader.getResource(healthCatalog.catalog)
            ?.readText()
            ?: return Read(emptyList(), emptyList())
        return parseCatalog(healthCatalog, text)
    }

    /**
     * Parses catalogue YAML text. Invalid YAML or a faulty entry throws [IllegalArgumentException].
     */
    fun parseCatalog(healthCatalog: HealthCatalog, text: String): Read {
        // Only the last path segment goes into messages, so "health/jvm.yaml" becomes "jvm.yaml".
        val name = healthCatalog.catalog.substringAfterLast('/')
        // Any parse failure is rethrown as IllegalArgumentException naming the file, keeping the
        // cause.
        val document = runCatching { yamlMapper.readTree(text) }.getOrElse {
            throw IllegalArgumentException("$name is not valid YAML: ${it.message}", it)
        }
        // An absent `guardrails` or `weeds` key gives an empty list, not an error.
        val guardrails = document?.get("guardrails")?.values().orEmpty()
            .map { guardrail -> guardrail.toGuardrail(healthCatalog, name) }
        val weeds = document?.get("weeds")?.values().orEmpty()
            .map { weed -> weed.toWeed(healthCatalog, name) }
        return Read(guardrails, weeds)
    }

    private fun JsonNode.toGuardrail(healthCatalog: HealthCatalog, catalogName: String): Guardrail {
        val id = text("id") ?: throw IllegalArgumentException("$catalogName: a guardrail has no `id`")
        // A guardrail must name a layer that exists.
        val where = "$catalogName · $id"
        // Errors carry the file and entry, for example "jvm.yaml · detekt: `title` is missing".
        fun required(field: String) = text(field)
            ?: throw IllegalArgumentException("$where: `$field` is missing")
        val layer = required("layer")
        val kind = HealthLayerKind.entries.firstOrNull { it.id == layer }
            ?: throw IllegalArgumentException("$where: no layer `$layer`")
        val configured = get("configured")?.values().orEmpty()
            .map { probeNode ->
                val probeKind = probeNode.text("kind")
                    ?: throw IllegalArgumentException("$where: a probe has no `kind`")
                // An unknown probe kind is a mistake in the entry.
                val probe = ProbeRegistry.probesById[probeKind]
                    ?: throw IllegalArgumentException("$where: no probe kind `$probeKind`")
                probe.probe(JsonFields(probeNode, where))
            }
        // Keys of `add` must be stage ids. Any other key fails the whole catalogue.
        val add = get("add")?.properties().orEmpty().associate { (stageName, command) ->
            val stage = Stage.entries.firstOrNull { it.id == stageName }
                ?: throw IllegalArgumentException("$where: no stage `$stageName` in `add`")
            stage to command.asString()
        }
        val applies = get("applies")
        // When omitted, `history` defaults to false and `effort` to 1.
        return Guardrail(
            id = id,
            ecosystem = healthCatalog.ecosystem,
            layer = kind,
            title = required("title"),
            prevents = required("prevents"),
            configured = configured,
            ci = get("ci")?.toCiMatch(),
            add = add,
            // `kinds` stays null unless it is written; the other lists default to empty.
            kinds = if (applies != null && applies.has("kinds")) applies.stringList("kinds").toSet() else null,
            stack = applies?.stringList("stack").orEmpty().toSet(),
            roles = applies?.stringList("roles").orEmpty().toSet(),
            history = applies?.get("history")?.asBoolean() ?: false,
            effort = get("effort")?.asInt() ?: 1,
        ).also {
            // An entry needs `configured` probes or a `ci` match.
            if (it.configured.isEmpty() && it.ci == null) {
                throw IllegalArgumentException("$where: it has neither `configured` nor `ci`")
            }
        }
    }

    /**
     * Reads a `ci:` clause, recursively. `or` holds nested clauses.
     */
    private fun JsonNode.toCiMatch(): CiMatch = CiMatch(
        programs = stringList("programs").toSet(),
        with = stringList("with").toSet(),
        tasks = stringList("tasks").toSet(),
        actions = stringList("actions").toSet(),
        or = get("or")?.values().orEmpty().map { it.toCiMatch() },
    )

    private fun JsonNode.toWeed(healthCatalog: HealthCatalog, catalogName: String): Weed {
        val id = text("id") ?: throw IllegalArgumentException("$catalogName: a weed has no `id`")
        val where = "$catalogName · $id"
        fun required(field: String) = text(field)
            ?: throw IllegalArgumentException("$where: `$field` is missing")
        val weed = Weed(
            id = id,
            ecosystem = healthCatalog.ecosystem,
            kind = required("kind"),
            title = required("title"),
            prevents = required("prevents"),
            languages = stringList("languages").toSet(),
            rules = stringList("rules"),
            patterns = stringList("patterns"),
            hints = stringList("hints"),
            add = required("add"),
        )
        // Every rule id must be one the analyzer knows.
        val unknown = weed.rules.filterNot { it in ruleIdSet }
        // All unknown ids are reported together, not only the first one.
        if (unknown.isNotEmpty()) {
            throw IllegalArgumentException("$where: no analyzer rule $unknown")
        }
        return weed
    }

    /**
     * A field counts as absent when it is missing, is an object or array, or holds only
     * whitespace, so a blank `id` or `title` is reported as missing.
     */
    private fun JsonNode.text(field: String): String? = get(field)?.takeIf { it.isValueNode }?.asString()?.takeIf { it.isNotBlank() }

    private fun JsonNode.stringList(field: String): List<String> =
        when (val node = get(field)) {
            null -> emptyList()

            // An array node gives its elements; a single value gives a one-element list.
            else -> if (node.isArray) node.values().mapNotNull { it.asString() } else listOf(node.asString())
        }

    /** The outcome of reading a catalogue. */
    data class Read(val guardrails: List<Guardrail>, val weeds: List<Weed>)
}
