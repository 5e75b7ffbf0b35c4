/*
 * Turns a page index and a focus phrase into an InspectFocusResponse by one of two routes. In the
 * model route, buildFocus makes a PromptSpec, summarizeFocus sends it with systemPrompt to a chat
 * model and returns the raw reply, and inspectFocus parses that reply through FocusBuilder into
 * sections and blocks. In the search route, searchFocus uses only the workspace's lexical search,
 * with no model call. Both routes stamp the response with the code map's snapshot.
 */
package app.overview

import com.altatix.ai.ModelJson
import com.altatix.client.response.FocusSection
import com.altatix.client.response.InspectFocusResponse
import com.altatix.client.response.block.ListBlock
import com.altatix.codemap.CodeMap
import dev.langchain4j.data.message.SystemMessage
import dev.langchain4j.data.message.UserMessage
import dev.langchain4j.model.chat.request.ChatRequest

/**
 * Drives the drill-into-focus chat flow: builds a focus description, asks the model to highlight
 * relevant items and parses its JSON reply, or answers from the lexical index search alone.
 */
class FocusInspector(
    private val codeMap: CodeMap,
    private val api: Workspace,
    private val model: LlmClient?,
) {

    /** The focus prompt for a page. */
    fun buildFocus(page: PageIndex, focus: String): PromptSpec {
        return PromptSpec("Focus: $focus", page.toText(), "page-items")
    }

    /**
     * Uses the model passed in, not the constructor's one. A reply with no text becomes an empty
     * string instead of null.
     */
    suspend fun summarizeFocus(model: LlmClient, focus: PromptSpec): String {
        val request = ChatRequest.builder()
            .messages(
                SystemMessage.from(systemPrompt),
                UserMessage.from(focus.combineAsync()),
            )
            .build()
        return model.complete("codemap-focus", request).aiMessage().text() ?: ""
    }

    /**
     * Parses the model's JSON [reply] against [page] into the items and view blocks picked for
     * [focus].
     */
    suspend fun inspectFocus(model: LlmClient, page: PageIndex, focus: String, reply: String): InspectFocusResponse {
        val json = ModelJson.parse(reply)
        val builder = FocusBuilder(page, codeMap, api)
        // Tagged "model" to tell it from the "words" search answer; modelName prefers the light
        // model name when one is set.
        return InspectFocusResponse(
            page.path, page.isFolder, focus, "model",
            builder.parseSections(json), builder.buildBlocks(json),
            modelName(model), codeMap.snapshot,
        )
    }

    /** Search-only fallback: lexical index hits scoped under the page, grouped by chapter. */
    suspend fun searchFocus(page: PageIndex, focus: String): InspectFocusResponse {
        // The trailing slash keeps folder "src/app" from matching "src/application/x.kt". The root
        // page has an empty path, so its empty prefix matches every file.
        val prefix = if (page.path.isEmpty()) "" else page.path + "/"
        // Only the top 8 hits are fetched before scoping, so a page can end up with fewer than 8
        // or none.
        val hits = api.search(focus, 8).hits
            .filter { if (page.isFolder) it.file.startsWith(prefix) else it.file == page.path }
        val marks = QueryMatcher.groupMatchesBySection(focus, page.items, hits)
        // Every chapter of the page appears, in blocksBySection key order, with empty marks when
        // no hit fell in it.
        val sections = page.blocksBySection.keys.map { section ->
            FocusSection(section, marks[section].orEmpty())
        }
        // Search hits carry no line to speak for a chapter, so their matched items show as one
        // flat list instead.
        val matchedRows = sections.flatMap { section ->
            section.marks.mapNotNull { id ->
                page.items.firstOrNull { it.section == section.section && it.id == id }?.row
            }
        }.distinctBy { it.id }
        // No model name is passed here. A single ListBlock is sent only when some row matched;
        // otherwise the blocks are empty.
        return InspectFocusResponse(
            page.path, page.isFolder, focus, "words",
            sections,
            matchedRows.takeIf { it.isNotEmpty() }?.let { listOf(ListBlock(it)) } ?: emptyList(),
            db = codeMap.snapshot,
        )
    }

    companion object {
        /**
         * Describes the sections and blocks JSON that inspectFocus later hands to FocusBuilder,
         * then appends the shared prompt rules.
         */
        val systemPrompt = ("You help a developer read one file or folder with a focus they name. " +
            "You are given the page's chapters and, under each, the items it shows,\n" +
            "one per line: `- id | name | detail | place`. Answer with JSON only:\n" +
            "{\"sections\":[{\"section\":\"<chapter>\",\"marks\":[\"<id>\",...],\"line\":\"<one sentence: what this chapter shows about the focus>\"}],\n" +
            " \"blocks\":[...]}\n" +
            "- marks: ids copied exactly from that chapter's lines, only the items that matter for the focus. " +
            "A chapter with nothing on the focus: no marks, no line.\n" +
            "- line: one short sentence that names the marked items; no line without marks.\n" +
            "- blocks: at most 3 pictures of the focus, each one of:\n" +
            "  {\"kind\":\"path\",\"symbols\":[\"<id>\",...]}  a chain of calls, in order, by function ids from the page\n" +
            "  {\"kind\":\"code\",\"file\":\"<path>\",\"startLine\":N,\"endLine\":M,\"title\":\"<few words>\"}  at most 60 lines of a file on the page\n" +
            "  {\"kind\":\"graph\",\"files\":[\"<path>\",...]}  2 to 12 files on the page; the calls between them are drawn\n" +
            "  {\"kind\":\"list\",\"items\":[\"<id>\",...]}  items of the page\n" +
            "  {\"kind\":\"activity_diagram\",\"symbol\":\"<function id>\"}  one function's paths\n" +
            "Never invent an id, a file or a line: anything not on the page is dropped. No markup, no links.\n"
            ) + PromptTemplates.sharedRules()

        /**
         * True only when ModelJson.parse returns a non-null result for the text.
         */
        fun isJsonValid(json: String) = ModelJson.parse(json) != null

        fun modelName(model: LlmClient) = model.settings().lightModel ?: model.settings().model
    }
}
