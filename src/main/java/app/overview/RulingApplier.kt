package app.overview

import com.altatix.client.response.HealthCard
import com.altatix.client.response.HealthEvidence
import com.altatix.client.response.HealthRuling
import com.altatix.codemap.health.Stage
import com.altatix.codemap.health.StoredRuling
import com.altatix.codemap.overview.pipeline.CiRun

/**
 * Applies stored rulings to health cards. A ruling records a fingerprint of
 * the card it answered; once the card no longer matches, the ruling is
 * attached as stale instead of being applied.
 */
internal object RulingApplier {

    /** The verdicts a ruling can carry. */
    val verdicts: Set<String> = setOf("confirmed", "not-applicable", "another-way", "wrong-reading")

    /**
     * A hash of the card's stage, count and evidence, used to tell whether a
     * stored ruling still fits the card.
     */
    fun describeCard(card: HealthCard): String = TextHasher.hashKey(
        "${card.stage}|${card.count}\n" + card.evidence.joinToString("\n") { evidence ->
            "${evidence.file}:${evidence.line}:${evidence.text}:${evidence.found}"
        },
    )

    /**
     * Applies [stored] to [card] and returns the card to show, always
     * carrying the ruling.
     */
    fun applyRuling(
        card: HealthCard,
        stored: StoredRuling?,
        isFileOk: (String) -> Boolean,
        runs: List<CiRun>,
    ): HealthCard {
        // With no stored ruling the card comes back untouched, with no ruling attached.
        if (stored == null) return card

        // Stale when the card changed since the ruling was given, or when a
        // pointer's file no longer passes [isFileOk].
        val stale = stored.evidence != describeCard(card) ||
            (stored.verdict == "another-way" && stored.file?.let(isFileOk) != true)

        val ruling = HealthRuling(
            verdict = stored.verdict,
            note = stored.note,
            file = stored.file,
            line = stored.line,
            at = stored.at,
            by = stored.by,
            lookAgain = stale,
        )

        // A stale ruling is only attached: the card is shown as it stands.
        if (stale) return card.copy(ruling = ruling)

        return when (stored.verdict) {
            // A pointer to another file that guards the rule can move the card.
            "another-way" -> applyPointer(card, stored, runs).copy(ruling = ruling)

            // Dismissed: the card keeps the ruling and is no longer flagged.
            "wrong-reading", "not-applicable" -> card.copy(ruling = ruling, counts = false)

            else -> card.copy(ruling = ruling)
        }
    }

    /**
     * Adds the pointed-at file as evidence. A guardrail card moves up to the
     * configured stage, or to CI where a pre-merge run invokes the file, but
     * never past its top stage.
     */
    private fun applyPointer(card: HealthCard, stored: StoredRuling, runs: List<CiRun>): HealthCard {
        // A pointer without a file has nothing to add, so the card is left as is; the caller still
        // attaches the ruling.
        val file = stored.file ?: return card
        val line = stored.line
        val who = stored.by ?: "a person"

        val evidence = HealthEvidence(file = file, line = line, text = "pointed at by $who")

        // Cards other than guardrails have no stages to climb.
        if (card.kind != "guardrail") {
            // Non-guardrail cards take full confidence, with the pointer listed ahead of the
            // existing evidence.
            return card.copy(value = 1.0, evidence = listOf(evidence) + card.evidence)
        }

        // Throws if the card's top is not a Stage id; the same holds for its stage below.
        val top = Stage.entries.first { it.id == card.top }
        // Only pre-merge runs count, and paths match after dropping a leading "./", so
        // "./scripts/check.sh" matches "scripts/check.sh".
        val wiredRun = runs.firstOrNull { run ->
            run.beforeMerge && run.command?.let { command ->
                command.program.removePrefix("./") == file ||
                    command.arguments.map { argument -> argument.removePrefix("./") }.contains(file)
            } == true
        }
        val reached = if (wiredRun != null) Stage.CI else Stage.CONFIGURED
        // Capped at the card's top: a CI match on a card whose top is CONFIGURED lands on
        // CONFIGURED.
        val target = minOf(reached, top)
        val current = Stage.entries.first { it.id == card.stage }

        // A pointer never counts backwards: where the card already stands at
        // or above what this could claim, only the name carries.
        if (target <= current) {
            return card.copy(evidence = listOf(evidence) + card.evidence)
        }

        val confidence = HealthCardBuilder.coverage(target, top)
        val nextStage = target.next(Stage.ceiling(top))

        // Otherwise the card moves to the target stage, with the pointer and
        // any wiring run as its evidence.
        val lastEvidence = wiredRun?.let {
            HealthEvidence(
                file = it.file,
                line = it.line,
                text = "`${it.written}` in ${it.workflow} · ${it.job}",
            )
        }

        // The next stage is the one after the target. The suggestion is dropped once nothing
        // remains above. The evidence is replaced, not prepended.
        return card.copy(
            stage = target.id,
            value = confidence,
            add = if (target.next(Stage.ceiling(top)) == null) null else card.add,
            next = nextStage?.id,
            evidence = listOfNotNull(evidence, lastEvidence),
        )
    }
}
