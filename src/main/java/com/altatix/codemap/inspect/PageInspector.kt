/*
 * Answers a page request for a file or folder by handing it to a folder inspector or to Grammar,
 * both built fresh on each call from the code map, stored summaries and kept descriptions. The
 * summary section fills the summary and leaves the blocks empty. Any other section fills the
 * blocks and leaves the summary null.
 */
package com.altatix.codemap.inspect

import app.overview.Grammar
import app.overview.LlmClient
import app.overview.Workspace
import com.altatix.client.response.InspectResponse
import com.altatix.codemap.CodeMap
import com.altatix.codemap.CodeMapStore
import com.altatix.codemap.inspect.references.KeptDescriptions

/** The page of a file or folder: its summary card, or one of its sections, from the folder or the file inspector. */
class PageInspector(
    private val workspace: Workspace,
    private val store: CodeMapStore,
    private val descriptions: KeptDescriptions?,
    private val models: LlmClient? = null,
) {
    /** [section] "summary" gives the summary card; any other name, that section's blocks. [accurate] changes nothing here. */
    suspend fun inspect(map: CodeMap, path: String, isDir: Boolean, section: String, accurate: Boolean = false): InspectResponse {
        // Model wording is on only when a client exists and its settings report it available. A
        // missing client or missing settings leave it off.
        val ai = models?.settings()?.available == true
        // File summaries are looked up with false as the third argument and folder summaries with
        // true. The folder inspector gets both lookups.
        val fileSummary = { file: String -> store.findSummary(map.root, file, false) }
        if (isDir) {
            val folder = FolderInspector(map, workspace, ai, { store.findSummary(map.root, it, true) }, fileSummary, descriptions)
            return if (section == "summary") {
                InspectResponse(path, true, section, folder.summarize(path), emptyList())
            } else {
                InspectResponse(path, true, section, null, folder.inspectSection(path, section))
            }
        }
        // Unlike the folder inspector, Grammar also gets the stored insights for the map's root.
        val file = Grammar(map, store.insightsByPath(map.root), workspace, ai, fileSummary, descriptions)
        return if (section == "summary") {
            InspectResponse(path, false, section, file.summarizeFile(path), emptyList())
        } else {
            InspectResponse(path, false, section, null, file.loadSection(path, section))
        }
    }
}
