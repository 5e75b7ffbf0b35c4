package com.altatix.client.response

/**
 * The overview of a folder: what it is for and for whom, its domain and use cases, its apps and
 * architecture, its rules, how to start, how it ships, its brand, the state of each part the model
 * reads, and where each field comes from.
 */
data class OverviewResponse(
    val root: String,
    val name: String,
    val snapshot: String?,
    val facts: StartFacts,
    val problem: List<KnowledgeStatement>,
    val audience: String?,
    val domain: List<OverviewTerm>,
    val useCases: List<OverviewUseCase>,
    val style: OverviewStyle,
    val apps: List<OverviewApp>,
    val externals: List<OverviewExternal>,
    val links: List<OverviewLink>,
    val rules: List<OverviewRule>,
    val contribute: List<OverviewStep>,
    val pipeline: List<OverviewWorkflow>,
    val delivery: List<KnowledgeStatement>,
    val environments: List<OverviewTerm>,
    val config: List<KnowledgeStatement>,
    val brand: OverviewBrand,
    val parts: Map<String, OverviewPart>,
    val routes: List<OverviewRouteGroup>,
    val origins: Map<String, String>,
    val timings: Map<String, Long>,
    val repository: String,
    val entryGroups: List<OverviewEntryGroup>,
    val revision: Long,
    val readme: String?,
    val aiGuides: List<OverviewAiGuide>,
)

/** The product's name, tagline, images and website, as the folder names them. */
data class OverviewBrand(
    val name: String? = null,
    val tagline: String? = null,
    val icon: String? = null,
    val darkIcon: String? = null,
    val ogImage: String? = null,
    val favicon: String? = null,
    val candidates: List<String> = emptyList(),
    val website: String? = null,
)

/** How one model-read part stands: [status] (ready, stale, running, none, ...), what it kept and cut. */
data class OverviewPart(
    val status: String,
    val fingerprint: String?,
    val model: String?,
    val note: String?,
    val kept: Int,
    val shown: Int,
    val cut: List<OverviewDropped>,
    val unnamed: Int,
    val compound: Int,
    val asked: List<String>,
)

data class OverviewDropped(val text: String, val reason: String)

data class OverviewStyle(val tags: List<OverviewTag>, val summary: List<KnowledgeStatement>)

data class OverviewTag(val label: String, val detail: String, val evidence: KnowledgeEvidence? = null)

data class OverviewTerm(val term: String, val meaning: KnowledgeStatement)

data class OverviewUseCase(val statement: KnowledgeStatement, val who: String?, val title: String?)

data class OverviewRule(val statement: KnowledgeStatement, val stance: String?, val topic: String?, val scope: List<String>)

/** A getting-started step: what to do, the command, the lines it comes from. */
data class OverviewStep(val text: String, val command: String?, val evidence: KnowledgeEvidence?, val snippet: String? = null)

/** An outside service the apps use. */
data class OverviewExternal(val id: String, val name: String, val role: String, val icon: String?, val apps: List<String>)

/** A link between two apps (or an app and an outside service, "ext:<id>"): found in the build ("structural") or by the model ("ai"). */
data class OverviewLink(val from: String, val to: String, val label: String, val source: String, val evidence: KnowledgeEvidence?)

/** A way into an app: a screen, an rpc, a scheduled job, a command. */
data class OverviewEntryPoint(val app: String, val kind: String, val name: String, val detail: String?, val evidence: KnowledgeEvidence)

/** The HTTP routes of an app under one path. */
data class OverviewRouteGroup(val app: String, val path: String, val routes: List<String>, val evidence: KnowledgeEvidence)

/** Entry points of one kind grouped for the page, with the model's name and words for them and what they carry out. */
data class OverviewEntryGroup(
    val key: String,
    val app: String,
    val kind: String,
    val title: String,
    val entries: List<String>,
    val evidence: KnowledgeEvidence?,
    val name: String? = null,
    val what: String? = null,
    val serves: List<String> = emptyList(),
)

/** A file written for AI coding tools: which tool, its kind, path, name and description. */
data class OverviewAiGuide(val tool: String, val kind: String, val path: String, val name: String, val description: String? = null)

/** A design or architecture pattern found in the code, with examples and the files around them. */
data class OverviewPattern(
    val id: String,
    val title: String,
    val category: String,
    val url: String,
    val evidence: String,
    val count: Int,
    val examples: List<KnowledgeEvidence>,
    val nodes: List<OverviewPatternNode> = emptyList(),
    val edges: List<OverviewPatternEdge> = emptyList(),
)

data class OverviewPatternNode(val file: String, val label: String, val role: String, val line: Int)

data class OverviewPatternEdge(val from: String, val to: String, val weight: Int)

/** Who worked on the folder lately: contributors and commits, and per app. */
data class OverviewPeople(val windowDays: Int, val distinctContributors: Int, val commits: Int, val apps: Map<String, OverviewAppPeople>)

data class OverviewAppPeople(val commits: Int, val lastUpdate: Long?, val topContributors: List<OverviewPerson>)

data class OverviewPerson(val author: String, val email: String, val commits: Int)
