/*
 * Turns a stored summary, which may be absent, into a status label, the model name and a list of
 * display blocks for one folder. The status compares the stored hash with the current one: strict
 * mode reports "missing" or "stale", while non-strict mode reports "off" or still treats a
 * non-empty outdated summary as "ready". Blocks are built only for a non-empty summary. They start
 * with one text block that joins the "what" and "how" statements with inline evidence links and is
 * flagged stale on a hash mismatch. A "Be aware" heading and one warning callout per aware item
 * follow.
 */
package app.overview

import com.altatix.client.response.block.Block
import com.altatix.client.response.block.CalloutBlock
import com.altatix.client.response.block.HeadingBlock
import com.altatix.client.response.block.TextBlock
import com.altatix.codemap.StoredSummary
import com.altatix.codemap.SummaryEvidence
import com.altatix.codemap.SummaryStatement

class FolderSummary(
    summary: StoredSummary?,
    currentHash: String,
    strict: Boolean,
) {
    val status: String = when {
        summary == null -> if (strict) "missing" else "off"
        // Example: non-strict, hash mismatch and non-empty gives "ready", so outdated text is
        // still shown, marked only by the block's stale flag.
        summary.hash != currentHash -> if (strict) "stale" else if (summary.empty) "off" else "ready"
        else -> if (summary.empty) "empty" else "ready"
    }

    val model: String? = summary?.model

    val blocks: List<Block> =
        if (summary == null || summary.empty) emptyList() else summary.toBlocks(currentHash)

    companion object Companion {
        private fun StoredSummary.toBlocks(freshHash: String): List<Block> {
            val blocks = ArrayList<Block>()
            val what = what.takeIf { it.isNotEmpty() }?.joinToString(" ") { it.formatted() }
            val how = how.takeIf { it.isNotEmpty() }?.joinToString(" ") { it.formatted() }
                ?.let { "**How it works:** $it" }
            val summary = listOfNotNull(what, how).joinToString("\n\n")
            if (summary.isNotEmpty()) {
                blocks += TextBlock(
                    text = summary,
                    source = "model",
                    model = model,
                    stale = hash != freshHash,
                )
            }
            if (aware.isNotEmpty()) {
                blocks += HeadingBlock("Be aware", aware.size)
                aware.forEach {
                    // first() needs every aware statement to carry at least one evidence entry;
                    // the callout links only to that first one.
                    val source = it.evidence.first()
                    blocks += CalloutBlock(
                        text = it.text,
                        tone = "warn",
                        file = source.file,
                        startLine = source.startLine,
                        endLine = source.endLine,
                    )
                }
            }
            return blocks
        }

        private fun SummaryStatement.formatted(): String {
            return "$text${evidence.joinToString("") { it.formatted() }}"
        }

        private fun SummaryEvidence.formatted(): String {
            val label = name?.let { "`$it`" }
                ?: if (endLine > startLine) "L$startLine\u2013$endLine" else "L$startLine"
            return " [$label](open:$file:$startLine)"
        }
    }
}
