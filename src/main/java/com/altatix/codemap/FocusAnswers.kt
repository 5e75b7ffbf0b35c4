/*
 * Answers a focus question about one file or folder of a code map, with caching at two levels.
 * inspect builds the page's sections on the IO dispatcher, then either searches locally or asks
 * the LLM and marks the page from its reply. The finished answer is cached in memory by root, map
 * version, slot and model. The raw LLM reply is cached separately by a digest of the dossier and
 * model, and can also be kept on disk. register wires both caches into a registry so they can be
 * reported and cleared.
 */
package com.altatix.codemap

import app.overview.AsyncCache
import app.overview.CacheRegistry
import app.overview.DiskStore
import app.overview.ErrorFormatter
import app.overview.FocusInspector
import app.overview.Grammar
import app.overview.LlmClient
import app.overview.Notifier
import app.overview.PageIndex
import app.overview.Workspace
import com.altatix.cache.DiskPolicy
import com.altatix.cache.KeptAnswers
import com.altatix.cache.MemoryPolicy
import com.altatix.client.response.InspectFocusResponse
import com.altatix.codemap.inspect.FolderInspector
import com.altatix.codemap.inspect.references.KeptDescriptions
import com.altatix.notification.Link
import com.altatix.notification.Work
import java.time.Duration
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class FocusAnswers(
    scope: CoroutineScope,
    private val workspace: Workspace,
    private val store: CodeMapStore,
    private val notifier: Notifier,
    private val descriptions: KeptDescriptions?,
) {

    // answer cache key: root, map version, slot and model
    private data class Asked(
        val root: String,
        val version: String,
        val slot: String,
        val model: String?,
    )

    /**
     * Answers are held in memory only; register never attaches a disk store to this cache.
     */
    private val answerCache = AsyncCache<Asked, InspectFocusResponse>(
        scope,
        MemoryPolicy(200L, RECENT_TTL),
    )

    // LLM replies keyed by dossier and model; also kept on disk once register attaches a store
    private val replyCache = KeptAnswers<String>(
        scope,
        MemoryPolicy(500L, DAY_TTL),
        { it.toByteArray(Charsets.UTF_8) },
        { String(it, Charsets.UTF_8) },
        FocusInspector.Companion::isJsonValid,
    )

    suspend fun inspect(
        map: CodeMap,
        name: String,
        isDir: Boolean,
        query: String,
        llm: LlmClient?,
    ): InspectFocusResponse {
        // Model is null without an LLM, so local search answers and LLM answers never share an
        // entry.
        val model = llm?.let { FocusInspector.modelName(it) }
        // lowercase so "How" and "how" share one entry
        val slot = (if (isDir) "dir" else "file") + ":" + name + "#" + query.lowercase()
        // For a folder named src and the query "Where Is X", slot is "dir:src#where is x". Because
        // map.cacheKey is part of the key, a new map version misses every older entry.
        return answerCache.get(Asked(map.root, map.cacheKey, slot, model)) {
            // read every section of the page on the IO dispatcher
            val page = withContext(Dispatchers.IO) {
                // Folders read FolderInspector sections; files read Grammar sections, built with
                // the insights stored for this root.
                if (isDir) {
                    val inspector = FolderInspector(map, workspace, descriptions = descriptions)
                    PageIndex(
                        name, true, FolderInspector.sections.associateWith { inspector.inspectSection(name, it) },
                    )
                } else {
                    val grammar = Grammar(
                        map,
                        store.insightsByPath(map.root),
                        workspace,
                        descriptions = descriptions,
                    )
                    PageIndex(
                        name, false, Grammar.sections().associateWith { grammar.loadSection(name, it) },
                    )
                }
            }
            // Set only inside the fetch lambda, so it stays null whenever replyCache already held
            // the reply.
            var marked: InspectFocusResponse? = null
            val inspector = FocusInspector(map, workspace, llm)
            if (llm == null) {
                // without an LLM the search is local, so only the answer is cached
                withContext(Dispatchers.IO) { inspector.searchFocus(page, query) }
            } else {
                // The spec sent to the LLM keeps the query's original case. The digest is built
                // from the lowercased query, so questions differing only in case share one reply,
                // as they share one slot.
                val spec = inspector.buildFocus(page, query)
                // key the reply by the combined dossier and the model
                val digest = KeptAnswers.keyOf(
                    FocusInspector.systemPrompt, inspector.buildFocus(page, query.lowercase()).combine(), model,
                )
                val reply = replyCache.fetch(map.root, slot, digest) {
                    val handle = notifier.begin(
                        Work(
                            "codemap-focus", "Reinspect: $query", map.root,
                            Link.none(),
                        ),
                    )
                    try {
                        val answer = inspector.summarizeFocus(llm, spec)
                        marked = inspector.inspectFocus(llm, page, query, answer)
                        // Counts marks across all sections: sections with 3 and 1 marks report "4
                        // marked".
                        handle.report("${(marked?.sections ?: emptyList()).sumOf { it.marks.size }} marked")
                        answer
                    } catch (e: CancellationException) {
                        handle.cancel()
                        throw e
                    } catch (e: InterruptedException) {
                        handle.cancel()
                        throw e
                    } catch (e: Throwable) {
                        handle.fail(ErrorFormatter.format(e))
                        throw e
                    }
                }
                // a cached reply ran no marking, so mark the page from it
                marked ?: inspector.inspectFocus(llm, page, query, reply)
            }
        }
    }

    // replies also go to disk when a store is given; answers stay in memory only
    fun register(registry: CacheRegistry, disk: DiskStore?) {
        // With no disk, nothing is opened or registered here and replies stay in memory. Otherwise
        // the opened store is attached to replyCache and registered under its own name.
        disk?.open("codemap-focus-replies", 1, DiskPolicy(ARCHIVE_TTL))
            ?.also(replyCache::attach)
            ?.let { registry.register(it.name, it::report, it::clear) }
        // Both memory caches are registered whether or not a disk store was given.
        registry.register("Inspector · focus replies", { replyCache.report("Inspector · focus replies") }, replyCache::clear)
        registry.register("Inspector · focus answers", { answerCache.report("Inspector · focus answers") }, answerCache::clear)
    }

    /**
     * Durations for the answer memory policy, the reply memory policy and the reply disk policy.
     */
    companion object {
        private val RECENT_TTL = Duration.ofMinutes(30)
        private val DAY_TTL = Duration.ofHours(24)
        private val ARCHIVE_TTL = Duration.ofDays(90)
    }
}
