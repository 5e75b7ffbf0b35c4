/*
 * Turns Buildkite pipeline YAML into workflow overviews. listKeys picks candidate files;
 * findChildren walks the step list through addStep, which recurses into groups and hands each real
 * job to addStepJob. A fresh PipelineBuilder per file collects jobs, trigger descriptions,
 * branches and the tech found per job. The wait and block markers feed its stage tracking, which
 * supplies default dependencies. Once all steps are read, JobClassifier decides the entry stage
 * and the environments from the collected jobs.
 */
package app.overview

import com.altatix.client.response.OverviewJob
import com.altatix.client.response.OverviewWorkflow
import com.altatix.codemap.overview.parse.Conditions
import com.altatix.codemap.overview.parse.StepTag

/**
 * Reads Buildkite pipelines: YAML files under `.buildkite/` or named `buildkite`, each holding
 * a `steps:` list. Each step is a job; "wait" and "block" markers split the list into stages.
 *
 * Each file is one workflow.
 */
internal class BuildkitePipelineParser : ProjectEntity {
    private val slug = "buildkite"
    private val displayName = "Buildkite"
    override val id: String get() = slug
    override val name: String get() = displayName
    /**
     * A path qualifies only if it is YAML, sits under `.buildkite/` or has the base name
     * `buildkite`, and parses to a steps list. So `ci/buildkite.yml` is kept, but
     * `ci/buildkite.pipeline.yml` (base `buildkite.pipeline`) is not.
     */
    override fun listKeys(matcher: AppMatcher): List<String> = matcher.names.filter { file ->
        FileClassifier.isYamlFile(file) &&
                (file.startsWith(".buildkite/") ||
                        FileClassifier.fileName(file).substringBeforeLast('.') == "buildkite") &&
                matcher.parseValue(file)?.findSteps() != null
    }

    /**
     * Accepts a root that is itself a list, or a map whose `steps` child is a list; anything else
     * yields null.
     */
    private fun SyntaxTreeNode.findSteps(): List<SyntaxTreeNode>? =
        (if (isList) this else findChild("steps"))?.takeIf(SyntaxTreeNode::isList)?.children

    override fun findChildren(path: String, matcher: AppMatcher): List<WorkflowSpec> {
        // Both errors assume the path already passed listKeys, which checks the same two
        // conditions.
        val root = matcher.parseValue(path) ?: error("not YAML")
        val steps = root.findSteps() ?: error("no steps")
        val builder = PipelineBuilder()
        for (step in steps) addStep(step, path, matcher, root, builder, parent = null)
        val base = FileClassifier.fileName(path).substringBeforeLast('.')
        // `pipeline.yml` or `buildkite.yml` gives just the system name; `pipeline.deploy.yml`
        // gives "Buildkite · deploy" and `release.yml` gives "Buildkite · release".
        val title =
            if (base == "pipeline" || base == "buildkite") name else "$name · ${base.removePrefix("pipeline.")}"
        val conditions = builder.conditions.toList()
        // Keys of jobs whose collected tech includes deploys; together with jobs that found an
        // environment, any such key makes classification strict.
        val deployKeys = builder.stepBuilders.filterValues(TechCollector::hasDeploys).keys
        val entryJobIds = builder.jobs.filter { it.environment != null }.map(OverviewJob::id)
        val entryPoint = JobClassifier.classify(
            title, conditions, builder.jobs,
            strict = (deployKeys + entryJobIds).isNotEmpty(),
        )
        val branches = builder.branches.toList()
        val deployJobs =
            JobClassifier.assignEnvironments(builder.jobs, deployKeys + entryJobIds, entryPoint, listOf(title), branches)
        val buildTargets = builder.stepBuilders.values.flatMap(TechCollector::buildTargets)
        val testTargets = builder.stepBuilders.values.flatMap(TechCollector::testTargets)
        val workflow = OverviewWorkflow(
            file = path,
            name = title,
            triggers = conditions,
            jobs = deployJobs,
            stage = entryPoint,
            system = id,
            apps = matcher.matchApps(buildTargets, testTargets),
        )
        return listOf(WorkflowSpec(workflow, builder.stepBuilders))
    }

