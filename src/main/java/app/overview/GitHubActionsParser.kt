/*
 * Turns one GitHub Actions workflow file into an OverviewWorkflow plus the lookup tables that
 * travel with it in a WorkflowSpec. findChildren parses the file through AppMatcher and walks each
 * job, folding its steps into a per-job TechCollector through addStep, which can follow local
 * composite actions. It resolves each job's environment from `environment:` or known env
 * variables, expanding `${{ }}` expressions against inputs, matrix and env values. Trigger path
 * filters, build targets and Docker image tags build up across all jobs and feed app matching.
 * JobClassifier then sets the workflow stage and the job environments.
 */
package app.overview

import com.altatix.client.response.OverviewJob
import com.altatix.client.response.OverviewWorkflow
import com.altatix.codemap.overview.parse.StepTag

/**
 * Builds the overview model for GitHub Actions workflow files.
 *
 * Reads each workflow file (triggers, jobs, steps, reusable-workflow calls) and leaves
 * app detection to [AppMatcher]. Step-level tech tags come from [StepClassifier].
 */
class GitHubActionsParser : ProjectEntity {

    /**
     * Also written as the workflow's `system` field.
     */
    override val id: String = "github"
    override val name: String = "GitHub Actions"

    /**
     * Each returned key is a matcher file name that FileClassifier accepts as a workflow, and it
     * is later passed to findChildren as `path`.
     */
    override fun listKeys(apps: AppMatcher): List<String> =
        apps.names.filter(FileClassifier::isGithubWorkflow)

    override fun findChildren(path: String, apps: AppMatcher): List<WorkflowSpec> {
        // Throws IllegalStateException when the file does not parse or its top level is not a
        // mapping.
        val doc = apps.parseValue(path)?.takeIf { it.isMapping } ?: error("not a mapping")
        // Without a `name:` the text before the last dot of the file name is used, so "deploy.yml"
        // gives "deploy".
        val name = doc.findChild("name")?.scalarValue()
            ?: FileClassifier.fileName(path).substringBeforeLast('.')
        // YAML 1.1 parsers read a bare `on` key as boolean true, so the trigger block may be
        // stored under "true".
        val onNode = doc.findChild("on") ?: doc.findChild("true")
        val triggers = describeTriggers(onNode)

        // Insertion order keeps jobs in file order, and deployJobs is derived from this map.
        val jobsBySource = LinkedHashMap<String, TechCollector>()
        val jobsCalledBySource = HashMap<String, Map<String, List<String>>>()
        val jobsCalledByNames = HashMap<String, String>()
        // Starts with the trigger path filters and grows with every job's build targets, while
        // imageNames collects Docker tags; matchApps receives both.
        val pathScope = ArrayList(triggerPaths(onNode))
        val imageNames = ArrayList<String>()
        val overviewJobs = doc.findChild("jobs")?.children.orEmpty().mapNotNull { job ->
            val id = job.name ?: return@mapNotNull null
            val uses = job.findChild("uses")?.scalarValue()
            val tech = TechCollector()
            // "org/repo/.github/workflows/build.yml@main" becomes "runs build": cut at '@', keep
            // the part after the last '/', drop the extension.
            uses?.let { tech.addTag(StepTag("calls", "runs ${it.substringBefore('@').substringAfterLast('/').substringBeforeLast('.')}", "githubactions")) }
            job.findDescendant("defaults", "run", "working-directory")?.scalarValue()?.let(tech.buildTargets::add)
            // Depth 2 lets composite actions be followed two levels deep.
            job.findChild("steps")?.children.orEmpty().forEach { addStep(it, tech, apps, depth = 2) }
            jobsBySource[id] = tech
            pathScope += tech.buildTargets
            imageNames += tech.testTargets

            // Only a mapping `with:` is recorded; arguments lacking a name or a scalar value are
            // dropped, and each kept value is expanded to its candidate values.
            job.findChild("with")?.takeIf { it.isMapping }?.let { calledBy ->
                jobsCalledBySource[id] = calledBy.children.mapNotNull { arg ->
                    val argName = arg.name
                    val argValue = arg.scalarValue()
                    if (argName == null || argValue == null) null else
                        argName to expandExpression(argValue, job, doc, onNode)
                }.toMap()
            }
            val environment = environmentName(job)
            // For "${{ inputs.target }}" the input name "target" is recorded for this job.
            inputNameFromExpression(environment)?.let { jobsCalledByNames[id] = it }
            // With no `environment:` the environment comes from known env variables; otherwise the
            // expression is expanded.
            val jobEnvironments = if (environment.isEmpty()) findRunsOn(job, doc) else expandExpression(environment, job, doc, onNode)
            // `environment` is set only when there is exactly one candidate and `environments`
            // only when there are several, so zero candidates leaves both empty.
            OverviewJob(
                id = id,
                name = job.findChild("name")?.scalarValue()?.takeIf { "\${{" !in it } ?: id,
                needs = AppMatcher.nonBlankValues(job.findChild("needs")),
                environment = jobEnvironments.singleOrNull(),
                does = tech.listTechs(path, job.line),
                line = job.line,
                calls = uses?.takeIf { it.startsWith("./.github/workflows/") }?.removePrefix("./")?.substringBefore('@'),
                environments = jobEnvironments.takeIf { it.size > 1 }.orEmpty(),
            )
        }
        // Deploy jobs are the ids whose collector reports deploys.
        val deployJobs = jobsBySource.filterValues { it.hasDeploys }.keys
        val kind = JobClassifier.classify(name, triggers, overviewJobs, deployJobs.isNotEmpty())
        // Names to match are the workflow name and file stem; the fallback is the push branch
        // filters.
        val categorizedJobs = JobClassifier.assignEnvironments(
            jobs = overviewJobs,
            jobIds = deployJobs,
            type = kind,
            candidates = listOf(name, FileClassifier.fileName(path).substringBeforeLast('.')),
            fallback = triggerBranches(onNode),
        )

        val workflow = OverviewWorkflow(
            file = path,
            name = name,
            triggers = triggers,
            jobs = categorizedJobs,
            stage = kind,
            apps = apps.matchApps(pathScope, imageNames),
            system = id,
        )
        // The `workflow_run` list names the upstream workflows this one runs after.
        val chainedAfter = onNode?.findDescendant("workflow_run", "workflows")
        return listOf(WorkflowSpec(workflow, jobsBySource, AppMatcher.nonBlankValues(chainedAfter), jobsCalledBySource, jobsCalledByNames))
    }

