package app.overview

import com.altatix.client.response.HealthCard
import com.altatix.client.response.HealthEvidence
import com.altatix.codemap.CodeMap
import com.altatix.codemap.health.HealthLayerKind
import com.altatix.codemap.health.findings.CodeFinding

/**
 * Turn the analyzers' findings into [HealthCard]s.
 *
 * - **Weeds**: entries in [WeedCatalog], backed by one or more analyzer
 *   rules, one card per weed and project.
 * - **Linter rules**: one card per rule of the repository's own linter.
 * - **Secrets** and **Risky code**: secrets, and the blockers and concerns in
 *   code that no weed claimed.
 */
internal object HealthCards {

  /**
   * Only these severities count toward risky code; any other severity is left out of every card
   * unless a weed or the linter takes it.
   */
  private val FAILING_SEVERITIES = setOf("blocker", "concern")

  fun buildCards(
    findings: List<CodeFinding>,
    scopes: List<ProjectScope>,
    codeMap: CodeMap,
  ): List<HealthCard> {
    // Summed depth of all scopes, at least 1 so the per-thousand ratios never divide by zero when
    // no scope has depth.
    val rootsDepth = scopes.sumOf { it.depth }.coerceAtLeast(1)
    // The root scope is left out so a file outside every project falls back to "." and is scored
    // against the summed depth.
    val projects = scopes.filter { it.label != "." }
    // Whether the map files this path as code.
    val codeFile: (String) -> Boolean = { shard -> codeMap.files[shard]?.category == "code" }

    // Authored catalog weeds. A weed is claimed by finding, not by card: two
    // weeds sharing a rule each catch their own.
    val claimed = mutableSetOf<CodeFinding>()
    val weedCards = mutableListOf<HealthCard>()
    for (weed in WeedCatalog.weeds) {
      val matches = findings.filter {
        codeFile(it.file) && codeMap.files[it.file]?.language in weed.languages &&
          (it.rule in weed.rules || it.rule == weed.patternRule)
      }
      // Claimed findings are kept off the risky-code card, so a finding is counted by every weed
      // that matches it but never again as leftover.
      claimed += matches
      // One card per project, scored against that project's own depth.
      weedCards += matches.groupBy { scopeFor(projects, it.file)?.path ?: "." }.map { (project, rows) ->
        val depth = projects.firstOrNull { it.path == project }?.depth ?: rootsDepth
        // 3 findings in a project of depth 2000 give 1.5 per thousand and a score of 1 - 1.5/5 =
        // 0.7; 5 per thousand or more scores 0.
        val perThousand = rows.size * 1000.0 / depth.coerceAtLeast(1)
        HealthCard("weed:${weed.id}@$project", "weed", HealthLayerKind.CODEBASE.id, project, weed.title,
          weed.prevents,
          value = (1.0 - perThousand / 5.0).coerceIn(0.0, 1.0),
          count = rows.size, evidence = toEvidence(rows),
          add = weed.add)
      }
    }

    // Secrets and linter findings get their own cards; the rest counts as
    // risky code when no weed claimed it and it is a blocker or concern in code.
    val secrets = findings.filter { it.analyzer == "secrets" }
    // Linter findings never reach the risky-code card, even as blockers, because they get a card
    // per rule.
    val linterFindings = findings.filter { it.analyzer == "linter" }
    val leftover = findings.filter {
      // Findings outside code files are dropped here as well, matching the weed filter.
      it.analyzer !in setOf("secrets", "linter") && it !in claimed && it.severity in FAILING_SEVERITIES && codeFile(it.file)
    }
    // groupBy never yields an empty group, so rows.first() always has a title; every rule card is
    // scored against the summed depth under ".".
    val ruleCards = linterFindings.groupBy { it.rule }.map { (ruleId, rows) ->
      HealthCard("rule:$ruleId", "measure", HealthLayerKind.CODEBASE.id, ".", rows.first().title,
        "What this repository's own rule `$ruleId` (.wtfcode/lint) says its code must not do.",
        value = (1.0 - rows.size * 1000.0 / rootsDepth / 5.0).coerceIn(0.0, 1.0),
        count = rows.size, evidence = toEvidence(rows),
        add = "Fix each one, or change the rule in the Linter if it flags what it should not.")
    }

    // Secrets score all or nothing: one secret gives 0. Risky code reaches 0 at 2 per thousand,
    // faster than weeds and rules.
    val cards = listOf(
      HealthCard("measure:secrets", "measure", HealthLayerKind.VERIFICATION.id, ".", "Secrets in the code",
        "A key pasted into a fixture or a config is pushed, and stays in the history after it is deleted.",
        value = if (secrets.isEmpty()) 1.0 else 0.0,
        count = secrets.size, evidence = toEvidence(secrets),
        add = if (secrets.isEmpty()) null
        else "Rotate each key, move it to the environment, and add gitleaks to CI so the next one is stopped."),
      HealthCard("measure:analyzer-findings", "measure", HealthLayerKind.CODEBASE.id, ".",
        "Risky code the analyzers flag",
        "SQL or shell built from strings, TLS checks switched off, request data reaching `eval`: what an agent copies along with the code around it.",
        value = (1.0 - leftover.size * 1000.0 / rootsDepth / 2.0).coerceIn(0.0, 1.0),
        count = leftover.size, evidence = toEvidence(leftover),
        add = if (leftover.isEmpty()) null
        else "Fix each one, then turn the rule that found it on in CI so no new one lands."),
    )

    // Weed cards by project, biggest first inside each; then linter rules,
    // biggest first; then the fixed measures.
    return weedCards.sortedWith(
      compareBy<HealthCard> { it.project }.thenByDescending { it.count ?: 0 },
    ) + ruleCards.sortedByDescending { it.count ?: 0 } + cards
  }

  /**
   * Evidence is ordered by file, then line. An astgrep finding's text stands alone, while other
   * analyzers' text is prefixed with the title.
   */
  private fun toEvidence(findings: List<CodeFinding>): List<HealthEvidence> =
    findings.sortedWith(compareBy({ it.file }, { it.line })).map { finding ->
      HealthEvidence(
        file = finding.file,
        line = finding.line,
        text = if (finding.analyzer == "astgrep") finding.message else "${finding.title}: ${finding.message}",
      )
    }

  // The scope covering the file that matches it closest, the deeper one on a tie.
  private fun scopeFor(scopes: List<ProjectScope>, file: String): ProjectScope? =
    scopes.filter { it.isUnderRoot(file) }
      .maxWithOrNull(compareBy<ProjectScope> { it.matchingRootLength(file) }.thenBy { it.depth })
}
