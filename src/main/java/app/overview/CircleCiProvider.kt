/*
 * Reads a CircleCI config and turns each workflow into a WorkflowSpec that pairs an
 * OverviewWorkflow with one TechCollector per job. findChildren parses the text and builds lookup
 * maps for orb aliases, custom commands and job definitions. It then walks each workflow's job
 * list and feeds every job's steps to collectSteps, which fills that job's collector from run
 * scripts, working directories and orb tags. Branch, tag and schedule settings become trigger
 * descriptions. JobClassifier turns the triggers, the jobs and the names of deploying jobs into a
 * stage and per-job environments. A file with no workflows yields one synthesized workflow from
 * its `build` job, and without that job the call fails.
 */
package app.overview

import com.altatix.client.response.OverviewJob
import com.altatix.client.response.OverviewWorkflow
import com.altatix.codemap.overview.parse.StepTag

/** Parses `.circleci/config.yml` into its workflows (or synthesizes one for a jobs-only file). */
class CircleCiProvider : ProjectEntity {
  override val id = "circleci"
  override val name = "CircleCI"

  /**
   * Keeps only those config paths present in matcher.nameSet, in configPaths order.
   */
  override fun listKeys(matcher: AppMatcher) = configPaths.filter { it in matcher.nameSet }

  override fun findChildren(value: String, matcher: AppMatcher): List<WorkflowSpec> {
    // Throws IllegalStateException when parsing gives null or the root is not a mapping.
    val root = matcher.parseValue(value)?.takeIf { it.isMapping } ?: error("not a mapping")

    // Orb alias → orb name with everything from '@' removed, so `a: org/x@v` maps a to org/x;
    // entries lacking a name or value are dropped.
    val orbs = root.findChild("orbs")?.children.orEmpty().mapNotNull { orb ->
      val key = orb.name ?: return@mapNotNull null
      orb.value?.let { key to it.substringBefore('@') }
    }.toMap()

    // Command name → its definition node.
    val commands = root.findChild("commands")?.children.orEmpty()
      .mapNotNull { node -> node.name?.let { it to node } }.toMap()

    // Job name → the job's config node.
    val jobs = root.findChild("jobs")?.children.orEmpty()
      .mapNotNull { node -> node.name?.let { it to node } }.toMap()

    // A `version` key under workflows is not a workflow, and non-mapping children are skipped too.
    val workflows = root.findChild("workflows")?.children.orEmpty()
      .filter { node -> node.name != "version" && node.isMapping }

    if (workflows.isEmpty()) {
      // No workflows: synthesize a `build` workflow for a jobs-only config.
      val build = jobs["build"] ?: error("no workflows")
      val techs = TechCollector()
      // Steps are collected with the full command nesting bound, as for workflow jobs.
      build.findChild("steps")?.children.orEmpty().forEach { collectSteps(it, techs, matcher, orbs, commands, COMMAND_DEPTH) }
      val onlyJob = OverviewJob("build", "build", emptyList(), null, techs.listTechs(value, build.line), build.line)
      val onlyJobs = listOf(onlyJob)
      val triggers = listOf("push")
      val classification = JobClassifier.classify(name, triggers, onlyJobs, techs.hasDeploys)
      // The synthesized job gets a deploy environment only when its own steps contained deploys.
      val envs = JobClassifier.assignEnvironments(onlyJobs, setOfNotNull(if (techs.hasDeploys) "build" else null), classification, listOf(name), emptyList())
      val workflow = OverviewWorkflow(value, name, triggers, envs, classification, apps = matcher.matchApps(techs.buildTargets, techs.testTargets), system = id)
      return listOf(WorkflowSpec(workflow, mapOf("build" to techs)))
    }

    val result = mutableListOf<WorkflowSpec>()
    workflows.forEach { workflowNode ->
      val byJob = linkedMapOf<String, TechCollector>()
      val branches = mutableSetOf<String>()
      val tagFilters = mutableSetOf<String>()
      var filterUnfiltered = false

      val overviewJobs = workflowNode.findChild("jobs")?.children.orEmpty()
        .mapNotNull { wrapper ->
          val jobRefName = wrapper.value ?: wrapper.children.singleOrNull()?.name ?: return@mapNotNull null
          val jobNode = wrapper.children.singleOrNull()
          val job = jobs[jobRefName]
          // A `name` override becomes the id; byJob is keyed by it, so repeated names overwrite
          // earlier collectors.
          val jobName = jobNode?.findChild("name")?.value ?: jobRefName

          val techs = TechCollector()
          job?.findChild("steps")?.children.orEmpty().forEach { collectSteps(it, techs, matcher, orbs, commands, COMMAND_DEPTH) }
          // The job's working directory counts as a build target.
          job?.findChild("working_directory")?.value?.let { techs.buildTargets.add(it) }
          // Orb-call jobs have no job definition of their own; infer the tag from the orb.
          if (job == null && '/' in jobRefName) {
            val orbAlias = jobRefName.substringBefore('/')
            val orbName = orbs[orbAlias] ?: orbAlias
            StepClassifier.stepForActionWith(orbName, jobRefName.substringAfter('/'))?.let(techs::addTag)
          }
          if (jobNode?.findChild("type")?.value == "approval") techs.addTag(StepClassifier.approvalTag)
          byJob[jobName] = techs

          val jobBranches = AppMatcher.nonBlankValues(jobNode?.findDescendant("filters", "branches", "only"))
          // One job without branches.only is enough to make the workflow also trigger on plain
          // push.
          if (jobBranches.isEmpty()) filterUnfiltered = true else branches.addAll(jobBranches)
          tagFilters.addAll(AppMatcher.nonBlankValues(jobNode?.findDescendant("filters", "tags", "only")))

          OverviewJob(jobName, jobName, AppMatcher.nonBlankValues(jobNode?.findChild("requires")),
            environment = AppMatcher.nonBlankValues(jobNode?.findChild("context")).flatMap(EnvNameNormalizer::normalizedEnvNames).distinct().singleOrNull(),
            does = techs.listTechs(value, job?.line ?: wrapper.line),
            line = job?.line ?: wrapper.line)
        }

      val workflowName = workflowNode.name ?: name
      // Any scheduled trigger replaces all other trigger descriptions, including branch and tag
      // filters.
      val schedule = workflowNode.findChild("triggers")?.children.orEmpty().any { it.findChild("schedule") != null }
      val triggers = if (schedule) listOf("on a schedule") else buildList {
        if (filterUnfiltered || (branches.isEmpty() && tagFilters.isEmpty())) add("push")
        // Branch filters starting with "/" are regular expressions and produce no trigger text.
        branches.filterNot { it.startsWith("/") }.forEach { add(EventTriggers.describePush(listOf(it))) }
        EventTriggers.describeTag(tagFilters.toList())?.takeIf { tagFilters.isNotEmpty() }?.let(::add)
      }

      // A job deploys by its own deploy steps or by running in an environment.
      val deployers = byJob.filterValues { it.hasDeploys }.keys +
        overviewJobs.filter { it.environment != null }.map { it.id }

      val classification = JobClassifier.classify(workflowName, triggers, overviewJobs, deployers.isNotEmpty())
      val workflow = OverviewWorkflow(
        file = value, name = workflowName, triggers = triggers,
        jobs = JobClassifier.assignEnvironments(overviewJobs, deployers, classification, listOf(workflowName), branches.toList()),
        stage = classification, apps = matcher.matchApps(byJob.values.flatMap { it.buildTargets }, byJob.values.flatMap { it.testTargets }),
        system = id, id = "$value#$workflowName")
      result.add(WorkflowSpec(workflow, byJob))
    }
    return result
  }