    /** Folds one `steps:` entry into [tech]; recurses (bounded) into local composite actions. */
    private fun addStep(step: SyntaxTreeNode, tech: TechCollector, apps: AppMatcher, depth: Int) {
        val with = step.findChild("with")
        val workingDirectory = step.findChild("working-directory")?.scalarValue()
        // A step's working directory counts as a build target.
        workingDirectory?.let(tech.buildTargets::add)

        step.findChild("uses")?.scalarValue()?.let { uses ->
            StepClassifier.stepForAction(uses)?.let(tech::addTag)
            StepClassifier.actionRepoKey(uses)?.let(tech.notes::add)
            // For docker/build-push-action the `file` and `context` inputs become build targets.
            // `tags` is split by lines and then by commas, so "a:1, b:2" gives "a:1" and "b:2".
            if (StepClassifier.actionRepoKey(uses) == "docker/build-push-action") {
                listOf("file", "context").forEach { key ->
                    with?.findChild(key)?.scalarValue()?.let(tech.buildTargets::add)
                }
                with?.findChild("tags")?.scalarValue()?.lines()?.forEach { line ->
                    line.split(',').forEach { item -> tech.testTargets += item.trim() }
                }
            }
            // Only "./" paths are followed. Job steps start at depth 2, composite steps run at 1,
            // and nested ones at 0 are no longer followed.
            if (depth > 0 && uses.startsWith("./")) {
                val actionPath = uses.removePrefix("./").trimEnd('/')
                loadCompositeSteps(actionPath, apps)?.forEach { addStep(it, tech, apps, depth - 1) }
            }
        }
        // Run scripts are scanned with the step's working directory.
        step.findChild("run")?.scalarValue()?.let { apps.nameIndex.scan(it, workingDirectory, tech) }
    }

    /** Steps of a local composite action (`<path>/action.yml` or `<path>/action.yaml`), or null if it isn't one. */
    private fun loadCompositeSteps(path: String, apps: AppMatcher): List<SyntaxTreeNode>? {
        // "action.yml" is tried before "action.yaml", and a file counts only if the matcher knows
        // its name.
        val actionFile = actionFileNames
            .map { "$path/$it" }
            .firstOrNull(apps.nameSet::contains)
            ?: return null
        return apps.parseValue(actionFile)
            ?.findDescendant("runs", "steps")
            ?.children
    }

    /** `environment: name` — either `environment: prod` or `environment: { name: prod }`. */
    private fun environmentName(job: SyntaxTreeNode): String =
        job.findChild("environment")?.let {
            // The mapping form reads its `name` key.
            if (it.isMapping) it.findChild("name")?.value else it.value
        }.orEmpty().trim()

    /**
     * Both "${{ inputs.target }}" and "${{ github.event.inputs.target }}" give "target".
     */
    private fun inputNameFromExpression(expression: String): String? =
        expressionBody(expression)?.takeIf { it.startsWith("inputs.") }?.substringAfter('.')?.takeIf { it.isNotEmpty() }

    /**
     * Only a value that is wholly one expression yields a body, so "prod-${{ x }}" gives null.
     */
    private fun expressionBody(expression: String): String? =
        expression.takeIf { it.startsWith("${'$'}{{") && it.endsWith("}}") }
            ?.removePrefix("${'$'}{{")?.removeSuffix("}}")?.trim()
            ?.removePrefix("github.event.")

