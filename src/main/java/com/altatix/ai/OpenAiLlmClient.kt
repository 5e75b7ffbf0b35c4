/*
 * Chooses a model per call from the feature name and keeps one langchain4j model object per model
 * name in each of two maps. When the caller passes LlmClient.NO_CHUNKS, the call blocks on the IO
 * dispatcher; otherwise it streams, passing each piece to onChunk. Both paths turn a stop into
 * AI_STOPPED and any other error into AI_FAILED. fromEnvironment builds a client only when a base
 * URL is set.
 */
package com.altatix.ai

import app.overview.AiException
import app.overview.LlmClient
import dev.langchain4j.model.chat.ChatModel
import dev.langchain4j.model.chat.StreamingChatModel
import dev.langchain4j.model.chat.request.ChatRequest
import dev.langchain4j.model.chat.response.ChatResponse
import dev.langchain4j.model.chat.response.PartialResponse
import dev.langchain4j.model.chat.response.PartialResponseContext
import dev.langchain4j.model.chat.response.StreamingChatResponseHandler
import dev.langchain4j.model.openai.OpenAiChatModel
import dev.langchain4j.model.openai.OpenAiStreamingChatModel
import java.time.Duration
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * The model client over an OpenAI-compatible chat API (langchain4j's OpenAI module): a plain call,
 * or a streamed one when the caller reads the answer as it comes. The light model, when set,
 * answers the per-file and focus features.
 */
class OpenAiLlmClient(private val baseUrl: String, private val key: String, private val settings: AiSettings) : LlmClient {
    /**
     * Model objects are built on the first call for each model name and then reused.
     */
    private val plain = ConcurrentHashMap<String, ChatModel>()
    private val streaming = ConcurrentHashMap<String, StreamingChatModel>()

    override fun settings(): AiSettings = settings

    override suspend fun complete(
        name: String,
        request: ChatRequest,
        cancelled: () -> Boolean,
        onChunk: (String) -> Unit,
    ): ChatResponse {
        // A stop requested before the call ends it without touching the network.
        if (cancelled()) throw stopped()
        // For example, "codemap-summary" with no light model set uses the main model.
        val model = if (name in LIGHT_FEATURES) settings.lightModel ?: settings.model else settings.model
        // This is an identity check, so only that exact constant picks the blocking path; any
        // other lambda, even an empty one, streams.
        if (onChunk === LlmClient.NO_CHUNKS) {
            val chat = plain.getOrPut(model) {
                OpenAiChatModel.builder().baseUrl(baseUrl).apiKey(key).modelName(model).timeout(TIMEOUT).build()
            }
            return try {
                // runInterruptible lets coroutine cancellation interrupt the thread blocked in
                // chat.
                runInterruptible(Dispatchers.IO) { chat.chat(request) }
            } catch (error: RuntimeException) {
                // A call interrupted by a stop ends as the stop, not as a failed call.
                currentCoroutineContext().ensureActive()
                // The imported CancellationException is the same type coroutines use for
                // cancellation, so it is rethrown unchanged.
                throw if (error is CancellationException) error else failed(error)
            }
        }
        val chat = streaming.getOrPut(model) {
            OpenAiStreamingChatModel.builder().baseUrl(baseUrl).apiKey(key).modelName(model).timeout(TIMEOUT).build()
        }
        // Suspends until one of the three callbacks resumes; the isActive checks make sure only
        // the first of them resumes, since a second resume would throw.
        return suspendCancellableCoroutine { done ->
            chat.chat(request, object : StreamingChatResponseHandler {
                override fun onPartialResponse(partial: PartialResponse, context: PartialResponseContext) {
                    // A caller gone or stopping ends the stream at its next piece.
                    if (!done.isActive || cancelled()) {
                        // Cancelling the handle stops the server stream and stops further pieces
                        // from arriving.
                        context.streamingHandle().cancel()
                        if (done.isActive) done.resumeWithException(stopped())
                        return
                    }
                    onChunk(partial.text())
                }

                override fun onCompleteResponse(response: ChatResponse) {
                    if (done.isActive) done.resume(response)
                }

                override fun onError(error: Throwable) {
                    // Stream errors are wrapped as AI_FAILED, like errors from the blocking path.
                    if (done.isActive) done.resumeWithException(failed(error))
                }
            })
        }
    }

    private fun stopped() = AiException("AI_STOPPED", "The model call was stopped.")

    /** langchain4j's error (the server can't be reached, or refused the call) as the client's own. */
    private fun failed(error: Throwable) = AiException("AI_FAILED", "The model call failed: ${error.message ?: error.javaClass.simpleName}")

    companion object {
        // Calls for these feature names go to the light model when one is set.
        private val LIGHT_FEATURES = setOf("codemap-summaries", "codemap-summary", "codemap-focus")
        // Both the blocking and the streaming models get this five-minute timeout.
        private val TIMEOUT: Duration = Duration.ofMinutes(5)

        /**
         * The client the environment configures: CODEMAP_AI_BASE_URL (none: no client, AI is off),
         * CODEMAP_AI_KEY, CODEMAP_AI_MODEL (default gpt-4o-mini) and CODEMAP_AI_LIGHT_MODEL.
         */
        fun fromEnvironment(env: Map<String, String>): LlmClient? {
            // Blank values count as unset.
            fun value(name: String) = env[name]?.trim()?.ifEmpty { null }
            val baseUrl = value("CODEMAP_AI_BASE_URL") ?: return null
            val settings = AiSettings(
                available = true,
                provider = "openai",
                model = value("CODEMAP_AI_MODEL") ?: "gpt-4o-mini",
                lightModel = value("CODEMAP_AI_LIGHT_MODEL"),
                readsFolder = false,
            )
            // A missing key is passed on as an empty string.
            return OpenAiLlmClient(baseUrl, value("CODEMAP_AI_KEY") ?: "", settings)
        }
    }
}
