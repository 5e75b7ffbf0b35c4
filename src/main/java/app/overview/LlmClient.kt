/*
 * Hides the chat model provider behind its settings and one suspending complete call. The call
 * streams pieces to onChunk when one is given and checks cancelled while it runs.
 */
package app.overview

import com.altatix.ai.AiSettings
import dev.langchain4j.model.chat.request.ChatRequest
import dev.langchain4j.model.chat.response.ChatResponse

/** The model provider: its settings, and one chat call at a time. */
interface LlmClient {
    fun settings(): AiSettings

    /**
     * Send [request] for the feature [name] (which picks the model). With [onChunk] given the
     * answer streams in, each piece passed on as it comes; [cancelled] is asked as it goes and
     * stops the call with `AI_STOPPED`.
     */
    suspend fun complete(
        name: String,
        request: ChatRequest,
        cancelled: () -> Boolean = { false },
        onChunk: (String) -> Unit = NO_CHUNKS,
    ): ChatResponse

    companion object {
        /** The default of [complete]'s onChunk: no one reads the answer as it streams. */
        val NO_CHUNKS: (String) -> Unit = {}
    }
}
