package app.overview

import com.altatix.client.response.OverviewApp
import com.altatix.client.response.OverviewWorkflow
import com.altatix.codemap.overview.pipeline.CiRun

/** Gathers the workflows found by the registered rules and by the detector, then links
 *  cross-workflow calls and dependency edges and derives CI runs from them. */
class WorkflowCatalog(paths: List<String>, apps: List<OverviewApp> = emptyList(), nameOf: (String) -> String) {
    private val loader = AppMatcher(paths, apps, nameOf)
    /**
     * Built once, on first use by either public method, so both see the same specs. Rule keys are
     * sorted before use, and rule output comes before anything the detector finds.
     */
    private val workflows: List<WorkflowSpec> by lazy {
        val fromRules = RuleRegistry.rules.flatMap { rule ->
            rule.listKeys(loader).sorted().flatMap { key ->
                runCatching { rule.findChildren(key, loader) }.getOrElse {
                    listOf(WorkflowSpec(OverviewWorkflow(
                        key, FileClassifier.fileName(key) + " (could not be read)", emptyList(), emptyList(), "other",
                        system = rule.id)))
                }
            }
        }
        fromRules + WorkflowDetector(loader).detectWorkflows()
    }

    fun collectCiRuns(): List<CiRun> {
        val specs = workflows
        // If two specs share a display name, associateBy keeps the last one.
        val byName = specs.associateBy { it.workflow.name }
        // Maps a workflow id to the specs treated as its callers; push or pull-request
        // reachability is then checked along these edges.
        val callers = HashMap<String, MutableList<WorkflowSpec>>()
        specs.forEach { spec ->
            spec.workflow.jobs.forEach { job -> job.calls?.let { callers.getOrPut(it) { mutableListOf() }.add(spec) } }
        }
        // A workflow named in a spec's names is recorded as a caller of that spec, so it counts as
        // an upstream route to a trigger.
        specs.forEach { spec ->
            spec.names.forEach { referenced -> byName[referenced]?.let { callers.getOrPut(spec.workflow.id) { mutableListOf() }.add(it) } }
        }

        val runs = mutableListOf<CiRun>()
        specs.forEach { spec ->
            val reachesPr = reachesPushTrigger(callers, spec, HashSet())
            spec.workflow.jobs.forEach { job ->
                val apps = spec.rules[job.id] ?: return@forEach
                // Targets containing '$' are dropped and duplicates removed before being attached
                // to every run of the job.
                val buildTargets = apps.buildTargets.filterNot { '$' in it }.distinct()
                // Each shell command and each note becomes its own run. A job with two commands
                // and one note yields three runs that share the same job line and beforeMerge
                // flag.
                apps.shellCommands.forEach { commands ->
                    runs += CiRun(spec.workflow.file, job.line, spec.workflow.name, job.name, command = commands, note = null, beforeMerge = reachesPr, buildTargets = buildTargets)
                }
                apps.notes.forEach { note ->
                    runs += CiRun(spec.workflow.file, job.line, spec.workflow.name, job.name, command = null, note = note, beforeMerge = reachesPr, buildTargets = buildTargets)
                }
            }
        }
        return runs
    }

    fun buildWorkflows(): List<OverviewWorkflow> {
        val specs = workflows
        // Three lookup tables, in the order lookupWorkflowId tries them. With associate, the last
        // spec wins on a duplicate key.
        val byFilePath = specs.associate { it.workflow.file to it.workflow.id }
        val byFileName = specs.associate { FileClassifier.fileName(it.workflow.file) to it.workflow.id }
        val byName = specs.associate { it.workflow.name to it.workflow.id }
        val systemWorkflows = specs.filter { it.workflow.system in WorkflowDetector.toolNames }.map { it.workflow }

        val callLinked = specs.map { spec ->
            val workflow = spec.workflow
            workflow.copy(jobs = workflow.jobs.map { job ->
                if (job.calls != null) return@map job
                val apps = spec.rules[job.id] ?: return@map job
                // The job's current step is resolved as a workflow reference first. Only when it
                // gives no id is a tool workflow guessed from the job's targets.
                val reusable = apps.currentStep
                    ?.let { lookupWorkflowId(byFilePath, byFileName, byName, it) }
                    ?: resolveSystemWorkflowId(apps, systemWorkflows)
                // A job that resolves to its own workflow gets calls = null, so no self-edge is
                // made.
                job.copy(calls = reusable.takeIf { it != workflow.id })
            })
        }

        val linked = expandCalledJobs(specs, callLinked)

        // LinkedHashSet keeps the first-seen order and drops duplicate edges.
        val dependencies = HashMap<String, LinkedHashSet<String>>()
        specs.forEach { spec ->
            spec.names.forEach { referenced ->
                val targetId = lookupWorkflowId(byFilePath, byFileName, byName, referenced) ?: return@forEach
                dependencies.getOrPut(spec.workflow.id) { LinkedHashSet() }.add(targetId)
            }
        }
        linked.forEach { workflow ->
            workflow.jobs.forEach { job ->
                val calledBy = job.calls ?: return@forEach
                // For a call edge, the callee gets the caller in its dependsOn list, the reverse
                // of the calls field.
                if (calledBy != workflow.id) dependencies.getOrPut(calledBy) { LinkedHashSet() }.add(workflow.id)
            }
        }

        // Only workflows with recorded edges are copied; the others keep their existing dependsOn.
        val built = linked.map { workflow ->
            dependencies[workflow.id]?.let { workflow.copy(dependsOn = it.toList()) } ?: workflow
        }
        // Ordered by stage position in JobClassifier.jobTypes, then by name within the same stage.
        return built.sortedWith(NameTieBreakComparator(StageComparator()))
    }