    private fun addStep(
        step: SyntaxTreeNode, path: String, matcher: AppMatcher, root: SyntaxTreeNode,
        builder: PipelineBuilder, parent: SyntaxTreeNode?,
    ) {
        // A step's type is its string value, or the first known step type among its keys;
        // anything else is a command step
        val type = step.value ?: stepTypes.firstOrNull { stepType -> step.children.any { it.name == stepType } }
        ?: "command"
        when (type) {
            "wait", "waiter" -> builder.closeBarrier()
            // "block" and "input" wait for a person: the step closes the stage before it
            // and starts a new one after it
            "block", "input" -> {
                builder.closeBarrier()
                val tech = TechCollector().apply { addTag(StepClassifier.approvalTag) }
                // The label is the value of the block or input key itself, e.g. `block: "Release"`
                // gives "Release".
                addStepJob(step, path, builder, tech, label = step.findChild(type)?.value)
                builder.closeBarrier()
            }

            // The steps of a group are added in place, with the group as parent for its
            // shared `branches` and `if`
            "group" -> step.findChild("steps")?.children?.forEach {
                // Only the nearest group is passed as parent, so a nested group's steps inherit
                // from the inner group alone.
                addStep(
                    it,
                    path,
                    matcher,
                    root,
                    builder,
                    step,
                )
            }

            "trigger" -> {
                val tech = TechCollector().apply {
                    // `trigger: deploy-app` yields "starts the deploy-app pipeline"; without a
                    // value the text reads "other".
                    addTag(StepTag("dispatch", "starts the ${step.findChild("trigger")?.value ?: "other"} pipeline", "buildkite"))
                }
                addStepJob(step, path, builder, tech, label = null)
            }

            else -> {
                // Both `commands` and `command` are read and joined by newlines, so a step may use
                // either form or both.
                val commands =
                    (AppMatcher.nonBlankValues(step.findChild("commands")) + AppMatcher.nonBlankValues(step.findChild("command")))
                        .joinToString("\n")
                // A step without commands is kept only when it uses plugins
                if (commands.isBlank() && step.findChild("plugins") == null) return
                val tech = TechCollector()
                matcher.nameIndex.scan(commands, null, tech)
                // Only plugins whose normalised name is docker, docker-compose or ecr add a tag;
                // others are ignored.
                for (plugin in parsePluginNames(step.findChild("plugins"))) pluginTags[plugin]?.let(tech::addTag)
                val branches = (AppMatcher.nonBlankValues(step.findChild("branches")) +
                        AppMatcher.nonBlankValues(parent?.findChild("branches")))
                    .flatMap { it.split(' ') }
                    .filter { it.isNotBlank() && !it.startsWith("!") && '*' !in it }
                // The step's own `if` wins; the group's applies only when the step has none.
                val condition = describeCondition(step.findChild("if")?.value ?: parent?.findChild("if")?.value)
                for (branch in branches) {
                    // conditions and branches are insertion-ordered sets, so a branch named by
                    // several steps is recorded once.
                    builder.conditions.add(EventTriggers.describePush(listOf(branch)))
                    builder.branches.add(branch)
                }
                condition?.let {
                    builder.conditions.add(it.first)
                    it.second?.let(builder.branches::add)
                }
                // The environment comes from the step's env, or for deploy steps from the
                // pipeline's top-level env; values that reference variables are skipped
                val environment = AppMatcher.envVarNames.firstNotNullOfOrNull { key ->
                    val value = (step.findDescendant("env", key)
                        ?: root.findDescendant("env", key)?.takeIf { tech.hasDeploys })
                        ?.value?.takeIf { '$' !in it }
                    value?.let { EnvNameNormalizer.normalizeEnvName(it) }
                }
                addStepJob(step, path, builder, tech, label = null, environment = environment)
            }
        }
    }

    private fun addStepJob(
        step: SyntaxTreeNode, path: String, builder: PipelineBuilder, tech: TechCollector,
        label: String?, environment: String? = null,
    ) {
        // Without any label, name or key, the job becomes "step N", with N being one more than the
        // jobs recorded so far.
        val displayName = label
            ?: step.findChild("label")?.value
            ?: step.findChild("name")?.value
            ?: step.findChild("key")?.value
            ?: "step ${builder.jobs.size + 1}"
        val clean = cleanLabel(displayName)
        // Duplicate ids get a numbered suffix
        val baseId = step.findChild("key")?.value ?: clean
        var jobId = baseId
        var dup = 2
        while (jobId in builder.stepBuilders) jobId = "$baseId (${dup++})"

        val dependencyNode = step.findChild("depends_on")
        // `depends_on` may be a string, a list of strings, or a list of maps with a `step` key.
        val declaredDeps = AppMatcher.nonBlankValues(dependencyNode) +
                dependencyNode?.children.orEmpty().mapNotNull { it.findChild("step")?.value }
        // With no declared dependencies the job depends on every job of the previous stage; before
        // the first barrier that list is empty.
        val dependencies = declaredDeps.ifEmpty { builder.barrierKeys }

        builder.stepBuilders[jobId] = tech
        // jobKeys holds only the current stage; closeBarrier turns it into the next stage's
        // default dependencies.
        builder.jobKeys.add(jobId)
        builder.jobs.add(
            OverviewJob(
                id = jobId,
                name = clean,
                needs = dependencies,
                environment = environment,
                does = tech.listTechs(path, step.line),
                line = step.line,
            ),
        )
    }