  private fun collectSteps(step: SyntaxTreeNode, techs: TechCollector, matcher: AppMatcher, orbs: Map<String, String>, commands: Map<String, SyntaxTreeNode>, commandDepth: Int) {
    // A bare string step such as `checkout` uses its value; a mapping step uses its single key,
    // with stepValue holding its settings.
    val stepKey = step.value ?: step.children.singleOrNull()?.name ?: return
    val stepValue = step.children.singleOrNull()
    when (stepKey) {
      // run shorthand is the script itself; the long form nests it under `command`.
      "run" -> {
        // The run step's working directory counts as a build target.
        val workingDirectory = stepValue?.findChild("working_directory")?.value?.also(techs.buildTargets::add)
        val script = stepValue?.value ?: stepValue?.findChild("command")?.value
        // The script is scanned relative to the step's working directory when one is given.
        script?.let { matcher.nameIndex.scan(it, workingDirectory, techs) }
      }
      // `when`/`unless` wrap nested steps; they are collected regardless of the condition.
      "when", "unless" -> stepValue?.findChild("steps")?.children.orEmpty().forEach { collectSteps(it, techs, matcher, orbs, commands, commandDepth) }
      else -> when {
        // A custom command expands into its own steps, up to the nesting bound.
        stepKey in commands -> if (commandDepth > 0) commands.getValue(stepKey).findChild("steps")?.children.orEmpty().forEach { collectSteps(it, techs, matcher, orbs, commands, commandDepth - 1) }
        // An orb step (`rust/with_cache:`): infer the tag from the orb.
        '/' in stepKey -> {
          val orbAlias = stepKey.substringBefore('/')
          val orbName = orbs[orbAlias] ?: orbAlias
          StepClassifier.stepForActionWith(orbName, stepKey.substringAfter('/'))?.let(techs::addTag)
        }
      }
    }
  }

  private companion object {
    /** Command-in-a-command nesting bound. */
    private const val COMMAND_DEPTH = 3
    /**
     * Both YAML extensions are accepted.
     */
    val configPaths = listOf(".circleci/config.yml", ".circleci/config.yaml")
  }
}
