/*
 * Finds design and architecture patterns in a mapped codebase and returns them as ranked
 * OverviewPattern entries. Type names come from function owners and type links. They are checked
 * against a fixed table of naming conventions, and each match set large enough becomes a pattern.
 * attachGraph then gives that pattern's top examples a small file graph. Folder names,
 * dependency-injection frameworks and app technology stacks add further patterns. Every lookup
 * reads the shared CodeMap, and name and folder detection only use files it categorises as code.
 */
package com.altatix.codemap.overview

import app.overview.GlobMatcher
import com.altatix.client.response.KnowledgeEvidence
import com.altatix.client.response.OverviewApp
import com.altatix.client.response.OverviewPattern
import com.altatix.client.response.OverviewPatternEdge
import com.altatix.client.response.OverviewPatternNode
import com.altatix.client.response.TypeLink
import com.altatix.codemap.CodeMap
import com.altatix.codemap.MapLink

class PatternFinder(
    private val codeMap: CodeMap,
    private val typeLinks: List<TypeLink>,
    private val apps: List<OverviewApp>
) {
    fun detectPatterns(): List<OverviewPattern> {
        // Maps each type name to one evidence location used for matching and as an example.
        val byName = hashMapOf<String, KnowledgeEvidence>()
        codeMap.functions.values.forEach { node ->
            when {
                // Functions without an owner name give no type name to match.
                node.owner.isEmpty() -> return@forEach
                !isCodeFile(node.file) -> return@forEach
                byName[node.owner] != null && (node.startLine >= byName.getValue(node.owner).startLine || byName.getValue(node.owner).file != node.file) -> return@forEach
            }
            byName[node.owner] = KnowledgeEvidence(node.file, node.startLine, node.startLine, node.owner)
        }
        typeLinks.forEach { link ->
            val name = link.name.substringAfterLast('.')
            when {
                byName.containsKey(name) || !isCodeFile(link.to) -> return@forEach
                // Names not starting with an upper-case letter are skipped, and an empty name
                // yields null here and is skipped as well.
                name.firstOrNull()?.isUpperCase() != true -> return@forEach
            }
            byName[name] = KnowledgeEvidence(link.to, 1, 1, name)
        }

        val patterns = patternNames.mapNotNull { pattern ->
            val matches = byName.entries.filter { pattern.name.matches(it.key) }
                .sortedBy { it.key }
            // min comes from the table and defaults to 2. Retry needs one match and Value object
            // needs four.
            if (matches.size < pattern.min) {
                return@mapNotNull null
            }
            // Takes the top three by fan-in of their file, and files missing from the map count as
            // 0. sortedByDescending is stable, so ties keep alphabetical key order.
            val examples = matches.sortedByDescending { codeMap.files[it.value.file]?.fanIn ?: 0 }.take(3).map { it.value }
            attachGraph(OverviewPattern(
                pattern.id,
                pattern.title,
                "design",
                "https://github.com/iluwatar/java-design-patterns/tree/master/${pattern.id}",
                "types named like ${describeExamples(pattern, matches.map { it.key })}",
                matches.size,
                examples
            ))
        }

        // Technology-based patterns are dropped when a name-based pattern has the same id, while
        // folder and DI results are not filtered. For example, publish-subscribe found from
        // Publisher classes hides the one found from Kafka. Final order is count descending, then
        // id.
        return (patterns + detectArchitectureFolders() + detectDependencyInjection() + detectTechPatterns().filter { family ->
            patterns.none { it.id == family.id }
        }).sortedWith(compareByDescending<OverviewPattern> { it.count }.thenBy { it.id })
    }

    /**
     * Each triple holds an id, a title and the stack ids that signal it. Per app only the first
     * matching stack entry counts, so count is the number of apps with the technology. Ids ending
     * in architecture or containing gateway get category architecture, so flux stays design.
     */
    private fun detectTechPatterns(): List<OverviewPattern> {
        return listOf(Triple("flux", "Flux", setOf("redux", "zustand", "pinia", "mobx")),
            Triple("publish-subscribe", "Publish–subscribe", setOf("centrifugo", "socketdotio", "apachekafka", "awssns", "redis")),
            Triple("event-driven-architecture", "Event-driven architecture", setOf("awssqs", "apachekafka", "rabbitmq", "temporal", "awseventbridge", "celery")),
            Triple("microservices-api-gateway", "API gateway", setOf("awsapigateway"))).mapNotNull { (id, title, ids) ->
            val present = apps.mapNotNull { app -> app.stack.firstOrNull { it.id in ids }?.let { app to it } }
            when {
                present.isEmpty() -> null
                // Redis alone is not enough to call it publish–subscribe
                id == "publish-subscribe" && present.all { it.second.id == "redis" } -> null
                else -> OverviewPattern(id, title, if (id.endsWith("architecture") || id.contains("gateway")) "architecture" else "design", "https://github.com/iluwatar/java-design-patterns/tree/master/$id", present.map { it.second.name }.distinct().joinToString(", ") + " in " + present.map { it.first.name }.distinct().joinToString(", "), present.size, present.take(3).map { (app, tech) -> KnowledgeEvidence(tech.file, tech.line, tech.line, "${tech.name} in ${app.name}") })
            }
        }
    }

    /**
     * Reports one pattern when any app lists a stack id from frameworks, counting apps rather than
     * frameworks. Evidence points at the stack entry's file and line and is named after the app.
     */
    private fun detectDependencyInjection(): List<OverviewPattern> {
        val present = apps.mapNotNull { app -> app.stack.firstOrNull { it.id in frameworks }?.let { app to it } }
        return present.takeIf { it.isNotEmpty() }
            ?.let { listOf(OverviewPattern("dependency-injection", "Dependency injection", "design", "https://github.com/iluwatar/java-design-patterns/tree/master/dependency-injection", present.map { it.second.name }.distinct().joinToString(", ") + " wires the objects", present.size, present.take(3).map { (app, tech) -> KnowledgeEvidence(tech.file, tech.line, tech.line, app.name) })) }
            ?: emptyList()
    }

    /**
     * Builds the graph in three steps: example files become pattern nodes first, then up to two
     * neighbours per direction join for each example file, then each file link between collected
     * nodes becomes an edge.
     */
    private fun attachGraph(pattern: OverviewPattern): OverviewPattern {
        // Examples sharing a file collapse into one node.
        val exampleSet = pattern.examples.map { it.file }.toSet()
        val nodes = linkedMapOf<String, OverviewPatternNode>()
        // The first example for a file names the node, and the file's base name is used when the
        // example has no name.
        pattern.examples.forEach { example ->
            nodes.putIfAbsent(example.file, OverviewPatternNode(example.file, example.name ?: example.file.substringAfterLast('/'), "pattern", example.startLine))
        }
        // putIfAbsent means earlier example files claim shared neighbours first, and a file that
        // is both caller and callee keeps the uses role.
        exampleSet.forEach { file ->
            addLinkedNodes(exampleSet, nodes, codeMap.inLinks[file].orEmpty(), { it.from }, "uses")
            addLinkedNodes(exampleSet, nodes, codeMap.outLinks[file].orEmpty(), { it.to }, "used")
        }
        // Edge weight is calls plus references, without the double weight used for ranking
        // neighbours.
        val edges = codeMap.fileLinks
            .filter { it.from in nodes && it.to in nodes }
            .map { OverviewPatternEdge(it.from, it.to, it.calls + it.references) }
        // copy keeps id, title, count and examples and only sets nodes and edges.
        return pattern.copy(nodes = nodes.values.toList(), edges = edges)
    }

    private fun addLinkedNodes(
        exampleSet: Set<String>,
        nodes: MutableMap<String, OverviewPatternNode>,
        links: List<MapLink>,
        other: (MapLink) -> String,
        direction: String
    ) {
        // Skips neighbours that are examples themselves or not code, then ranks the rest with
        // calls counted twice. Under that ranking, 3 calls and 1 reference score 7 and beat 0
        // calls and 5 references at 5.
        links
            .filter { other(it) !in exampleSet && isCodeFile(other(it)) }
            .sortedByDescending { it.calls * 2 + it.references }
            .take(2)
            .forEach {
                nodes.putIfAbsent(other(it), OverviewPatternNode(other(it), other(it).substringAfterLast('/'), direction, 1))
            }
    }

    private fun detectArchitectureFolders(): List<OverviewPattern> {
        // Counts code files per lower-cased directory name at any depth, so
        // src/api/UserController.kt adds one to both src and api.
        val folders = codeMap.files.keys
            .filter { isCodeFile(it) }
            .flatMap { file -> file.split('/').dropLast(1).map { it.lowercase() } }
            .groupingBy { it }
            .eachCount()

        // Sums counts for all given spellings, with absent names adding 0.
        fun count(vararg names: String): Int = names.sumOf { folders[it] ?: 0 }

        // Examples are all code files with a directory segment in words. Count is their total, and
        // evidence is the top three by fan-in.
        fun pattern(id: String, title: String, evidence: String, vararg words: String): OverviewPattern {
            val examples = codeMap.files.keys
                .filter { isCodeFile(it) }
                .filter { it.split('/').dropLast(1).any { part -> part.lowercase() in words } }
            val top = examples.sortedByDescending { codeMap.files[it]?.fanIn ?: 0 }.take(3).map {
                KnowledgeEvidence(it, 1, 1, it.substringAfterLast('/'))
            }
            return attachGraph(OverviewPattern(id, title, "architecture", "https://github.com/iluwatar/java-design-patterns/tree/master/$id", evidence, examples.size, top))
        }

        return buildList {
            // Needs both a port and an adapter folder, in either spelling.
            if (count("port", "ports") > 0 && count("adapter", "adapters") > 0) {
                add(pattern("hexagonal-architecture", "Hexagonal architecture", "folders named `ports` and `adapters`", "port", "ports", "adapter", "adapters"))
            }
            if (count("usecase", "usecases", "use-case", "use_case") > 0 && count("domain") > 0) {
                add(pattern("clean-architecture", "Clean architecture", "folders named `domain` and `usecase`", "usecase", "usecases", "domain"))
            }
            val layers = listOf(
                setOf("controller", "controllers", "api", "routes"),
                setOf("service", "services", "manager", "managers"),
                setOf("repository", "repositories", "dao", "store")
            )
            // Needs at least one folder name from each of the three layer sets.
            if (layers.all { names -> names.any { folders.getOrDefault(it, 0) > 0 } }) {
                add(pattern("layered-architecture", "Layered architecture", "folders for controllers, services and repositories", *layers.flatten().toTypedArray()))
            }
        }.filter { it.count > 0 }
    }

    /**
     * Paths missing from the map are not code.
     */
    private fun isCodeFile(path: String): Boolean = codeMap.files[path]?.category == "code"

    /**
     * min is the least number of matching type names needed for the pattern to be reported.
     */
    private data class ByName(val id: String, val title: String, val name: GlobMatcher, val min: Int = 2)

    companion object {
        /**
         * Stack ids taken as dependency-injection frameworks.
         */
        private val frameworks = setOf("micronaut", "springboot", "quarkus", "nestjs", "angular")
        /**
         * Table order does not decide output order, because detectPatterns sorts the results by
         * count and id.
         */
        private val patternNames = listOf(
            ByName("repository", "Repository", matchAll("Repository", "Repo")),
            ByName("data-access-object", "Data access object", matchAll("Dao", "DAO")),
            ByName("service-layer", "Service layer", matchAll("Service", "Manager")),
            ByName("data-transfer-object", "Data transfer object", matchAll("Dto", "DTO", "Request", "Response")),
            ByName("data-mapper", "Data mapper", matchAll("Mapper")),
            ByName("converter", "Converter", matchAll("Converter", "Transformer")),
            ByName("factory", "Factory", matchAll("Factory")),
            ByName("builder", "Builder", matchAll("Builder")),
            ByName("adapter", "Adapter", matchAll("Adapter")),
            ByName("decorator", "Decorator", matchAll("Decorator", "Wrapper")),
            ByName("proxy", "Proxy", matchAll("Proxy")),
            ByName("facade", "Facade", matchAll("Facade")),
            ByName("strategy", "Strategy", matchAll("Strategy", "Policy")),
            ByName("observer", "Observer", matchAll("Listener", "Observer", "Subscriber", "Watcher")),
            ByName("publish-subscribe", "Publish–subscribe", matchAll("Publisher", "EventBus", "Broker")),
            ByName("command", "Command", matchAll("Command")),
            ByName("chain-of-responsibility", "Chain of responsibility", matchAll("Chain", "Handler"), 3),
            ByName("intercepting-filter", "Intercepting filter", matchAll("Interceptor", "Filter", "Middleware")),
            ByName("visitor", "Visitor", matchAll("Visitor")),
            ByName("state", "State", matchAll("State", "StateMachine"), 3),
            ByName("specification", "Specification", matchAll("Specification", "Spec", "Criteria")),
            ByName("registry", "Registry", matchAll("Registry", "Catalog")),
            ByName("object-pool", "Object pool", matchAll("Pool")),
            ByName("producer-consumer", "Producer–consumer", matchAll("Producer", "Consumer", "Worker")),
            ByName("pipeline", "Pipeline", matchAll("Pipeline", "Stage", "Step"), 3),
            ByName("caching", "Caching", matchAll("Cache")),
            ByName("retry", "Retry", matchAll("Retry", "Retrier", "Backoff"), 1),
            ByName("circuit-breaker", "Circuit breaker", matchAll("CircuitBreaker", "Breaker"), 1),
            ByName("throttling", "Throttling", matchAll("RateLimiter", "Throttler", "Throttle", "Limiter"), 1),
            ByName("saga", "Saga", matchAll("Saga"), 1),
            ByName("transactional-outbox", "Transactional outbox", GlobMatcher.ofContaining("Outbox"), 1),
            ByName("event-sourcing", "Event sourcing", matchAll("EventStore", "EventLog"), 1),
            ByName("unit-of-work", "Unit of work", matchAll("UnitOfWork"), 1),
            ByName("health-check", "Health check", matchAll("HealthCheck", "HealthIndicator", "Health"), 1),
            ByName("feature-toggle", "Feature toggle", matchAll("FeatureFlag", "FeatureFlags", "Toggle", "Toggles"), 1),
            ByName("gateway", "Gateway", matchAll("Gateway")),
            ByName("null-object", "Null object", matchPrefixed("Null", "NoOp", "Noop")),
            ByName("value-object", "Value object", matchAll("Id", "Money", "Amount", "Email"), 4),
            ByName("template-method", "Template method", matchPrefixed("Abstract", "Base")),
            ByName("page-object", "Page object", matchAll("Page", "Screen"), 3)
        )

        /**
         * Hands the words to GlobMatcher.ofSuffixes.
         */
        private fun matchAll(vararg words: String): GlobMatcher = GlobMatcher.ofSuffixes(*words)

        // A prefix followed by an upper-case letter, e.g. "NullA*" .. "NullZ*"
        private fun matchPrefixed(vararg prefix: String): GlobMatcher = GlobMatcher.create(
            *prefix.flatMap { word -> ('A'..'Z').map { "$word$it*" } }.toTypedArray()
        )

        /**
         * Picks the two shortest names, with ties kept in input order. From ItemRepository,
         * OrderRepository and UserRepo it gives `UserRepo`, `ItemRepository`.
         */
        private fun describeExamples(pattern: ByName, names: List<String>): String =
            names.sortedBy { it.length }.take(2).joinToString(", ") { "`$it`" }
    }
}
