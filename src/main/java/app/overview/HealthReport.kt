package app.overview

import com.altatix.client.response.HealthCard
import com.altatix.client.response.HealthLayer
import com.altatix.client.response.HealthResponse
import com.altatix.client.response.OverviewApp
import com.altatix.codemap.CodeMap
import com.altatix.codemap.health.Ecosystem
import com.altatix.codemap.health.StoredRuling
import com.altatix.codemap.health.findings.CodeFinding
import com.altatix.codemap.overview.pipeline.CiRun
import com.altatix.git.history.GitHistory

/**
 * The codebase health report ([HealthResponse]) for one folder. Each deployable app is scored by the guardrails
 * of its main language ecosystem, and the repository as a whole is scored once at a "." scope. A folder with no
 * recognised ecosystem still yields a report with only the repository scope.
 */
class HealthReport(
    private val codeMap: CodeMap,
    private val rulingStore: FileIndex,
    private val apps: List<OverviewApp>,
    /** CI runs with job results. */
    private val ciRuns: List<CiRun>,
    /** Git history. Null for a folder with no repository. */
    private val gitHistory: GitHistory?,
    /** Code-quality findings to render as health cards. */
    private val findings: List<CodeFinding>,
    /** Stored operator rulings, by card id. */
    private val rulingsById: Map<String, StoredRuling>,
    /** Findings rendered as unreached-code cards. */
    private val extraFindings: List<CodeFinding>?,
) {
    /** The scored projects for this folder. See the companion [projectsOf]. */
    val projects: List<ProjectScope> by lazy { projectsOf(this) }

    /** Health cards for this folder: each applicable guardrail on each scored project, then the code-health,
     * finding and unreached-code cards. */
    val healthCards: List<HealthCard> get() = buildList {
        // projects ends with the "." scope, so repository guardrails add cards here too.
        for (project in projects) {
            // healthCards is a getter and rebuilds the list on every read. projects is lazy and is
            // built once.
            GuardrailCatalog.guardrailsFor(project.ecosystem)
                .filter { it.applies(project) }
                .forEach { add(HealthCardBuilder.cardFor(it, project)) }
        }
        addAll(CodeHealthCards.buildCards(codeMap))
        addAll(HealthCards.buildCards(findings, projects, codeMap))
        addAll(UnreachedCodeCards.unreachedCards(extraFindings, projects))
    }

    /** Build the final health report. */
    fun buildResponse(): HealthResponse {
        // Rulings are applied before scoring, so the layers, the top ruling and the project health
        // all see the ruled cards. A card with no stored ruling gets null.
        val ruled = healthCards.map {
            RulingApplier.applyRuling(it, rulingsById[it.id], rulingStore::exists, ciRuns)
        }
        val layers = HealthScorer.computeLayers(ruled, projects)
        // associate keeps the last guardrail when two share an id.
        val effortById = GuardrailCatalog.allGuardrails
            .associate { it.id to it.effort }
        // A card id may carry an "@" suffix; the effort is looked up by the guardrail id before it, defaulting to 1.
        val effortOf = { card: HealthCard -> effortById[card.id.substringBefore('@')] ?: 1 }
        val topRuling = HealthScorer.findTopRulingId(ruled, projects, effortOf)
        return HealthResponse(
            codeMap.root,
            codeMap.displayName(""),
            formula = 1,
            score = HealthScorer.overallScore(layers),
            layersKnown = layers.count { it.score != null },
            layers = layers,
            projects = projects.map { HealthScorer.buildProjectHealth(it, ruled).copy(language = languageOf(it)) },
            cards = ruled,
            firstStep = topRuling,
            notes = questionsOutForYou(layers),
            agentGuides = AiGuideScanner(rulingStore).findGuides(),
        )
    }

    /**
     * Notes on what this report could not judge: the GitHub-only signals, a folder outside Git, apps whose
     * language has no catalog, and layers with no score.
     */
    private fun questionsOutForYou(layers: List<HealthLayer>): List<String> {
        val notes = mutableListOf(
            "Whether a check is required before merge needs a GitHub sign-in, so guardrails are scored up to Runs in CI.",
            "Review coverage (did each merged pull request have a review) needs a GitHub sign-in and is not counted yet.",
        )
        if (gitHistory == null) notes += "The folder is not in a Git repository, so whether changes land through pull requests is not known."
        // Apps that are scored as projects by kind but got no scored project, because no catalog covers their language.
        val uncovered = apps.filter { it.kind !in NON_PROJECT_KINDS && projects.none { p -> p.label == it.id } }
        if (uncovered.isNotEmpty()) {
            val names = uncovered.joinToString(prefix = "", postfix = "") { it.name }
            // REPOSITORY is the whole-repository scope rather than a language, so it is left out
            // of the judged list.
            val checked = ProbeRegistry.probeGroups
                .filter { it.ecosystem != Ecosystem.REPOSITORY }
                .joinToString { it.ecosystem.id }
            notes += "No catalog yet for the language of $names: $checked projects are judged."
        }
        for (layer in layers) {
            // A layer with no score is left out of the weighting, and this note tells the reader
            // that.
            if (layer.score != null) continue
            notes += "${layer.name} could not be judged here, so its share goes to the other layers."
        }
        return notes
    }

    /** The language label for a scored project: taken from its app's build file name when one matches, otherwise
     * from its ecosystem; the repository scope gets null. */
    private fun languageOf(project: ProjectScope): String? {
        // "." is the label projectsOf gives the repository scope.
        if (project.label == ".") return null
        // With no matching app or no build file this is "", which matches no prefix, so the
        // ecosystem decides.
        val buildFile = apps.find { it.id == project.label }?.buildFile?.substringAfterLast('/').orEmpty()
        // linkedMapOf keeps insertion order and the first matching prefix wins. "requirements" is
        // a bare prefix, so any build file name starting with it maps to python.
        for ((prefix, tag) in buildFileEcosystems) {
            if (buildFile.startsWith(prefix)) return tag
        }
        // Ecosystems missing from ecosystemNames, REPOSITORY among them, give null.
        return ecosystemNames[project.ecosystem]
    }

    companion object {
        /** Language labels keyed by build-file name prefix, checked in order. */
        private val buildFileEcosystems = linkedMapOf(
            "package.json" to "node",
            "build.gradle" to "gradle",
            "settings.gradle" to "gradle",
            "pom.xml" to "maven",
            "go.mod" to "go",
            "pyproject.toml" to "python",
            "requirements" to "python",
            "setup.py" to "python",
            "Cargo.toml" to "cargo",
            "Package.swift" to "swift",
            "project.pbxproj" to "xcode",
            "project.yml" to "xcode",
        )

        /** Language labels by ecosystem, used when no build file matches. */
        private val ecosystemNames = mapOf(
            Ecosystem.TYPESCRIPT to "node",
            Ecosystem.KOTLIN to "gradle",
            Ecosystem.JAVA to "gradle",
            Ecosystem.GO to "go",
            Ecosystem.PYTHON to "python",
            Ecosystem.SWIFT to "swift",
            Ecosystem.RUST to "cargo",
        )

        /** App kinds that are not scored as projects. */
        private val NON_PROJECT_KINDS = setOf("tests", "docs", "infra")

        /**
         * The scored projects for one folder. Every deployable app with a recognised ecosystem becomes its own
         * scored unit judged by that ecosystem; a "." repository scope is always added last.
         */
        private fun projectsOf(report: HealthReport): List<ProjectScope> {
            // Non-deployable kinds (tests, docs, infra) stay out of the scored set: see [NON_PROJECT_KINDS].
            val deployable = report.apps.filter { it.kind !in NON_PROJECT_KINDS }
            val scored = deployable.mapNotNull { app ->
                // An app with code in more than one ecosystem is judged by the one with the most lines.
                val langs = app.languages.groupBy { Ecosystem.fromLanguageId(it.language) }
                // Languages that map to no ecosystem are dropped before picking, so an app whose
                // languages are all unrecognised gives no project here and is later reported as
                // uncovered. On a tie, maxByOrNull keeps the ecosystem whose language appears
                // first in app.languages.
                val dominant = langs.filterKeys { it != null }
                    .maxByOrNull { (_, ls) -> ls.sumOf { it.lines } }?.key ?: return@mapNotNull null
                // Lines count every language, recognised or not. For example, 800 and 500 lines in
                // two ecosystems plus 2000 unrecognised lines give the 800-line ecosystem and
                // lines = 3300.
                val lines = app.languages.sumOf { it.lines }
                // The app's own tech ids and its deploy roles.
                val stackIds = app.stack.map { it.id }.toSet()
                val roles = app.stack.map { it.role }.toSet()
                ProjectScope(
                    label = app.id,
                    slug = app.name,
                    path = app.path,
                    ecosystem = dominant,
                    depth = lines,
                    toolchain = app.kind,
                    stackIds = stackIds,
                    roles = roles,
                    files = report.rulingStore,
                    ciRuns = report.ciRuns,
                    apps = report.apps,
                    history = report.gitHistory,
                    extraRoots = app.libraries,
                )
            }
            // The repository scope counts no lines and carries no tech ids or roles. It covers the
            // whole folder through an empty path.
            val repo = ProjectScope(
                label = ".",
                slug = report.codeMap.displayName(""),
                path = "",
                ecosystem = Ecosystem.REPOSITORY,
                depth = 0,
                toolchain = "repository",
                stackIds = emptySet(),
                roles = emptySet(),
                files = report.rulingStore,
                ciRuns = report.ciRuns,
                apps = report.apps,
                history = report.gitHistory,
            )
            // The repository scope is always last, after every scored app.
            return scored + repo
        }
    }
}