    private fun cleanLabel(label: String): String {
        // Drops emoji shortcode tokens: ":rocket: Deploy" becomes "Deploy". A label made only of
        // shortcodes is returned unchanged.
        val stripped = label.split(' ')
            .filterNot { it.length > 2 && it.startsWith(":") && it.endsWith(":") }
            .joinToString(" ")
        return stripped.ifBlank { label }
    }

    private fun parsePluginNames(node: SyntaxTreeNode?): List<String> {
        val entries = if (node != null && node.isList) {
            // List entries are either plain strings or single-key maps whose key is the plugin
            // reference.
            node.children.mapNotNull { it.value ?: it.children.singleOrNull()?.name }
        } else {
            node?.children.orEmpty().mapNotNull(SyntaxTreeNode::name)
        }
        // "org/docker-buildkite-plugin#ref" becomes "docker": the ref is cut, then the owner
        // prefix and the plugin suffix.
        return entries.map { it.substringBefore('#').substringAfterLast('/').removeSuffix("-buildkite-plugin") }
    }

    // Maps an `if` expression to a trigger description and, for a branch comparison, the branch
    private fun describeCondition(expression: String?): Pair<String, String?>? {
        if (expression == null) return null
        val comparisons = Conditions.parseComparisons(expression)
        val branch = comparisons.valueOf("build.branch")
        // The checks run in order, so an expression testing both `build.tag` and `build.branch`
        // counts as a tag trigger. The branch is returned only when nothing earlier matches.
        return when {
            comparisons.isPresent("build.tag") -> "tag" to null
            comparisons.isPresent("build.pull_request.id") -> "pull request" to null
            comparisons.valueOf("build.source") == "schedule" -> "on a schedule" to null
            comparisons.valueOf("build.source") == "ui" -> "manual" to null
            comparisons.valueOf("build.source") == "trigger_job" -> "called by another workflow" to null
            branch != null -> EventTriggers.describePush(listOf(branch)) to branch
            else -> null
        }
    }

    /**
     * Only equality comparisons give a value; `!=` or regex matches on the same name are ignored
     * here.
     */
    private fun List<Conditions.Comparison>.valueOf(name: String): String? =
        find { it.name == name && it.operator == "==" }?.value

    private fun List<Conditions.Comparison>.isPresent(name: String): Boolean =
        any { it.name == name && (it.operator == "!=" && it.value == "null" || it.operator in setOf("set", "=~")) }

    companion object {
        /**
         * Order matters: when a step map holds several of these keys, the first one listed here
         * decides its type.
         */
        private val stepTypes = listOf("wait", "waiter", "block", "input", "trigger", "group")
        private val pluginTags = mapOf(
            "docker" to StepTag("dockerrun", "runs in a Docker image", "docker"),
            "docker-compose" to StepTag("dockerrun", "runs in a Docker image", "docker"),
            "ecr" to StepTag("ecrlogin", "signs in to ECR", "awsecr"),
        )
    }

    /**
     * Mutable state for one findChildren call; jobs, stepBuilders and jobKeys are filled together
     * by addStepJob.
     */
    internal class PipelineBuilder {
        val jobs = ArrayList<OverviewJob>()
        val stepBuilders = LinkedHashMap<String, TechCollector>()
        val conditions = LinkedHashSet<String>()
        val branches = LinkedHashSet<String>()
        val jobKeys = ArrayList<String>()
        var barrierKeys: List<String> = emptyList()
            private set

        fun closeBarrier() {
            // Two waits in a row leave barrierKeys unchanged, because the second finds jobKeys
            // empty. The next job therefore still depends on the last non-empty stage.
            if (jobKeys.isNotEmpty()) barrierKeys = jobKeys.toList()
            jobKeys.clear()
        }
    }
}
