/*
 * Builds the HealthStep entries that narrate one health report, one step per stage: projects, CI,
 * static analysis, guardrail judging, rulings and score. Each function turns an input computed
 * elsewhere (project scopes, CI runs, a findings run, or the finished HealthResponse) into an id,
 * a label and a detail sentence. Only the analysis and rulings steps set ok: analysis from failed
 * analyzers, rulings from rulings flagged to look at again. The functions share no state, but the
 * last three read cards and the score from a report that must already be built.
 */
package app.overview

import com.altatix.client.response.HealthResponse
import com.altatix.client.response.HealthStep
import com.altatix.codemap.health.findings.FindingsRun
import com.altatix.codemap.overview.pipeline.CiRun
import java.time.Instant

/*
 * The steps of the report, named, in order: a plain account of which
 * projects were read, which files were read again, which CI commands were
 * followed, which catalogs the checks came from and how the rulings and
 * the score were applied.
 */
object HealthSteps {

  fun describeProjects(projects: List<ProjectScope>, lines: Long): HealthStep {
    // Drops the project labelled "." because the detail names the repository itself separately, so
    // projects "." and "api" give a count of 1.
    val named = projects.filterNot { it.label == "." }
    val labels = named.joinToString { projectLabel(it) }
      .ifEmpty { "none in a language the catalog knows" }
    return HealthStep(
      id = "projects",
      label = "Found the projects",
      detail = "${named.size} from the apps Start here found, each judged by its " +
        "language's catalog: $labels; and the repository itself.",
      lines = lines,
    )
  }

  fun describeCi(runs: List<CiRun>, lines: Long): HealthStep {
    // Only runs marked beforeMerge count as gating.
    val gating = runs.filter { it.beforeMerge }
    return HealthStep(
      id = "ci",
      label = "Read the CI workflows",
      detail = "${runs.map { it.file }.distinct().size} workflow files, " +
        "${runs.size} commands and actions followed into the scripts they run; " +
        "${gating.size} run before a change lands.",
      lines = lines,
    )
  }

  fun describeAnalysis(run: FindingsRun, lines: Long): HealthStep {
    // An empty string adds nothing to the detail when every analyzer finished.
    val notDone = if (run.failed.isEmpty()) "" else
      " Did not finish: ${run.failed.joinToString()}."
    val said = if (run.notes.isEmpty()) "" else
      " Notes: ${run.notes.joinToString(" ")}"
    return HealthStep(
      id = "analysis",
      label = "Ran the static analysis",
      detail = "${run.analyzers.joinToString()} over ${run.files} files " +
        "(${run.read} read again, the rest unchanged since the last pass): " +
        "${run.findings.size} findings.$notDone$said",
      lines = lines,
      ok = run.failed.isEmpty(),
    )
  }

  fun describeGuardrails(report: HealthResponse, lines: Long): HealthStep {
    val judged = report.cards.count { it.kind == "guardrail" }
    val catalogs = ProbeRegistry.probeGroups.joinToString { catalogName(it) }
    return HealthStep(
      id = "judge",
      label = "Judged every check",
      detail = "$judged guardrails of ${GuardrailCatalog.allGuardrails.size} in the " +
        "catalogs ($catalogs) applied to these projects, each found absent, " +
        "configured or running in CI; ${report.cards.count { it.kind == "measure" }} " +
        "measures from the map and the analyzers; ${report.cards.count { it.kind == "weed" }} " +
        "weeds found.",
      lines = lines,
    )
  }

  fun describeRulings(report: HealthResponse, byModel: String): HealthStep {
    val rulings = report.cards.mapNotNull { it.ruling }
    // Rulings are split by author: a ruling whose by equals byModel counts as the AI's, and every
    // other ruling counts as a person's.
    val people = rulings.filter { it.by != byModel }
    val machine = rulings.filter { it.by == byModel }
    // Takes the latest at among the AI rulings, read as epoch milliseconds; it is null when the AI
    // has no rulings, which selects the not-yet-reviewed sentence.
    val lastPass = machine.maxOfOrNull { it.at }
    val lastReview = if (lastPass == null) "The AI has not reviewed these findings yet: " +
      "Rescan hands it the review."
    else "The AI's review last recorded a verdict " +
      "${Instant.ofEpochMilli(lastPass)}: ${machine.size} verdicts."
    return HealthStep(
      id = "rulings",
      label = "Applied the rulings",
      detail = "${people.size} by a person, ${machine.size} by the AI scan (a " +
        "person's always wins); ${report.cards.count { !it.counts }} cards ruled " +
        "out of the score, ${rulings.count { it.lookAgain }} to look at again. $lastReview",
      ok = rulings.none { it.lookAgain },
    )
  }

  fun describeScore(report: HealthResponse): HealthStep {
    val layers = "Codebase 25, static analysis 25, verification 30, prose 10, human review 10."
    return HealthStep(
      id = "score",
      label = "Scored it",
      detail = "Formula ${report.formula}: each layer 0 to 1, weighted by the " +
        "projects' lines; ${report.layersKnown} of 5 layers known; " +
        "${report.score ?: "no"} of 100. $layers",
    )
  }

  private fun projectLabel(project: ProjectScope): CharSequence =
    "${project.slug} (${project.ecosystem.id} ${project.toolchain})"

  /**
   * Keeps the text after the last '/', so "rules/kotlin" gives "kotlin"; a catalog with no slash
   * is kept whole.
   */
  private fun catalogName(group: HealthCatalog): CharSequence = group.catalog.substringAfterLast('/')
}