    // Carries environments across call edges: mapped environments are added to the callee's job
    // and to the calling job, and workflows whose jobs changed are re-classified.
    private fun expandCalledJobs(specs: List<WorkflowSpec>, workflows: List<OverviewWorkflow>): List<OverviewWorkflow> {
        val specById = specs.associateBy { it.workflow.id }
        // Keyed by (callee workflow id, callee job id), holding the environments mapped onto that
        // callee job.
        val calleeEnvironments = HashMap<Pair<String, String>, LinkedHashSet<String>>()
        // Keyed by (caller workflow id, caller job id), holding the same environments from the
        // calling side.
        val calleeEnvironmentLabelsByCaller = HashMap<Pair<String, String>, LinkedHashSet<String>>()
        workflows.forEach { workflow ->
            workflow.jobs.forEach { job ->
                val calleeId = job.calls ?: return@forEach
                val callee = specById[calleeId] ?: return@forEach
                // getValue expects every workflow id to come from specs, which holds while
                // callLinked is derived from the same specs.
                val envs = specById.getValue(workflow.id).sections[job.id].orEmpty()
                // Each label pairs a callee job with a caller environment name. The caller job's
                // sections translate that name into concrete environments, and an empty mapping
                // adds nothing.
                callee.labels.forEach { (calleeJobId, callerEnv) ->
                    val mapped = envs[callerEnv].orEmpty()
                    if (mapped.isEmpty()) return@forEach
                    calleeEnvironments.getOrPut(callee.workflow.id to calleeJobId) { LinkedHashSet() }.addAll(mapped)
                    calleeEnvironmentLabelsByCaller.getOrPut(workflow.id to job.id) { LinkedHashSet() }.addAll(mapped)
                }
            }
        }
        // When no call edge mapped any environment, the input list is returned unchanged.
        if (calleeEnvironments.isEmpty()) return workflows
        return workflows.map { workflow ->
            val jobs = workflow.jobs.map { job ->
                val environmentLabels = calleeEnvironments[workflow.id to job.id].orEmpty()
                val mappedEnvironments = calleeEnvironmentLabelsByCaller[workflow.id to job.id].orEmpty()
                val allMappedEnvironments = environmentLabels + mappedEnvironments
                if (allMappedEnvironments.isEmpty()) return@map job
                // Mapped environments come first, followed by the job's own environment and
                // environments.
                val candidates = allMappedEnvironments.toList() + listOfNotNull(job.environment) + job.environments
                with(JobClassifier) { job.withEnvironments(candidates) }
            }
            // Only workflows whose jobs changed are re-classified; others keep their stage.
            if (jobs == workflow.jobs) return@map workflow
            val spec = specById.getValue(workflow.id)
            workflow.copy(
                jobs = jobs,
                stage = JobClassifier.classify(workflow.name, workflow.triggers, jobs, strict = spec.hasEnabledRule),
            )
        }
    }

    private fun isPushTriggered(spec: WorkflowSpec) = spec.workflow.triggers.any { EventTriggers.isPullRequestEvent(it) || it == "push" }

    private fun reachesPushTrigger(callers: HashMap<String, MutableList<WorkflowSpec>>, spec: WorkflowSpec, seen: MutableSet<String>): Boolean {
        // The trigger check runs before the seen check, so a push-triggered spec returns true even
        // when reached again.
        if (isPushTriggered(spec)) return true
        // A spec already visited in this search returns false, which ends cycles.
        if (!seen.add(spec.workflow.id)) return false
        return callers.getOrElse(spec.workflow.id) { emptyList() }.any { reachesPushTrigger(callers, it, seen) }
    }

    private fun lookupWorkflowId(byFilePath: Map<String, String>, byFileName: Map<String, String>, byName: Map<String, String>, name: String): String? =
        byFilePath[name.removePrefix("./")] ?: byFileName[FileClassifier.fileName(name)] ?: byName[name]

    private fun resolveSystemWorkflowId(apps: TechCollector, candidates: List<OverviewWorkflow>): String? {
        // Helm is matched by directory: the first helm workflow whose file's parent path equals a
        // lint target. A file with no '/' has parent "".
        apps.lintTargets.forEach { target ->
            candidates.firstOrNull { it.system == "helm" && it.file.substringBeforeLast('/', "") == target }
                ?.let { return it.id }
        }
        apps.tagsById.keys.filter { it in WorkflowDetector.hostedToolNames }.forEach { system ->
            val systemCandidates = candidates.filter { it.system == system }
            // For example, "./charts/app/" becomes "charts/app": trim('/') drops the trailing
            // slash and removePrefix drops "./".
            val targetMatch = apps.buildTargets.map { it.trim('/').removePrefix("./") }
            (systemCandidates.firstOrNull { it.file.substringBeforeLast('/', "") in targetMatch }
                ?: systemCandidates.singleOrNull())?.let { return it.id }
        }
        return null
    }

    private class StageComparator : Comparator<OverviewWorkflow> {
        override fun compare(a: OverviewWorkflow, b: OverviewWorkflow): Int =
            (JobClassifier.jobTypes.indexOf(a.stage)).compareTo(JobClassifier.jobTypes.indexOf(b.stage))
    }

    private class NameTieBreakComparator(private val base: Comparator<OverviewWorkflow>) : Comparator<OverviewWorkflow> {
        override fun compare(a: OverviewWorkflow, b: OverviewWorkflow): Int {
            val cmp = base.compare(a, b)
            return if (cmp != 0) cmp else compareValues(a.name, b.name)
        }
    }
}
