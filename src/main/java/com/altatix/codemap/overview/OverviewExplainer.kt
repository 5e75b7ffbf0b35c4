package com.altatix.codemap.overview

import app.overview.CodebaseBriefer
import app.overview.CodemapSkills
import app.overview.OverviewGrouper
import app.overview.EvidenceRewriter
import app.overview.TextHasher
import app.overview.WebsiteFinder
import app.overview.LlmClient
import app.overview.OverviewKeys
import app.overview.Facts
import app.overview.SectionRegistry
import app.overview.Section
import app.overview.PromptRenderer
import app.overview.PromptTemplates
import app.overview.PromptTexts
import app.overview.ResponseParser
import app.overview.SummaryVerifier
import com.altatix.ai.ModelJson
import com.altatix.client.response.OverviewLink
import com.altatix.client.response.OverviewStep
import com.altatix.codemap.SummaryEvidence
import com.altatix.codemap.SummaryStatement
import com.altatix.codemap.overview.read.Dropped
import dev.langchain4j.data.message.SystemMessage
import dev.langchain4j.data.message.UserMessage
import dev.langchain4j.model.chat.request.ChatRequest
import java.nio.file.Path
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import tools.jackson.databind.JsonNode

/**
 * Asks the model to explain the overview sections from the facts the builder gathered and
 * the source files it handed over. Each statement cites the numbered lines it rests on, and
 * a statement whose lines do not hold is dropped. The model never reads the folder itself:
 * a file it asks to see is read through [readFile], and only if it was offered.
 */
