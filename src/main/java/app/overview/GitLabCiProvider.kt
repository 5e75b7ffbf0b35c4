package app.overview

import com.altatix.client.response.OverviewJob
import com.altatix.client.response.OverviewWorkflow
import com.altatix.codemap.overview.parse.Conditions
import com.altatix.codemap.overview.parse.StepTag

internal class GitLabCiProvider : ProjectEntity {
    override val id = "gitlab"
    override val name = "GitLab CI"

    override fun listKeys(am: AppMatcher): List<String> =
        collectIncludes(am, rootFiles(am)).keys.toList()

    private fun rootFiles(am: AppMatcher) = ciFileNames.filter { it in am.nameSet }

    /**
     * Each file reached from [starts], with the file that opens its pipeline: a start for the
     * files it includes, a trigger's child file for the files that child includes.
     */
    private fun collectIncludes(am: AppMatcher, starts: List<String>): Map<String, String> {
        val reach = mutableMapOf<String, String>()
        val queue = ArrayDeque(starts.map { it to it })
        while (queue.isNotEmpty()) {
            val (path, head) = queue.removeFirst()
            if (path in reach) continue
            reach[path] = head
            val tree = am.parseValue(path) ?: continue
            val local = extractLocalPaths(tree.findChild("include"))
            queue.addAll(local.filter { it in am.nameSet }.map { it to head })
            queue.addAll(
                tree.children
                    .flatMap { extractLocalPaths(it.findDescendant("trigger", "include")) }
                    .filter { it in am.nameSet }
                    .map { it to it },
            )
        }
        return reach
    }

    private fun extractLocalPaths(include: SyntaxTreeNode?): List<String> {
        if (include == null) return emptyList()
        val entries = if (include.isList) include.children else listOf(include)
        return entries.mapNotNull { entry ->
            val path = entry.value
                ?: entry.findChild("local")?.value
            path?.takeIf { "://" !in it }?.trimStart('/')
        }
    }

