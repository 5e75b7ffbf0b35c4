/*
 * Derives relations and summary tags for the apps of one repository from apps, endpoints and
 * technologies already detected. External technologies are grouped by id first, and
 * linkExternalUses must be given that grouping over the same app list. REST links come from
 * matching server path prefixes against string literals in client files read through ProjectFiles.
 * buildTags condenses app kinds, externals, infra stacks and CI findings into short labelled tags,
 * most of them citing a file.
 */
package app.overview

import com.altatix.apidoc.ApiEndpoint
import com.altatix.client.response.KnowledgeEvidence
import com.altatix.client.response.OverviewApp
import com.altatix.client.response.OverviewExternal
import com.altatix.client.response.OverviewLink
import com.altatix.client.response.OverviewTag
import com.altatix.client.response.OverviewTech
import com.altatix.codemap.MapFile

class AppRelations(private val project: ProjectFiles, private val index: CodeIndex) {

    /**
     * Orders files by path in plain string order, so uppercase letters sort before lowercase ones.
     */
    class PathComparator<T> : Comparator<MapFile> {
        override fun compare(a: MapFile, b: MapFile) = compareValues(a.path, b.path)
    }

    /** Groups the given technologies by id across all non-infra apps, with the
     *  distinct ids of the apps that use each one. */
    fun collectExternals(apps: List<OverviewApp>, ids: Set<String>): List<OverviewExternal> {
        // Insertion order keeps externals in first-seen order, and the first app's tech object
        // supplies the name, role and icon.
        val names = LinkedHashMap<String, Pair<OverviewTech, MutableList<String>>>()
        for (app in apps) {
            // Infra apps are skipped, so a technology that only infra apps use produces no
            // external.
            if (app.kind == "infra") continue
            for (tech in app.stack) {
                if (tech.id !in ids) continue
                names.getOrPut(tech.id) { tech to mutableListOf() }.second.add(app.id)
            }
        }
        // An app listing the same technology twice is added twice above, so distinct() removes the
        // repeats.
        return names.values.map { (tech, used) ->
            OverviewExternal(tech.id, tech.name, tech.role, tech.icon, used.distinct())
        }
    }

    /**
     * Links every app to each external technology it uses. The label comes
     * from the technology id, else from its role, else is "uses"; the
     * evidence is the line where the app declares the technology.
     */
    fun linkExternalUses(apps: List<OverviewApp>, externals: List<OverviewExternal>): List<OverviewLink> {
        val links = mutableListOf<OverviewLink>()
        for (external in externals) {
            val extId = external.id
            val role = external.role
            for (appId in external.apps) {
                // Both first() calls throw when the id is absent, so externals must come from
                // collectExternals over these same apps, which only records ids found in each
                // app's stack.
                val app = apps.first { it.id == appId }
                val tech = app.stack.first { it.id == extId }
                // Precedence is techLabels, then roleLabels, then "uses": "redis" gives "cache",
                // while an unlisted data technology gives "stores".
                links.add(OverviewLink(appId, "ext:$extId", techLabels[extId] ?: roleLabels[role] ?: "uses",
                    "structural", KnowledgeEvidence(tech.file, tech.line, tech.line, tech.name)))
            }
        }
        return links
    }

