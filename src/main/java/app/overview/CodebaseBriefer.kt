package app.overview

import com.altatix.ai.FolderRead
import java.nio.file.Path

/**
 * The base for codemap AI calls: one read of the folder, accumulated into a brief by
 * [BriefRunner], then a single streamed answer from the right skill.
 *
 * Stateless apart from the runner: the caller passes the template and what it renders.
 *
 * @param client the chat client requests go through.
 * @param root the folder being described, if any.
 */
internal class CodebaseBriefer(
    client: LlmClient,
    root: Path?,
) {

    /** The shared read machine; see [BriefRunner]. */
    private val session: BriefRunner = BriefRunner(client, root)

    /** Whether the model will read at all. */
    fun isReady(): Boolean = session.isReady()

    /**
     * Produce the generated answer of one [template] for [context].
     *
     * @param template which task to generate.
     * @param context what the template renders.
     * @param key the label the task files under.
     * @param idleMs the least time between two [onToken] calls.
     * @param onProgress each folder read, as it happens.
     * @param onToken the answer so far, each time a new line has come in.
     * @return the model's answer text.
     */
    suspend fun <C> generate(
        template: PromptTemplate<in C>,
        context: C,
        key: String = "codebase-brief",
        idleMs: Long = 400L,
        onProgress: (FolderRead) -> Unit = {},
        onToken: (String) -> Unit = {},
    ): String {
        val task = BriefTask(template, key)
        val answer = StringBuilder()
        // lastEmitMs starts at 0, so the first new line is passed on at once for any usual idleMs.
        // With Long.MAX_VALUE, `now - 0` never reaches it and onToken is never called, which is
        // what generateQuietly relies on.
        var emittedLines = 0
        var lastEmitMs = 0L

        val result =
            session.runBrief(
                task = task,
                context = context,
                onToken = { delta ->
                    // Pass the answer on only when it has gained a line and [idleMs] has
                    // passed since the last time; a failing callback does not stop the read.
                    answer.append(delta)
                    val now = System.currentTimeMillis()
                    val lineCount = ResponseParser.countLines(answer)
                    if (lineCount > emittedLines && now - lastEmitMs >= idleMs) {
                        // The counters move before the callback runs, so a callback that throws
                        // still counts as emitted and is not retried for the same line.
                        emittedLines = lineCount
                        lastEmitMs = now
                        runCatching { onToken(ResponseParser.trimToLastLine(answer)) }
                    }
                },
                onBrief = onProgress,
                onRestart = {
                    // The runner starts over: the text streamed so far is dropped.
                    answer.setLength(0)
                    emittedLines = 0
                },
            )
        // This is the runner's text, not `answer`. The builder only feeds onToken and is cleared
        // on restart, while lastEmitMs is not, so after a restart the next pass still waits
        // idleMs.
        return result.text
    }

    /**
     * Produce the generated answer of one [template] for [context] without passing on
     * streamed text.
     */
    suspend fun <C> generateQuietly(
        template: PromptTemplate<in C>,
        context: C,
        key: String = "codebase-brief",
        onProgress: (FolderRead) -> Unit = {},
    ): String = generate(template, context, key, Long.MAX_VALUE, onProgress)

    /** A generation task: one skill plus the label it files under. */
    private class BriefTask<C>(
        private val template: PromptTemplate<in C>,
        override val taskName: String,
    ) : PromptSource {
        // purpose comes from the template, but the instruction is the same fixed sentence for
        // every codemap task.
        override val purpose: String = template.purpose
        override val instruction: String = INSTRUCTION
        override val body: String get() = template.template

        override fun render(context: Any?): String = template.render(context as C)
    }

    companion object {
        /** The fixed sentence every codemap task gives with its brief. */
        private const val INSTRUCTION = "Read the codebase brief below and follow your instructions."
    }
}