    override fun findChildren(path: String, am: AppMatcher): List<WorkflowSpec> {
        val root = am.parseValue(path)?.takeIf { it.isMapping } ?: error("not a mapping")

        val includes = collectIncludes(am, rootFiles(am))
        val included = includes.keys.mapNotNull { am.parseValue(it) }
        val anchors = included.flatMap { it.children }
            .mapNotNull { anchor -> anchor.name?.takeIf { anchor.isMapping }?.let { it to anchor } }
            .toMap()
        // Only the files of this file's own pipeline lend it their defaults and workflow rules.
        val pipelines = if (path in includes) includes else collectIncludes(am, listOf(path))
        val fileScope = listOf(root) +
            pipelines.filter { (file, head) -> file != path && head == pipelines[path] }.keys.mapNotNull { am.parseValue(it) }
        val inherBefore = fileScope.firstNotNullOfOrNull {
            it.findDescendant("default", "before_script") ?: it.findChild("before_script")
        }
            .let { resolveReferences(it, anchors) }
        val workflowRules = describeRules(fileScope.firstNotNullOfOrNull { it.findDescendant("workflow", "rules") })

        val jobs = mutableMapOf<String, TechCollector>()
        val rules = mutableListOf<Pair<String, String?>>()
        val sourcePaths = mutableListOf<String>()
        val testTargets = mutableListOf<String>()
        var openPath = false
        val jobRecords = root.children.mapNotNull { entry ->
            val id = entry.name ?: return@mapNotNull null
            if (id.startsWith(".") || id in topLevelKeys) return@mapNotNull null
            if (!entry.isMapping) return@mapNotNull null
            val job = resolveExtends(entry, anchors, 5)
            val trigger = job.findChild("trigger")
            if (job.findChild("script") == null && trigger == null) return@mapNotNull null
            val collector = TechCollector()
            val jobScript =
                (if (job.findChild("before_script") == null) inherBefore
                else resolveReferences(job.findChild("before_script"), anchors)) +
                    resolveReferences(job.findChild("script"), anchors)
            am.nameIndex.scan(jobScript.joinToString("\n"), null, collector)

            if (id == "pages") collector.addTag(StepTag("pages", "publishes GitLab Pages", "gitlab", true))
            val callee = extractLocalPaths(trigger?.findChild("include")).firstOrNull { p -> p in am.nameSet }
            if (callee != null) {
                collector.addTag(
                    StepTag("calls", "runs ${FileClassifier.fileName(callee).substringBeforeLast('.')}", "gitlab"),
                )
            } else if (trigger != null) {
                collector.addTag(StepTag("dispatch", "starts another project's pipeline", "gitlab"))
            }
            jobs[id] = collector
            // Job-level `only:`/`rules:` but not `workflow:` rules — that's when the workflow runs,
            // not what this job touches.
            sourcePaths += collectChangePaths(job) + collector.buildTargets
            testTargets += collector.testTargets
            val rulesEntries = describeRules(job.findChild("rules")) + describeOnly(job.findChild("only"))
            if (rulesEntries.isEmpty()) openPath = true
            rules += rulesEntries
            val env = environmentName(job)
                ?.takeIf { it.isNotEmpty() && '$' !in it }
                ?: AppMatcher.envVarNames.firstNotNullOfOrNull { variable ->
                    // Deploy jobs may also read it from the file's top-level variables.
                    (job.findDescendant("variables", variable)
                        ?: root.findDescendant("variables", variable)
                            ?.takeIf { collector.hasDeploys })
                        ?.value?.takeIf { '$' !in it }
                        ?.let { EnvNameNormalizer.normalizeEnvName(it) }
                }
            OverviewJob(
                id,
                id,
                jobNeeds(job.findChild("needs")),
                env,
                collector.listTechs(path, entry.line),
                entry.line,
                callee,
            )
        }

        val nameNode = root.findDescendant("workflow", "name")
        // Names built from `$` variables fall back to the file name.
        val name = nameNode?.value?.takeIf { '$' !in it }
            ?: if (path in ciFileNames) this.name
            else "${this.name} · ${FileClassifier.fileName(path).substringBeforeLast('.')}"

        val listedBy = if (includes[path]?.let { it !in ciFileNames } == true) "called by another workflow" else "push"
        val triggers = (
            workflowRules.ifEmpty { rules }.map { it.first } +
                (if (openPath && workflowRules.isEmpty()) listOf(listedBy) else emptyList())
            )
            .distinct()
            .ifEmpty { listOf(listedBy) }

        val shapeSources = jobs.filterValues { it.hasDeploys }.keys +
            jobRecords.filter { it.environment != null }.map { it.id }
        val kind = JobClassifier.classify(name, triggers, jobRecords, strict = shapeSources.isNotEmpty())
        val envs = JobClassifier.assignEnvironments(
            jobRecords,
            shapeSources,
            kind,
            listOf(name),
            (rules + workflowRules).mapNotNull { it.second },
        )

        return listOf(
            WorkflowSpec(
                workflow = OverviewWorkflow(
                    file = path,
                    name = name,
                    triggers = triggers,
                    jobs = envs,
                    stage = kind,
                    apps = am.matchApps(sourcePaths, testTargets),
                    system = id,
                ),
                rules = jobs,
            ),
        )
    }

    private fun environmentName(job: SyntaxTreeNode): String? {
        val env = job.findChild("environment") ?: return null
        val name = if (env.isMapping) {
            val value = env.findChild("name")?.value
            val action = env.findChild("action")?.value
            value?.takeIf { action == null || action !in environmentActions }
        } else env.value
        return name?.trim()
    }

    private fun resolveExtends(job: SyntaxTreeNode, anchors: Map<String, SyntaxTreeNode>, depth: Int): SyntaxTreeNode {
        val parents = AppMatcher.nonBlankValues(job.findChild("extends")).mapNotNull { anchors[it] }
        if (parents.isEmpty() || depth == 0) return job
        val mine = job.children.mapTo(HashSet()) { it.name }
        val inherited = parents
            .asReversed()
            .flatMap { resolveExtends(it, anchors, depth - 1).children }
            .filter { it.name != "extends" && mine.add(it.name) }
        return SyntaxTreeNode(job.name, job.line, null, job.children + inherited)
    }

    private fun resolveReferences(node: SyntaxTreeNode?, anchors: Map<String, SyntaxTreeNode>, depth: Int = 5): List<String> {
        if (node == null) return emptyList()
        node.value?.let { return listOf(it) }
        return node.children.flatMap { entry ->
            val children = entry.children
            val pair = children.takeIf { entry.isList && it.size == 2 && it.all { c -> c.value != null } }
            // A two-item `[anchor, key]` sequence points at a key of another job.
            val anchor = pair?.let { (target, key) ->
                key.value?.let { k -> target.value?.let { anchors[it] }?.findChild(k) }
            }
            when {
                entry.value != null -> listOf(entry.value!!)
                anchor != null && depth > 0 -> resolveReferences(anchor, anchors, depth - 1)
                entry.isList && depth > 0 -> resolveReferences(entry, anchors, depth - 1)
                else -> emptyList()
            }
        }
    }

