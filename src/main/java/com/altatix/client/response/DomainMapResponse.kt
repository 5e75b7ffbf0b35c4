package com.altatix.client.response

/** The business domains a model found in the code's flows; [stale] when a flow's files changed since. */
data class DomainMapResponse(
    val domains: List<MapDomain>,
    val source: String = "",
    val model: String? = null,
    val stale: Boolean = false,
    val generatedAt: String? = null,
    val notes: List<String> = emptyList(),
)

/** One domain: what it handles, its entities, rules, the domains it works with and its flows. */
data class MapDomain(
    val key: String,
    val name: String,
    val summary: String,
    val entities: List<String>,
    val rules: List<MapRule>,
    val interactions: List<String>,
    val flows: List<MapFlow>,
)

/** A business flow from an entry function, with what triggers it and its named steps. */
data class MapFlow(
    val id: String,
    val name: String,
    val summary: String,
    val entrySymbolId: String,
    val entryLabel: String,
    val entryFile: String,
    val entryLine: Int,
    val trigger: String,
    val steps: List<MapFlowStep>,
    val stale: Boolean = false,
)

/** A step of a flow: a function on the call chain, with a business name. */
data class MapFlowStep(val symbolId: String, val name: String, val detail: String, val file: String, val line: Int)

/** A business rule, with the file and line that enforce it when the model cited one that checks out. */
data class MapRule(val text: String, val file: String? = null, val line: Int? = null)
