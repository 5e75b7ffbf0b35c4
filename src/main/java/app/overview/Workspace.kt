package app.overview

import com.altatix.client.response.FileTree
import com.altatix.client.response.FlowEdge
import com.altatix.client.response.FlowEntry
import com.altatix.client.response.GraphResponse
import com.altatix.client.response.IndexStatus
import com.altatix.client.response.IndexedFileResponse
import com.altatix.client.response.SearchResponse
import com.altatix.client.response.Span
import com.altatix.client.response.SymbolResponse
import com.altatix.client.response.TypeLink
import java.nio.file.Path
import kotlinx.coroutines.flow.Flow

/**
 * The index of the open folder: its files with their language, lines and hash, the symbols of
 * each, a call graph of functions, type links between files, entry functions, a text search, and
 * file and span reads. Paths are relative to [root], with '/'.
 */
interface Workspace {
    /** The folder open, or null. */
    fun root(): Path?

    /** "indexing" while the index is built, then "ready" with the snapshot id of what was indexed. */
    fun indexStatus(): Flow<IndexStatus>

    /** The index as it stands now; building it first when it is not built yet. */
    fun workspaceInfo(): IndexStatus

    fun indexedFiles(): List<IndexedFileResponse>

    fun tree(): FileTree

    fun typeLinks(): List<TypeLink>

    fun graph(): GraphResponse

    fun entries(): List<FlowEntry>

    fun listSymbols(path: String): List<SymbolResponse>

    fun readBytes(path: String): ByteArray

    /** Lines [startLine] to [endLine] (1-based, inclusive) of a file. */
    fun readSpan(path: String, startLine: Int, endLine: Int): Span

    /** Lines that hold [query], in any case, at most [limit]. */
    fun search(query: String, limit: Int): SearchResponse

    /** The call edges that end at the node [id]. */
    fun incomingEdges(id: String): List<FlowEdge>
}