    /** Job names listed under `needs:`, as plain names or `job:` entries. */
    private fun jobNeeds(needs: SyntaxTreeNode?): List<String> =
        (needs?.children ?: emptyList()).mapNotNull { need ->
            need.value ?: need.findChild("job")?.value
        }

    private fun describeRules(rules: SyntaxTreeNode?): List<Pair<String, String?>> =
        (rules?.children ?: emptyList())
            .filter { it.findChild("when")?.value != "never" }
            .mapNotNull { rule ->
                val conditions = Conditions.parseComparisons(rule.findChild("if")?.value ?: return@mapNotNull null)
                val branch = findComparisonValue(conditions, "CI_COMMIT_BRANCH")
                    ?: findComparisonValue(conditions, "CI_COMMIT_REF_NAME")
                val shownBranch = branch?.let { if (it == "CI_DEFAULT_BRANCH") "the default branch" else it }
                val source = findComparisonValue(conditions, "CI_PIPELINE_SOURCE")
                when {
                    hasComparison(conditions, "CI_COMMIT_TAG") -> "tag" to null
                    source == "merge_request_event" ||
                        hasComparison(conditions, "CI_MERGE_REQUEST_IID") ||
                        hasComparison(conditions, "CI_MERGE_REQUEST_ID") -> "merge request" to null
                    source == "schedule" -> "on a schedule" to null
                    source == "web" -> "manual" to null
                    source != null && source in triggerSources -> "called by another workflow" to null
                    shownBranch != null -> EventTriggers.describePush(listOf(shownBranch)) to
                        shownBranch.takeIf { b -> b != "the default branch" }
                    source == "push" -> "push" to null
                    else -> null
                }
            }

    /**
     * Triggers behind `only:`, given as a list or under `refs:`:
     * `only: [branches]`, `only: {refs: ["main"]}`.
     */
    private fun describeOnly(only: SyntaxTreeNode?): List<Pair<String, String?>> {
        val patterns = AppMatcher.nonBlankValues(if (only != null && only.isMapping) only.findChild("refs") else only)
        return patterns.map { raw ->
            when {
                raw == "tags" -> "tag" to null
                raw == "merge_requests" -> "merge request" to null
                raw == "schedules" -> "on a schedule" to null
                raw == "web" -> "manual" to null
                raw in setOf("triggers", "pipelines", "api") -> "called by another workflow" to null
                raw == "branches" || raw == "pushes" -> "push" to null
                raw.startsWith("/") -> "push" to null
                else -> EventTriggers.describePush(listOf(raw)) to raw
            }
        }
    }

    /** Path filters behind `rules: [changes: [...]]` and `only: changes: [...]`. */
    private fun collectChangePaths(job: SyntaxTreeNode): List<String> {
        val rulesPaths = (job.findChild("rules")?.children ?: emptyList()).flatMap { rule ->
            val changes = rule.findChild("changes") ?: return@flatMap emptyList()
            AppMatcher.nonBlankValues(if (changes.isMapping) changes.findChild("paths") else changes)
        }
        val onlyPaths = AppMatcher.nonBlankValues(job.findDescendant("only", "changes"))
        return rulesPaths + onlyPaths
    }

    companion object {
        private val ciFileNames = listOf(".gitlab-ci.yml", ".gitlab-ci.yaml")
        private val topLevelKeys = setOf(
            "stages", "variables", "include", "default", "workflow", "image",
            "services", "before_script", "after_script", "cache", "spec", "types",
        )
        private val environmentActions = setOf("stop", "prepare", "verify", "access")
        private val triggerSources = setOf("trigger", "pipeline", "parent_pipeline", "api")
        private fun findComparisonValue(comparisons: List<Conditions.Comparison>, name: String) =
            comparisons.firstOrNull { it.name == name && it.operator == "==" }?.value
        private fun hasComparison(comparisons: List<Conditions.Comparison>, name: String) =
            comparisons.any { it.name == name && it.operator in setOf("set", "=~") }
    }
}