    /** Values a runner expression can choose from, bounded to visible workflow metadata. */
    private fun expandExpression(value: String, job: SyntaxTreeNode, root: SyntaxTreeNode, triggers: SyntaxTreeNode?): List<String> {
        // A literal value is its own single candidate.
        if ("\${{" !in value) return listOf(value)
        // A value that only partly holds an expression has no candidates.
        val expression = expressionBody(value) ?: return emptyList()
        // "matrix.env" splits into namespace "matrix" and key "env"; with no dot the key is empty.
        val keyedExpression = expression.substringAfter('.', "")
        val namespace = expression.substringBefore('.')
        // For inputs, workflow_dispatch is searched before workflow_call, and `options` win over
        // `default`.
        val values = when (namespace) {
            "inputs" -> listOf("workflow_dispatch", "workflow_call").firstNotNullOfOrNull { event ->
                triggers?.findDescendant(event, "inputs", keyedExpression)
            }?.let { AppMatcher.nonBlankValues(it.findChild("options")).ifEmpty { AppMatcher.nonBlankValues(it.findChild("default")) } } ?: emptyList()
            "matrix" -> job.findDescendant("strategy", "matrix")?.let { matrix ->
                AppMatcher.nonBlankValues(matrix.findChild(keyedExpression)) +
                    matrix.findChild("include")?.children.orEmpty().mapNotNull { it.findChild(keyedExpression)?.scalarValue() }
            } ?: emptyList()
            "env" -> listOfNotNull(findEnvValue(keyedExpression, job, root))
            else -> emptyList()
        }
        // Candidates that still hold an expression are dropped, then duplicates are removed.
        return values.filter { "\${{" !in it }.distinct()
    }

    /**
     * A job-level env value wins over the workflow-level one; a value containing an expression
     * counts as absent.
     */
    private fun findEnvValue(name: String, job: SyntaxTreeNode, root: SyntaxTreeNode): String? =
        listOf(job, root).firstNotNullOfOrNull { it.findDescendant("env", name)?.scalarValue() }
            ?.takeIf { "\${{" !in it }

    /** First normalized environment name found in the known env variables of the job or the workflow. */
    private fun findRunsOn(job: SyntaxTreeNode, root: SyntaxTreeNode): List<String> {
        // The envVarNames order decides which variable wins, and its value is normalized.
        val value = AppMatcher.envVarNames.firstNotNullOfOrNull { name ->
            findEnvValue(name, job, root)?.let { EnvNameNormalizer.normalizeEnvName(it) }
        }
        return listOfNotNull(value)
    }

    /** Path filters of push and pull-request triggers, negated patterns dropped. */
    private fun triggerPaths(triggers: SyntaxTreeNode?): List<String> {
        // A list or string `on:` has no path filters.
        if (triggers == null || !triggers.isMapping) return emptyList()
        val patterns = listOf("push", "pull_request", "pull_request_target")
            .flatMap { event -> AppMatcher.nonBlankValues(triggers.findDescendant(event, "paths")) }
        return patterns.filter { !it.startsWith("!") }
    }

    /** Branch filters for `push` triggers. */
    private fun triggerBranches(triggers: SyntaxTreeNode?): List<String> {
        if (triggers == null || !triggers.isMapping) return emptyList()
        return AppMatcher.nonBlankValues(triggers.findDescendant("push", "branches"))
    }

    /** Human-readable trigger phrases. */
    private fun describeTriggers(triggers: SyntaxTreeNode?): List<String> {
        if (triggers == null) return emptyList()
        // The mapping form pairs each event with its config; the list or scalar form gives event
        // names with a null config.
        val events = if (triggers.isMapping) triggers.children.mapNotNull { child -> child.name?.let { it to child } }
        else triggers.values.map { it to null }
        return events.map { (event, config) ->
            val branches = AppMatcher.nonBlankValues(config?.findChild("branches"))
            when (event) {
                "push" -> AppMatcher.nonBlankValues(config?.findChild("tags")).takeIf { it.isNotEmpty() }
                    ?.let(EventTriggers::describeTag)
                    ?: EventTriggers.describePush(branches)
                "pull_request", "pull_request_target" ->
                    "pull request" + if (branches.isEmpty()) "" else " to ${branches.joinToString("/")}"
                "workflow_dispatch" -> "manual"
                "schedule" -> "on a schedule"
                "release" -> "release published"
                "workflow_call" -> "called by another workflow"
                "workflow_run" -> "after ${AppMatcher.nonBlankValues(config?.findChild("workflows")).joinToString(", ")}"
                else -> event.replace('_', ' ')
            }
        }.distinct()
    }

    private companion object {
        /**
         * The list order sets which file name is tried first.
         */
        val actionFileNames = listOf("action.yml", "action.yaml")
    }
}
