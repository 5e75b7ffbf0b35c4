/*
 * Exposes an agent tool that records a batch of scan verdicts on health cards, turns each into a
 * HealthRulingRequest and sends them in one call to the CodeMapService returned by agentProvider.
 * The parameters schema describes the input, and execute reads it leniently rather than checking
 * it against that schema. An empty batch or an ApiException becomes a ToolError with a hint, and
 * the reply reports how many verdicts were kept, which cards were skipped and the new score.
 */
package app.overview

import com.altatix.client.request.HealthRulingRequest

import dev.langchain4j.model.chat.request.json.JsonArraySchema
import dev.langchain4j.model.chat.request.json.JsonObjectSchema

import tools.jackson.databind.JsonNode

/**
 * Records the AI scan's verdicts on health cards, several per call, and reports how many were kept.
 */
class RecordScanVerdictsTool(private val agentProvider: () -> CodeMapService) : AgentTool {
  override val name = "record_scan_verdicts"
  override val title = "Validating findings"
  override val description =
    "Record the AI scan's verdict on cards you checked against the files and the person's " +
      "inputs, several per call. " +
      "`confirmed`: the finding holds. " +
      "`wrong-reading`: the app misread the repository (a false positive, a pattern in generated, " +
      "vendored or sample code). " +
      "`not-applicable`: the check does not fit this project. " +
      "`another-way`: the project does it another way, with the `file` (and `line`) that does it. " +
      "`clear`: take back an earlier scan verdict. " +
      "Give a short `reason` that cites what you read. Cards the person answered are left as they are."
  /**
   * The verdict enum lists the same five values the description explains; only card, verdict and
   * reason are required, so file and line may be absent.
   */
  override val parameters =
    JsonObjectSchema.builder()
      .addProperty(
        "verdicts",
        JsonArraySchema.builder()
          .items(
            JsonObjectSchema.builder()
              .addStringProperty("card", "The card's id, from read_health.")
              .addEnumProperty(
                "verdict",
                listOf("confirmed", "wrong-reading", "not-applicable", "another-way", "clear"),
              )
              .addStringProperty("reason", "Why, citing the file and line you read.")
              .addStringProperty("file", "For another-way: the file that does it.")
              .addIntegerProperty("line", "For another-way: its line, when known.")
              .required("card", "verdict", "reason")
              .build()
          )
          .build(),
      )
      .required("verdicts")
      .build()

  override val isAlwaysConfirmed: Boolean = true
  override suspend fun execute(input: JsonNode, context: ToolContext): ToolOutcome {
    // A missing or non-array verdicts value gives an empty list, which the check below rejects.
    val verdicts =
      (input.get("verdicts") ?: null)?.takeIf { it.isArray }?.values()?.toList().orEmpty()
    // Each array element maps to one request; an absent card or verdict becomes an empty string
    // and a non-numeric line becomes null, so such entries go on to the service instead of failing
    // here.
    val rulings =
      verdicts.map { v ->
        HealthRulingRequest(
          card = ToolArgs.readStringArg(v, "card").orEmpty(),
          verdict = ToolArgs.readStringArg(v, "verdict").orEmpty(),
          note = ToolArgs.readStringArg(v, "reason"),
          file = ToolArgs.readStringArg(v, "file"),
          line = v.get("line")?.takeIf { it.isNumber }?.asInt(),
        )
      }
    if (rulings.isEmpty()) {
      throw ToolError("No verdicts given.", "pass `verdicts`, one per card you checked.")
    }
    val updated =
      try {
        // agentProvider is called on each execution, so the service is looked up at run time.
        agentProvider().ruleFindings(rulings)
      } catch (e: ApiException) {
        throw ToolError(e.message, "check the card ids with read_health.")
      }
    // For skipped cards a and b this yields " Left as they were: a; b."
    val skipped =
      if (updated.skipped.isEmpty()) ""
      else " Left as they were: ${updated.skipped.joinToString("; ")}."
    // A null score prints as "not known", for example "Kept 2 verdicts. The score is now not known
    // of 100."
    return ToolOutcome(
      "Kept ${updated.kept} verdicts.$skipped The score is now ${updated.health.score ?: "not known"} of 100.",
      "${updated.kept} kept",
    )
  }
}