    fun linkRestCalls(apps: List<OverviewApp>, endpoints: Map<String, List<ApiEndpoint>>): List<OverviewLink> {
        // Each server with routes is reduced to the fixed path prefixes of its
        // endpoints; a client app is linked to a server when one of its files
        // contains a string literal matching one of those prefixes.
        val servers = apps.filter { it.kind == "server" && it.routes > 0 }
        // Endpoints are keyed by the server's path, so a server whose path has no entry gets no
        // prefixes and is dropped by filterValues.
        val prefixes = servers.associateWith { app ->
            val specs = endpoints[app.path].orEmpty()
            specs.mapNotNull { spec ->
                val parts = spec.path.split('/').filter { it.isNotEmpty() }
                // For example, /api/v1/users/{id} keeps api, v1 and users and gives
                // "/api/v1/users". /api/v1/users is all fixed and three segments long, so it gives
                // "/api/v1". /api/users gives "/api/users", and /health gives nothing.
                val fixed = parts.takeWhile { !it.startsWith("{") && !it.startsWith(":") && it != "*" }
                // A path with no placeholders longer than two segments loses
                // its last segment; roots shorter than two segments are dropped.
                val root = if (fixed.size == parts.size && fixed.size > 2) fixed.dropLast(1) else fixed
                if (root.size >= 2) "/" + root.joinToString("/") else null
            }.toSet()
        }.filterValues { it.isNotEmpty() }
        // With no usable prefixes there is nothing to match, and no file contents are read.
        if (prefixes.isEmpty()) return emptyList()

        val links = mutableListOf<OverviewLink>()
        for (app in apps) {
            // Servers, infra, tests and libraries are never treated as clients, so only other app
            // kinds can gain a REST link.
            if (app.kind in setOf("server", "infra", "tests", "library")) continue
            // Sorting by path makes the cited evidence the alphabetically first matching file, so
            // repeated runs agree.
            val files = index.filesIn(listOf(app.path)).sortedWith(PathComparator<MapFile>())
            // A client gets at most one REST link per server, however many of its files match.
            for ((server, pre) in prefixes) {
                if (server.id == app.id) continue
                // The sequence is lazy, so files are scanned only until one yields evidence.
                val evidence = files.asSequence()
                    .mapNotNull { findEvidence(it, pre) }
                    .firstOrNull() ?: continue
                links.add(OverviewLink(app.id, server.id, "REST", "structural", evidence))
            }
        }
        return links
    }

    private fun findEvidence(file: MapFile, prefixes: Set<String>): KnowledgeEvidence? {
        // A file is read only while no earlier file of this client has matched the current server.
        val content = project.contentOf(file.path)
        // A plain substring check rejects most files before the costlier literal scan.
        if (prefixes.none { it in content }) return null
        // Files without a known language cannot be scanned for literals and give no evidence.
        val language = file.language ?: return null
        // The first string literal in the file that matches one of the prefixes.
        val (literal, line) = SourceScanner.findStringLiterals(language, content)
            .firstOrNull { (literal, _) -> prefixes.any { prefix -> SourceScanner.isSameOrUnder(literal, prefix) } }
            ?: return null
        // The literal's line is both the start and the end of the evidence, and the matched
        // literal is its text.
        return KnowledgeEvidence(file.path, line, line, literal)
    }

    // ---- tags ---------------------------------------------------------------

