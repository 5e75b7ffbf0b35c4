/*
 * Defines how the overview reads an indexed folder. Paths given to listSymbols, readBytes,
 * readSpan and history are the same '/'-separated paths relative to root. findSymbols looks
 * declarations up by name, while findSymbol and flowEdges take call-graph node ids. Status is
 * available both as a flow to watch and as a one-off snapshot, and fileUsages returns null until
 * the index is built.
 */
package app.overview

import com.altatix.client.response.FileTree
import com.altatix.git.history.GitCommit
import com.altatix.client.response.FileUsagesResponse
import com.altatix.client.response.FlowEdge
import com.altatix.client.response.FlowEntry
import com.altatix.client.response.FlowNode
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

    /**
     * One response entry per file in the index.
     */
    fun indexedFiles(): List<IndexedFileResponse>

    /**
     * The folder's files arranged as a tree.
     */
    fun tree(): FileTree

    /**
     * The type links between files.
     */
    fun typeLinks(): List<TypeLink>

    /**
     * The whole call graph at once; single nodes and their edges come from findSymbol and
     * flowEdges.
     */
    fun graph(): GraphResponse

    /**
     * The entry functions the index found.
     */
    fun entries(): List<FlowEntry>

    /**
     * The symbols declared in the file at this relative path.
     */
    fun listSymbols(path: String): List<SymbolResponse>

    /**
     * The raw bytes of the file at this relative path.
     */
    fun readBytes(path: String): ByteArray

    /** Lines [startLine] to [endLine] (1-based, inclusive) of a file. */
    fun readSpan(path: String, startLine: Int, endLine: Int): Span

    /** Lines that hold [query], in any case, at most [limit]. */
    fun search(query: String, limit: Int): SearchResponse

    /**
     * The declarations named [names] ("Type", "function" or "Type.member"), by name; for each, the
     * one in a file of [pathHints] first, else the first by path. Names found nowhere are left out.
     */
    fun findSymbols(names: List<String>, pathHints: List<String>): Map<String, SymbolResponse>

    /** The call-graph edges that leave the node [symbolId], or with [incoming] those that reach it. */
    fun flowEdges(symbolId: String, incoming: Boolean): List<FlowEdge>

    /** The call-graph node with this id, or null. */
    fun findSymbol(id: String): FlowNode?

    /**
     * The calls into the functions and types of [folder] ("" for all of them), grouped by calling
     * file; with [outside], only the calls from files outside it. Null while the index is built.
     */
    fun fileUsages(folder: String, outside: Boolean): FileUsagesResponse?

    /** The latest commits that changed [path], newest first. */
    fun history(path: String): List<GitCommit>
}
