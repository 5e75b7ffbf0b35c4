package app.overview

import com.altatix.client.response.HealthCard
import com.altatix.client.response.HealthEvidence
import com.altatix.codemap.health.HealthLayerKind
import com.altatix.codemap.health.findings.CodeFinding

/**
 * One card for the code nothing reaches: each finding lowers the score, and
 * an analysis that did not run produces no card.
 */
internal object UnreachedCodeCards {

  /**
   * An empty list is a run with no findings, which scores 1 with no action, unlike null.
   */
  fun unreachedCards(findings: List<CodeFinding>?, scopes: List<ProjectScope>): List<HealthCard> {
    // null is "did not run": no card, and no zero to put on the chart.
    if (findings == null) return emptyList()

    // 4 findings over a summed depth of 8000 give 0.5 per thousand, a score of 0.75; 2 per
    // thousand or more scores 0.
    val scopeRootDepth = scopes.sumOf { it.depth }.coerceAtLeast(1)
    // Findings per thousand, against the scopes' summed depth.
    val perThousand = findings.size * 1000.0 / scopeRootDepth
    return listOf(
      HealthCard(
        id = "measure:unreached",
        kind = "measure",
        layer = HealthLayerKind.CODEBASE.id,
        project = ".",
        title = "Code nothing reaches",
        prevents = "Code no entry point, test or route reaches and nothing names: it is read, kept compiling and copied by agents, and runs never.",
        value = (1.0 - perThousand / 2.0).coerceIn(0.0, 1.0),
        count = findings.size,
        evidence = findings.sortedWith(compareBy({ it.file }, { it.line })).map {
          // Only the finding's text goes in, with no title prefix.
          HealthEvidence(it.file, it.line, it.message)
        },
        add = if (findings.isEmpty()) null
        else "Open each one: delete it if it is dead, or say where it is reached from (a framework the app does not read yet).",
      ),
    )
  }
}