    fun buildTags(apps: List<OverviewApp>, externals: List<OverviewExternal>,
                  repoKind: String, samples: Int): List<OverviewTag> {
        val tags = mutableListOf<OverviewTag>()
        // Deployable apps exclude the infra, tests and library kinds; every other kind counts
        // toward the Monorepo tag.
        val deployable = apps.filter { it.kind !in setOf("infra", "tests", "library") }

        // Library packages are tagged on their own, citing the first package's source.
        val packages = apps.filter { it.kind == "library" }
        if (packages.isNotEmpty())
            // For example, three library apps in a library repository give "3 packages made to be
            // installed by others: what this repository ships".
            tags.add(OverviewTag(
                if (repoKind == "library") "Library" else "Packages",
                "${packages.size} package${if (packages.size == 1) "" else "s"} " +
                    "made to be installed by others" +
                    (if (repoKind == "library") ": what this repository ships" else ", beside the apps"),
                packages.first().decidedBy))

        if (deployable.size >= 2)
            tags.add(OverviewTag("Monorepo", "${deployable.size} apps in one repository"))

        val servers = apps.filter { it.kind == "server" }
        val routes = servers.sumOf { it.routes }
        if (routes > 0)
            // routes > 0 implies at least one server, so first() cannot fail.
            tags.add(OverviewTag("HTTP API", "$routes routes in ${servers.joinToString(", ") { it.name }}",
                KnowledgeEvidence(servers.first().buildFile, 1, 1)))
        // Exactly one server with eight or more libraries counts as a modular monolith; one
        // smaller server gets neither tag.
        if (servers.size == 1 && servers.single().libraries.size >= 8)
            tags.add(OverviewTag("Modular monolith", "one server built from ${servers.single().libraries.size} modules"))
        else if (servers.size >= 2)
            // Two or more servers always get Several services, whatever their library counts.
            tags.add(OverviewTag("Several services", "${servers.size} servers: ${servers.joinToString(", ") { it.name }}"))

        val workers = apps.filter { it.kind == "worker" }
        if (workers.isNotEmpty())
            tags.add(OverviewTag("Background work", workers.joinToString(", ") { it.name }))

        // Realtime names come from externals with the realtime role, plus WebSocket when the apps
        // together count at least one socket.
        val realtime = externals.filter { it.role == "realtime" }.map { it.name } +
            (if (apps.sumOf { it.sockets } > 0) listOf("WebSocket") else emptyList())
        if (realtime.isNotEmpty())
            // distinct() drops a realtime external that is itself named "WebSocket".
            tags.add(OverviewTag("Realtime", realtime.distinct().joinToString(", ")))

        // The Data, Queues and AI tags each list external names by role, and each is left out when
        // no external has that role.
        externals.filter { it.role == "data" }.map { it.name }.takeIf { it.isNotEmpty() }
            ?.let { tags.add(OverviewTag("Data", it.joinToString(", "))) }
        externals.filter { it.role == "messaging" }.map { it.name }.takeIf { it.isNotEmpty() }
            ?.let { tags.add(OverviewTag("Queues", it.joinToString(", "))) }
        externals.filter { it.role == "ai" }.map { it.name }.takeIf { it.isNotEmpty() }
            ?.let { tags.add(OverviewTag("AI", it.joinToString(", "))) }

        // Only the first infra app is described and cited.
        val infraApp = apps.firstOrNull { it.kind == "infra" }
        if (infraApp != null) {
            // Clouds are recognised only by these four ids. Cloud-role stack entries other than
            // aws, googlecloud and azure are listed as resources.
            val clouds = infraApp.stack.filter { it.id in setOf("aws", "googlecloud", "azure", "cloudflare") }.map { it.name }
            val resources = infraApp.stack.filter { it.role == "cloud" && it.id !in setOf("aws", "googlecloud", "azure") }.map { it.name }
            // The text always begins with "Terraform". It is followed by " on " and the cloud
            // names when there are any, then ": " and the resource names when there are any.
            tags.add(OverviewTag("Infrastructure as code",
                "Terraform" + (if (clouds.isNotEmpty()) " on ${clouds.joinToString(", ")}" else "") +
                    (if (resources.isNotEmpty()) ": ${resources.joinToString(", ")}" else ""),
                KnowledgeEvidence(infraApp.buildFile, 1, 1)))
        }

        // AppMatcher gets every project file, an empty app list and the project's content reader,
        // so the CI rules see the whole repository.
        val finding = RuleRegistry.collectFindings(
            AppMatcher(project.files, emptyList(), project::contentOf))
        if (finding.isNotEmpty()) {
            // Each finding pairs a label with the file cited; the first finding's file is the
            // evidence.
            tags.add(OverviewTag("CI", finding.joinToString(", ") { it.first },
                KnowledgeEvidence(finding.first().second, 1, 1)))
        }

        // samples is a count from the caller; zero or less leaves the Examples tag out.
        if (samples > 0)
            tags.add(OverviewTag("Examples", "$samples samples and starters, beside the product"))

        return tags
    }

    companion object {
        /**
         * These maps supply link labels in linkExternalUses, where techLabels is consulted before
         * roleLabels.
         */
        private val roleLabels = mapOf("data" to "stores", "messaging" to "queue",
            "realtime" to "realtime", "ai" to "API", "cloud" to "SDK", "service" to "API")
        private val techLabels = mapOf("postgresql" to "SQL", "mysql" to "SQL", "sqlite" to "SQL",
            "redis" to "cache", "awss3" to "files", "livekit" to "voice & video")
    }
}