class OverviewExplainer(
    private val models: LlmClient,
    /** Reads a file of the folder being explained. */
    private val readFile: (String) -> String,
) {
    /**
     * One section, explained. Null when the section is unknown or the model gave nothing
     * that could be read. [settings] is what is known before this section runs; it decides
     * whether the section is worth asking about at all.
     */
    suspend fun explain(
        product: String,
        description: String,
        built: OverviewBuilder.Built,
        found: OverviewSources.Found,
        allowed: Set<String>,
        productSummary: String?,
        settings: Facts,
        onPartial: (Explanation) -> Unit,
    ): Explanation? {
        // The product section also reads the product website, each line numbered so it can be cited.
        val productLines =
            if (productSummary != null && product == "product") {
                // Only the product section reads the website. A site that cannot be read leaves
                // it out without an error.
                withContext(Dispatchers.IO) { WebsiteFinder.fetchSentences(productSummary) }
                    ?.let { productSummary to it }
            } else {
                null
            }
        val productFile =
            productLines?.let { (name, lines) ->
                OverviewSources.Source(
                    name,
                    lines.mapIndexed { i, ln -> "${i + 1}: $ln" }
                )
            }

        val context = ContextBuilder.buildContext(
            product,
            description,
            built,
            found,
            settings,
            listOfNotNull(productFile),
        ) ?: return null

        // For example, a heading "Config files" gives "no config files found in the folder." An
        // empty heading stays empty.
        if (context.sources.isEmpty() && context.entry.isAllowed) {
            val name = context.entry.heading.let { h ->
                if (h.isEmpty()) h else h[0].lowercase() + h.substring(1)
            }
            return Explanation(note = "Nothing to read here: no $name found in the folder.")
        }

        // A section that does not apply under these settings is not worth a question.
        if (!context.entry.isApplicable(settings)) {
            // Returned before any model call.
            return Explanation(note = context.entry.emptyMessage)
        }

        val productFiles = productLines?.let { (name, lines) -> mapOf(name to lines.joinToString("\n")) } ?: emptyMap()
        // The summary path is added so statements citing it can be checked.
        val readFrom = allowed + productFiles.keys
        val summary = context.summary
        // A first question that yields nothing readable ends the section with null. Partial
        // answers already passed on stay with the caller.
        val answer1 = askModel(context.entry, summary) { partial ->
            explainFile(product, partial, built, readFrom, productFiles, settings, context.shortNames)
                ?.let(onPartial)
        } ?: return null

        // At most four requests are looked at, and they are counted before bad ones are dropped,
        // so a refused path still uses up one of the four. Two requests for the same file with the
        // same first line count as one.
        val wanted = ModelJson.array(answer1, "need").take(4)
            .mapNotNull { toSource(it, context, readFrom) }
            .distinctBy { it.path to it.lines.firstOrNull() }
        // With nothing usable asked for, the first answer is read with the first short names.
        if (wanted.isEmpty()) return explainNode(product, answer1, built, readFrom, productFiles, settings, context.shortNames)

        // The files asked for get short names after the ones already shown.
        val allPaths = context.sources.map { it.path } + wanted.map { it.path }
        val allShortNames = EvidenceRewriter.fileKeys(allPaths)
        // The asked files take the short names after the first sources.size entries, so
        // newShortNames[i] pairs with wanted[i] only while fileKeys keeps the order of the paths
        // it is given, with one entry per path.
        val newShortNames = allShortNames.entries.drop(context.sources.size).map { it.key }

        val briefing = StringBuilder()
        briefing.append(summary)
        // Requests in the second answer are never read, so there is no third round.
        briefing.append('\n')
            .append("You asked to see more. Here it is, each with its own short name. Answer again in full, with everything you now know; do not ask again:")
            .append('\n')
        wanted.forEachIndexed { i, source ->
            briefing.append('\n').append("${newShortNames[i]} = ${source.path}:").append('\n')
            for (ln in source.lines) {
                briefing.append(ln).append('\n')
            }
        }
        val briefingText = briefing.toString()
        // The second answer may cite by allShortNames, which still covers the files shown the
        // first time.
        val answer2 = askModel(context.entry, briefingText) { partial ->
            explainFile(product, partial, built, readFrom, productFiles, settings, allShortNames)
                ?.let(onPartial)
        }
        // Without a second answer the first one stands; either way the files it asked for stay listed.
        val explanation = answer2?.let { explainNode(product, it, built, readFrom, productFiles, settings, allShortNames) }
            ?: explainNode(product, answer1, built, readFrom, productFiles, settings, context.shortNames)
        // A file asked for twice, with different sections, is listed once.
        return explanation.copy(asked = wanted.map { it.path }.distinct())
    }

    /**
     * Every section from one brief of the codebase. Where the codebase has more than 30
     * endpoint groups and the use cases cover less than half of them, the use cases are
     * asked again on their own, against the features the product section kept.
     */
    suspend fun explain(
        root: Path,
        description: String,
        built: OverviewBuilder.Built,
        found: OverviewSources.Found,
        allowed: Set<String>,
        productSummary: String?,
        settings: Facts,
        onPartial: (Map<String, Explanation>) -> Unit,
    ): Map<String, Explanation>? {
        // Here the summary is read for every section, since one brief covers them all.
        val productLines =
            productSummary?.let { name ->
                withContext(Dispatchers.IO) { WebsiteFinder.fetchSentences(name) }
                    ?.let { name to it }
            }
        val fileContents = productLines?.let { (name, lines) -> mapOf(name to lines.joinToString("\n")) } ?: emptyMap()
        val readFrom = allowed + fileContents.keys
        val entry = CodemapSkills.overview
        val question = PromptRenderer.renderOverview(description, built, found, settings, productLines)

        val briefer = CodebaseBriefer(models, root)
        val answer = briefer.generate(
            entry,
            question,
            "repository-brief",
            400L,
        ) { partial ->
            explainParts(partial, built, readFrom, fileContents, settings)?.let(onPartial)
        }

        val results = explainParts(answer, built, readFrom, fileContents, settings)
            ?.toMutableMap() ?: return null

        val total = OverviewGrouper.buildOverviewGroups(built.endpoints, built.entries).size
        // A missing use case section counts as zero routed groups.
        val routed = results["usecases"]?.groups?.size ?: 0
        // With 40 groups and 15 routed, 30 < 40, so the use cases are asked again. With 20 routed,
        // 40 >= 40, so the brief stands. At 30 groups or fewer there is never a retry.
        if (total <= 30 || routed * 2 >= total) return results
        val promised = (results["product"]?.features ?: emptyList()).map { it.text }
        // The retry gets no product summary. The features the product section kept go in as
        // promises instead.
        val retried = explain(
            "usecases",
            description,
            built,
            found,
            readFrom,
            null,
            settings.with(OverviewKeys.promisedKey, promised),
        ) { onPartial(results + ("usecases" to it)) }
        // The second try is kept only if it found more groups.
        if (retried != null && retried.groups.size > routed) {
            // Only a strictly larger number of groups replaces the brief's use cases. Partial
            // results sent during the retry are not taken back.
            results["usecases"] = retried
        }
        return results
    }

    /** Reads the brief into one Explanation per section. Sections unlocked by others are written
     *  against the features those kept. Null is a reply nothing could be read out of. */
    fun explainParts(
        answer: String,
        built: OverviewBuilder.Built,
        allowed: Set<String>,
        productFile: Map<String, String>,
        settings: Facts,
    ): Map<String, Explanation>? {
        val root = ResponseParser.parseLines(answer, CodemapSkills.overview.tags) ?: return null
        val answers = LinkedHashMap<String, Explanation>()
        SectionRegistry.sections.filter { it.optionalNames.isEmpty() }.forEach {
            answers[it.part] = explainNode(it.part, root, built, allowed, productFile, settings)
        }
        // These run after every section that unlocks nothing, so those features are already in
        // answers. A section unlocked only by another unlocked section sees its features only if
        // that section comes earlier in the catalog.
        SectionRegistry.sections.filter { it.optionalNames.isNotEmpty() }.forEach { s ->
            val kept = s.optionalNames.flatMap { answers[it]?.features ?: emptyList() }.map { it.text }
            val scoped = settings.with(OverviewKeys.promisedKey, kept)
            // A section that does not apply under the scoped settings gets its empty note without
            // being read.
            answers[s.part] = if (!s.isApplicable(scoped)) {
                Explanation(note = s.emptyMessage)
            } else {
                explainNode(s.part, root, built, allowed, productFile, scoped)
            }
        }
        return answers
    }

    /** Reads a parsed answer into an [Explanation], keeping only statements that hold
     *  against the lines they cite, and carrying the counts of what was written and kept. */
    fun explainNode(
        product: String,
        root: JsonNode,
        built: OverviewBuilder.Built,
        allowed: Set<String>,
        productFile: Map<String, String> = emptyMap(),
        settings: Facts = Facts.empty(),
        fileKeys: Map<String, String> = emptyMap(),
    ): Explanation {
        // An unknown part gives an empty Explanation, with no note.
        val entry = SectionRegistry.findSection(product) ?: return Explanation()
        // Short names go back to real paths before anything looks at a file.
        val path = EvidenceRewriter.remapEvidence(root, fileKeys, allowed)
        val files = HashSet<String>()
        // Only cited files that are in allowed get content. Any other cited path is never read.
        collectFiles(allowed, files, path)
        val contentMap = files.associateWith { p ->
            productFile[p] ?: runCatching { readFile(p) }.getOrDefault("")
        }
        val checker = SummaryVerifier(built, settings, contentMap, productFile.keys)
        val tested = entry.explain(path, checker)
        val note =
            when {
                !tested.empty          -> null
                checker.written == 0 -> "The reader found nothing to say in what it was shown."
                else                 -> "None of the ${checker.written} statements the reader wrote held against the lines it cited, so nothing was kept."
            }
        // A note set by entry.explain is always replaced here, and it stays null while anything
        // was kept.
        return tested.copy(
            note = note,
            written = checker.written,
            kept = checker.kept,
            rejected = checker.dropped.toList(),
            unnamed = checker.unnamed,
            compound = checker.compound,
        )
    }

    /** Reads a partial, streamed answer the same way as a finished one. */
    private fun explainFile(
        occasion: String,
        stream: String,
        built: OverviewBuilder.Built,
        allowed: Set<String>,
        productFile: Map<String, String>,
        settings: Facts,
        fileKeys: Map<String, String>,
    ): Explanation? {
        val entry = SectionRegistry.findSection(occasion) ?: return null
        // A stream that cannot be parsed yet gives null, and nothing is passed on for that chunk.
        val root = ResponseParser.parseLines(stream, entry.excludedNames) ?: return null
        return explainNode(occasion, root, built, allowed, productFile, settings, fileKeys)
    }

    /**
     * One file the model asked to see, or null. Only a file this question offered and that
     * is allowed is read; with a named section only that part of the file is given.
     */
    private fun toSource(n: JsonNode, context: SourceContext, allowed: Set<String>): OverviewSources.Source? {
        val path = ModelJson.text(n, "file")?.trim() ?: return null
        // A path must be both offered for this question and allowed.
        if (path !in context.allowedFiles) return null
        if (path !in allowed) return null

        // A file that cannot be read is skipped rather than failing the answer.
        val content = runCatching { readFile(path) }.getOrNull() ?: return null
        // A blank section name counts as none, so the whole file is numbered.
        val named = ModelJson.text(n, "section")?.trim()?.ifEmpty { null }
        return if (named != null) {
            OverviewSources.section(path, content, named)
        } else {
            OverviewSources.numbered(path, content)
        }
    }

    /** Keeps the first paragraph of the question as it is and wraps the rest. */
    private suspend fun fixSummary(summary: String): String =
        summary.substringBefore("\n\n") + "\n\n" + PromptTemplates.wrap(summary.substringAfter("\n\n"), "repository")

    /** One question to the model, streamed; [onPartial] gets what has been answered so far. */
    private suspend fun askModel(entry: Section, summary: String, onPartial: (String) -> Unit): JsonNode? {
        // Taken here because the cancelled check runs outside this coroutine. The model call stops
        // once this coroutine is no longer active.
        val ctx = coroutineContext
        val chatReq = ChatRequest.builder()
            .messages(
                SystemMessage.from(
                    entry.prompt + "\n\n" + PromptTemplates.sharedRules(),
                ),
                UserMessage.from(fixSummary(summary)),
            )
            .build()

        val answer = StringBuilder()
        var lastLines = 0
        var lastEmit = 0L
        val onChunk =
            { piece: String ->
                answer.append(piece)
                val now = System.currentTimeMillis()
                val n = ResponseParser.countLines(answer)
                // A partial answer is passed on only with new lines, at most every 400 ms.
                if (n > lastLines && now - lastEmit >= 400L) {
                    // lastEmit starts at 0, so the first chunk that completes a line is passed on
                    // at once. Counts and time are updated before onPartial runs.
                    lastLines = n
                    lastEmit = now
                    // Only complete lines are passed on. A failing onPartial is swallowed so the
                    // stream keeps running.
                    runCatching { onPartial(ResponseParser.trimToLastLine(answer)) }
                }
                Unit
            }
        val response = models.complete("codemap-overview", chatReq, cancelled = { !ctx.isActive }, onChunk = onChunk)
        val text = response.aiMessage().text() ?: ""
        return ResponseParser.parseLines(text, entry.excludedNames)
    }

    /** Walks a JSON reply and collects every "file" value that is in [allowed]. */
    private fun collectFiles(allowed: Set<String>, into: HashSet<String>, node: JsonNode?) {
        if (node == null) return
        when {
            node.isObject -> {
                val file = ModelJson.text(node, "file")
                // A "file" value outside allowed is not collected, but its children are still
                // walked. Scalars end the walk.
                if (file != null && file in allowed) into.add(file)
                for (e in node.properties()) {
                    collectFiles(allowed, into, e.value)
                }
            }
            node.isArray -> for (c in node) collectFiles(allowed, into, c)
        }
    }

    /**
     * Named, so callers reach buildContext as ContextBuilder.buildContext.
     */
    companion object ContextBuilder {
        private val stanceWords = listOf("never", "must", "avoid", "prefer")

        /** The stances a rule may be written with. */
        val stances: List<String> get() = stanceWords

        /**
         * Read from the catalog again on each access.
         */
        val topics: List<String> get() = SectionRegistry.partNames

        /** The question for one section, or null for a part that does not exist. */
        fun buildContext(
            part: String,
            description: String,
            built: OverviewBuilder.Built,
            found: OverviewSources.Found,
            settings: Facts = Facts.empty(),
            extra: List<OverviewSources.Source> = emptyList(),
        ): SourceContext? {
            // An unknown part gives null, which ends explain before any model call.
            val entry = SectionRegistry.findSection(part) ?: return null
            val catalog = entry.getSources(found) + extra
            // Short names cover the extra files too, so the product summary can be cited like any
            // file shown.
            val files = EvidenceRewriter.fileKeys(catalog.map { it.path })
            // A file shown with a closing "(The ..." line may still be asked for.
            val directlyRead = catalog
                .filter {
                    // Leading spaces are ignored, and an empty file never matches.
                    it.lines.lastOrNull()?.trimStart()?.startsWith("(The ") == true
                }
                .map { it.path }
            val viewable = found.unshown(part) + directlyRead
            val prompt = buildPrompt(
                entry, description, built, catalog, files,
                entry.getCatalog(found), entry.buildSummary(settings), viewable.isNotEmpty(),
            )
            return SourceContext(
                entry,
                prompt,
                files,
                catalog,
                viewable,
            )
        }

        private fun buildPrompt(
            entry: Section,
            description: String,
            built: OverviewBuilder.Built,
            sources: List<OverviewSources.Source>,
            shortNames: Map<String, String>,
            catalog: List<String>,
            summary: List<String>,
            hasAllowed: Boolean,
        ): String {
            // Short names are keyed by name; the files below are looked up by path.
            val nameOf = shortNames.entries.associate { (name, path) -> path to name }
            val out =
                buildString {
                    append("Read the codebase below.").append('\n').append('\n')
                    append("The codebase $description.").append('\n').append('\n')
                    // Only sections that use facts get stacks, routes, outside services and
                    // traits. The others see id, kind and folder only.
                    if (entry.isEnabled) {
                        append("Its apps (id | kind | folder | stack | HTTP routes):").append('\n')
                        for (d in built.apps) {
                            // An empty folder path is the root app.
                            val place = if (d.path.isEmpty()) "(root)" else d.path
                            append("- ${d.id} | ${d.kind} | $place | ${d.stack.joinToString(", ") { it.name }} | ${d.routes}")
                            append('\n')
                        }
                        if (built.externals.isNotEmpty()) {
                            append('\n').append("Outside services the apps use (id | name | used by):").append('\n')
                            for (e in built.externals) {
                                append("- ext:${e.id} | ${e.name} | ${e.apps.joinToString(", ")}")
                                append('\n')
                            }
                        }
                        if (built.tags.isNotEmpty()) {
                            append('\n').append("Traits read from the code: ${built.tags.joinToString("; ") { "${it.label} (${it.detail})" }}")
                                .append('\n')
                        }
                    } else {
                        append("Its apps (id | kind | folder):").append('\n')
                        for (d in built.apps) {
                            val place = if (d.path.isEmpty()) "(root)" else d.path
                            append("- ${d.id} | ${d.kind} | $place").append('\n')
                        }
                    }
                    if (summary.isNotEmpty()) {
                        append('\n')
                        summary.forEach {
                            append(it)
                            append('\n')
                        }
                    }
                    if (sources.isNotEmpty() || entry.isAllowed) {
                        append('\n').append(
                            entry.heading + ". Each file has a short name to cite it by, and each line its number in the file:",
                        ).append('\n')
                        // Shown only for an allowed section with no files, since otherwise the
                        // heading appears only when there are files.
                        if (sources.isEmpty()) append("(none found)").append('\n')
                    }
                    for (d in sources) {
                        append('\n').append("${nameOf[d.path]} = ${d.path}:").append('\n')
                        for (ln in d.lines) {
                            append(ln)
                            append('\n')
                        }
                    }
                    if (catalog.isNotEmpty()) {
                        append('\n').append("Other files, not shown (path — title):").append('\n')
                        for (path in catalog) {
                            append("- $path")
                            append('\n')
                        }
                    }
                    // The closing text is added only when at least one file may be asked for.
                    if (hasAllowed) {
                        append('\n').append(PromptTexts.NEED_PROMPT).append('\n')
                    }
                }
            return out
        }
    }

    /** What one section's question is made of: the part, the question text, the short names of
     *  the files shown, those files, and the files the model may ask to see. */
    class SourceContext(
        val entry: Section,
        val summary: String,
        val shortNames: Map<String, String>,
        val sources: List<OverviewSources.Source>,
        val allowedFiles: Set<String>,
    ) {
        /**
         * Any change to the prompt or to the question gives a new key.
         */
        val cacheKey: String get() = TextHasher.hashKey(entry.prompt + "\n" + summary)
    }

    data class Term(val term: String = "", val meaning: SummaryStatement = SummaryStatement())
    data class UseCaseWords(val text: String = "", val who: String? = null, val title: String? = null)
    data class GroupWords(val key: String = "", val name: String = "", val what: String = "")
    data class AppWords(
        val id: String = "",
        val role: String = "",
        val what: String = "",
        val evidence: List<SummaryEvidence> = emptyList(),
    )
    data class RuleWords(val text: String = "", val stance: String? = null, val topic: String? = null)

    /**
     * What the model wrote for one section, after it was checked against the files it cited,
     * with the counts of what was written and what was kept.
     */
    data class Explanation(
        val problem: List<SummaryStatement> = emptyList(),
        val audience: String? = null,
        val features: List<SummaryStatement> = emptyList(),
        val domain: List<Term> = emptyList(),
        val workflows: List<SummaryStatement> = emptyList(),
        val style: List<SummaryStatement> = emptyList(),
        val apps: List<AppWords> = emptyList(),
        val links: List<OverviewLink> = emptyList(),
        val rules: List<SummaryStatement> = emptyList(),
        val contribute: List<OverviewStep> = emptyList(),
        val delivery: List<SummaryStatement> = emptyList(),
        val environments: List<Term> = emptyList(),
        val config: List<SummaryStatement> = emptyList(),
        val settings: List<Term> = emptyList(),
        /** Why this section says nothing, when it says nothing. */
        val note: String? = null,
        /** What was written before anything was thrown away. */
        val written: Int = 0,
        val kept: Int = 0,
        val dropped: List<String> = emptyList(),
        val rejected: List<Dropped> = emptyList(),
        val unnamed: Int = 0,
        val compound: Int = 0,
        val groups: List<GroupWords> = emptyList(),
        val matches: List<Match> = emptyList(),
        /** The files it asked to see and was shown. */
        val asked: List<String> = emptyList(),
        val useCaseWords: List<UseCaseWords> = emptyList(),
        val ruleWords: List<RuleWords> = emptyList(),
    ) {
        // Audience, matches, use case words and rule words do not count here. A section holding
        // only those is empty, so explainNode gives it a note.
        val empty: Boolean
            get() =
                problem.isEmpty() && features.isEmpty() && apps.isEmpty() &&
                    style.isEmpty() && rules.isEmpty() && contribute.isEmpty() &&
                    domain.isEmpty() && workflows.isEmpty() && delivery.isEmpty() &&
                    environments.isEmpty() && config.isEmpty() && settings.isEmpty() &&
                    links.isEmpty() && groups.isEmpty()

        /** How many statements this section holds. */
        val size: Int
            get() = problem.size + features.size + workflows.size + domain.size +
                style.size + rules.size + delivery.size + config.size +
                environments.size + settings.size + apps.size

        /** Fills each empty field from [other] and keeps the use cases of both, without repeats. */
        fun with(other: Explanation): Explanation =
            Explanation(
                problem = problem.ifEmpty { other.problem },
                audience = audience ?: other.audience,
                features = features.ifEmpty { other.features },
                domain = domain.ifEmpty { other.domain },
                workflows = workflows.ifEmpty { other.workflows },
                style = style.ifEmpty { other.style },
                apps = apps.ifEmpty { other.apps },
                links = links.ifEmpty { other.links },
                rules = rules.ifEmpty { other.rules },
                contribute = contribute.ifEmpty { other.contribute },
                delivery = delivery.ifEmpty { other.delivery },
                environments = environments.ifEmpty { other.environments },
                config = config.ifEmpty { other.config },
                settings = settings.ifEmpty { other.settings },
                groups = groups.ifEmpty { other.groups },
                matches = matches.ifEmpty { other.matches },
                useCaseWords = (useCaseWords + other.useCaseWords).distinctBy { it.text },
                ruleWords = ruleWords.ifEmpty { other.ruleWords },
            )

        /** Runs every statement through [check], which may trim its evidence or drop it. */
        fun checked(check: (SummaryStatement) -> SummaryStatement?): Explanation {
            // A term whose meaning fails the check is dropped. Otherwise it keeps its words with
            // the checked meaning.
            fun List<Term>.terms() = mapNotNull { p -> check(p.meaning)?.let { p.copy(meaning = it) } }
            // Links, contribution steps, groups, audience and the counts pass through unchecked.
            return copy(
                problem = problem.mapNotNull(check),
                features = features.mapNotNull(check),
                workflows = workflows.mapNotNull(check),
                domain = domain.terms(),
                style = style.mapNotNull(check),
                apps =
                    apps.mapNotNull { a ->
                        if (a.evidence.isEmpty()) {
                            // An app with no evidence is kept without a check.
                            a
                        } else {
                            // An app is checked on what it does. Its role and words stay, and only
                            // the evidence may be trimmed.
                            check(SummaryStatement(a.what, a.evidence))?.let { a.copy(evidence = it.evidence) }
                        }
                    },
                rules = rules.mapNotNull(check),
                delivery = delivery.mapNotNull(check),
                config = config.mapNotNull(check),
                environments = environments.terms(),
                settings = settings.terms(),
            )
        }
    }

    data class Match(
        val promise: String = "",
        val groups: List<String> = emptyList(),
    )
}
