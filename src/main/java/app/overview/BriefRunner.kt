/*
 * Sends one streamed chat request built from a PromptSource: its body is the system message, and
 * its instruction plus the rendered context, joined by a blank line, is the user message. isReady
 * and canRun gate the runner on a root that is a directory and on settings that are available and
 * read folders.
 */
package app.overview

import com.altatix.ai.AiSettings
import com.altatix.ai.FolderRead
import dev.langchain4j.data.message.SystemMessage
import dev.langchain4j.data.message.UserMessage
import dev.langchain4j.model.chat.request.ChatRequest
import java.nio.file.Files
import java.nio.file.Path

/**
 * Runs a task through a model that reads the folder itself: the task's prompt, its instruction and
 * what it renders go in one streamed call. Only a model that reads folders can run it
 * ([AiSettings.readsFolder]); with any other, callers take their own one-request path.
 */
class BriefRunner(private val client: LlmClient, private val root: Path?) {

    fun isReady(): Boolean = root != null && canRun(client.settings(), root)

    /** The task's answer; [onToken] gets each piece as it streams in. */
    suspend fun runBrief(
        task: PromptSource,
        context: Any?,
        onToken: (String) -> Unit,
        onBrief: (FolderRead) -> Unit,
        onRestart: () -> Unit,
    ): Brief {
        val request = ChatRequest.builder()
            .messages(SystemMessage.from(task.body), UserMessage.from(task.instruction + "\n\n" + task.render(context)))
            .build()
        // Streamed pieces go to onToken as they arrive; a reply without text gives a brief whose
        // text is empty.
        return Brief(client.complete(task.taskName, request, onChunk = onToken).aiMessage().text().orEmpty())
    }

    /** A finished brief's answer. */
    class Brief(val text: String)

    companion object {
        fun canRun(settings: AiSettings, root: Path): Boolean =
            settings.available && settings.readsFolder && Files.isDirectory(root)
    }
}
