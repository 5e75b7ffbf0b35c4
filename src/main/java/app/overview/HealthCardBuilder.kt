package app.overview

import com.altatix.client.response.HealthCard
import com.altatix.client.response.HealthEvidence
import com.altatix.codemap.health.Stage
import com.altatix.codemap.health.catalog.Guardrail
import com.altatix.codemap.health.catalog.about

/**
 * The evidence model: what the scanner saw becomes what the board shows.
 */
object HealthCardBuilder {

  /** Turn one guardrail's findings in one scope into its health card. */
  fun cardFor(
    guardrail: Guardrail,
    scope: ProjectScope,
  ): HealthCard {
    val configuredHit = guardrail.configured.firstNotNullOfOrNull { it.find(scope) }
    val ciRun = guardrail.ci?.let { ci ->
      scope.ciRuns.firstOrNull { it.about(scope.path) && ci.matches(it) }
    }
    val stage = when {
      // A matching CI run outranks a configured hit, so the stage is CI even when nothing
      // configured was found.
      ciRun != null -> Stage.CI
      configuredHit != null -> Stage.CONFIGURED
      else -> Stage.ABSENT
    }

    // Finders may repeat a file; the distinctBy below keeps the first of each file, line and text.
    val evidence = buildList {
      configuredHit?.let { add(it) }
      ciRun?.let {
        add(
          HealthEvidence(
            file = it.file,
            line = it.line,
            text = "`${it.written}` in ${it.workflow} · ${it.job}",
          ),
        )
      }
      // Only empty when neither hit nor run was found; these placeholders carry no line and a
      // false flag.
      if (isEmpty()) {
        // Nothing found: list what was looked for and where.
        guardrail.configured.forEach { finder ->
          finder.looked(scope).distinct().forEach { file ->
            add(HealthEvidence(file, null, finder.looksFor, false))
          }
        }
        // Only guardrails with a CI matcher point at workflows.
        if (guardrail.ci != null) {
          add(HealthEvidence(".github/workflows/", null, "a CI step that runs it before a change lands", false))
        }
      }
    }.distinctBy { Triple(it.file, it.line, it.text) }

    return createCard(guardrail, scope.label, stage, evidence)
  }

  /** Build the card for a guardrail at the given stage, with the hint for reaching the next one. */
  fun createCard(
    guardrail: Guardrail,
    label: String,
    stage: Stage,
    evidence: List<HealthEvidence>,
  ): HealthCard {
    val top = guardrail.top
    // A null next leaves both addHint and nextStage null.
    val next = stage.next(Stage.ceiling(top))
    return HealthCard(
      id = "${guardrail.id}@$label",
      kind = "guardrail",
      layer = guardrail.layer.id,
      project = label,
      title = guardrail.title,
      prevents = guardrail.prevents,
      stage = stage.id,
      top = top.id,
      value = coverage(stage, top),
      evidence = evidence,
      add = if (next != null) (guardrail.add[next] ?: guardrail.add.entries.firstOrNull { it.key > stage }?.value) else null,
      next = next?.id,
    )
  }

  /**
   * Share of the way from nothing to the guardrail's top stage, clamped to 0..1.
   */
  fun coverage(stage: Stage, top: Stage): Double =
    (minOf(stage, Stage.ceiling(top)).value / Stage.ceiling(top).value).coerceIn(0.0, 1.0)
}
