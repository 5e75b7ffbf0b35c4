/*
 * Reads a Jenkins pipeline file through a groovy syntax tree and produces one WorkflowSpec with a
 * job per named stage, the order in which stages run, trigger labels, branch filters and
 * environment names. findChildren parses the file into a PipelineContext and gathers
 * pipeline-level triggers and environment variables. It then walks the tree with collectStages and
 * parseStage, which call collectSteps to fill one TechCollector per stage. When no stage yields a
 * job, the whole file becomes a single "pipeline" job. The helpers at the end read command names,
 * directive keys and quoted arguments from the shapes of the tree's nodes.
 */
package app.overview

import com.altatix.client.response.OverviewJob
import com.altatix.client.response.OverviewWorkflow
import com.altatix.codemap.overview.parse.StepTag

/** Finds Jenkinsfiles and scans them for stages, steps, triggers, and deploy environments. */
class JenkinsPipelineParser : ProjectEntity {
    override val id: String = "jenkins"
    override val name: String = "Jenkins"

    /**
     * Returns only the file names that FileClassifier flags as Jenkinsfiles.
     */
    override fun listKeys(matcher: AppMatcher): List<String> =
        matcher.names.filter {
            FileClassifier.isJenkinsfile(it)
        }

    /**
     * Holds the mutable state that every walk method shares during one findChildren call;
     * pipelines maps each job id to its collector, and the linked sets keep triggers and branches
     * in the order they were found.
     */
    private class PipelineContext(path: String, input: AppMatcher, parseTree: SyntaxTree) {
        val path: String = path
        val input: AppMatcher = input
        val parseTree: SyntaxTree = parseTree
        val jobs = mutableListOf<OverviewJob>()
        val pipelines = LinkedHashMap<String, TechCollector>()
        val triggers = LinkedHashSet<String>()
        val branches = linkedSetOf<String>()
        /**
         * Pipeline-level environment entries; parseStage falls back to them only for stages whose
         * collector has deploys.
         */
        val variables = HashMap<String, String>()

        fun getNodeName(node: SyntaxNode): String = parseTree.textOf(node)
    }

    override fun findChildren(path: String, matcher: AppMatcher): List<WorkflowSpec> {
        ExtensionFilter.register(listOf("groovy"))
        val ctx = PipelineContext(path, matcher, CommandFactory.parse("groovy", matcher.resolveValue(path)))
        val node = findCommands(ctx.parseTree.root)
        // Checks each top-level command and its direct block children, so triggers and environment
        // sections are found both at top level and one level inside a wrapper block such as
        // pipeline { }; trigger keys missing from triggerTypes are dropped.
        node.flatMap { listOf(it) + getBlockChildren(it) }.forEach { commandNode ->
            when (getCommandName(ctx, commandNode)) {
                "triggers" -> getBlockChildren(commandNode)
                    .forEach { triggerNode -> getDirectiveKey(ctx, triggerNode)?.let(triggerTypes::get)?.let(ctx.triggers::add) }
                "environment" -> ctx.variables += parseEnvironment(ctx, commandNode)
            }
        }

        // The stage walk starts with no predecessor jobs and no directory scope.
        collectStages(ctx, node, emptyList(), null)
        // Fallback for files without named stages: steps are gathered over the whole file, and
        // check throws IllegalStateException when neither tags nor run targets are found.
        if (ctx.jobs.isEmpty()) {
            val tagCollector = TechCollector()
            collectSteps(ctx, node, tagCollector, null)
            check(tagCollector.tagsById.isNotEmpty() || tagCollector.runTargets.isNotEmpty()) { "no stages or steps" }
            ctx.pipelines["pipeline"] = tagCollector
            ctx.jobs += OverviewJob("pipeline", "pipeline", emptyList(), null, tagCollector.listTechs(path, 1), 1)
        }

        val baseDir = path.substringBeforeLast('/', "")
        // For example, "ci/Jenkinsfile.release" gives "release", "deploy.jenkinsfile" gives
        // "deploy", "ci/Jenkinsfile" gives "" and then falls back to "ci", and a root
        // "Jenkinsfile" leaves the scope empty so the title is just the name.
        val scope = FileClassifier.fileName(path).removePrefix("Jenkinsfile").trim('.').removeSuffix(".jenkinsfile")
            .ifEmpty { baseDir }
        val title = if (scope.isEmpty()) name else "$name · $scope"
        val triggers = ctx.triggers.toList()
        // A job counts as an environment job when its collector has deploys or when parseStage
        // gave it an environment name; any such job makes classification strict.
        val environmentJobIds = ctx.pipelines.filterValues(TechCollector::hasDeploys).keys + ctx.jobs.filter { it.environment != null }
            .map(OverviewJob::id)
        val shape = JobClassifier.classify(title, triggers, ctx.jobs, strict = environmentJobIds.isNotEmpty())
        val jobs = JobClassifier.assignEnvironments(ctx.jobs, environmentJobIds, shape, listOf(title), ctx.branches.toList())

        // Build hints combine the dir() paths from every collector with the file's own directory,
        // if it has one.
        val buildHints = ctx.pipelines.values.flatMap(TechCollector::buildTargets) + listOfNotNull(baseDir.takeIf(String::isNotEmpty))
        val testHints = ctx.pipelines.values.flatMap(TechCollector::testTargets)

        return listOf(
            WorkflowSpec(
                workflow = OverviewWorkflow(
                    file = path,
                    name = title,
                    triggers = triggers,
                    jobs = jobs,
                    stage = shape,
                    apps = matcher.matchApps(buildHints, testHints),
                    system = id,
                ),
                rules = ctx.pipelines,
            ),
        )
    }

    /**
     * Returns the ids of the most recently created jobs, which become the predecessors of the next
     * stage. Sequential stages therefore form a chain, and dir blocks set the scope path from
     * their argument. Parallel branches all start from the same predecessors and their results are
     * joined, so the following stage waits on every branch. Other commands, such as stages, are
     * walked into with unchanged state.
     */
    private fun collectStages(
        ctx: PipelineContext,
        nodes: List<SyntaxNode>,
        after: List<String>,
        scopePath: String?
    ): List<String> {
        var ordered = after
        for (node in nodes) {
            // Nodes that are not block commands are skipped.
            when (getCommandName(ctx, node) ?: continue) {
                "dir" -> ordered = collectStages(ctx, getBlockChildren(node), ordered, getBlockArgument(ctx, node) ?: scopePath)
                "stage" -> ordered = parseStage(ctx, node, ordered, scopePath)
                "parallel" -> ordered = getBlockChildren(node).flatMap { nested ->
                    if (getCommandName(ctx, nested) == "stage") {
                        parseStage(ctx, nested, ordered, scopePath)
                    } else {
                        collectStages(ctx, listOf(nested), ordered, scopePath)
                    }
                }.ifEmpty { ordered }

                else -> ordered = collectStages(ctx, getBlockChildren(node), ordered, scopePath)
            }
        }
        return ordered
    }

    private fun parseStage(
        ctx: PipelineContext,
        node: SyntaxNode,
        after: List<String>,
        scopePath: String?
    ): List<String> {
        // A stage without a string name is treated as a transparent wrapper.
        val stageName = getBlockArgument(ctx, node) ?: return collectStages(ctx, getBlockChildren(node), after, scopePath)
        val nodes = getBlockChildren(node)
        val tagCollector = TechCollector()
        collectSteps(ctx, nodes, tagCollector, scopePath)
        // A stage that only wraps nested stages and has no steps of its own yields no job; its nested stages become the result.
        val isContainerOnly = nodes.any { stageNode ->
            stageNode.descendants().any { it != node && it.type in commandNodeTypes && getCommandName(ctx, it) == "stage" }
        }
        if (isContainerOnly && tagCollector.tagsById.isEmpty() && tagCollector.runTargets.isEmpty()) {
            return collectStages(ctx, nodes, after, scopePath)
        }

        // Merges every environment block in the stage; when a key repeats, the last value wins.
        val stageEnv = nodes.filter {
            getCommandName(ctx, it) == "environment"
        }.flatMap { parseEnvironment(ctx, it).entries }.associate { entry -> entry.key to entry.value }
        // Uses the first name in AppMatcher.envVarNames that has a value. A stage-level value
        // always applies, while a pipeline-level value applies only when this stage has deploys.
        val environment = AppMatcher.envVarNames.firstNotNullOfOrNull { name ->
            (stageEnv[name] ?: ctx.variables[name].takeIf { tagCollector.hasDeploys })?.let(EnvNameNormalizer::normalizeEnvName)
        }
        // Reads the when conditions. A branch pattern containing '*' is ignored; a plain branch
        // adds a push trigger and is recorded in ctx.branches.
        nodes.asSequence().filter { getCommandName(ctx, it) == "when" }.flatMap { getBlockChildren(it).asSequence() }.forEach { whenNode ->
            when (getDirectiveKey(ctx, whenNode) ?: return@forEach) {
                "branch" -> unquoteString(ctx, whenNode.children)?.takeUnless { ref -> '*' in ref }?.let { branch ->
                    ctx.triggers += EventTriggers.describePush(listOf(branch))
                    ctx.branches += branch
                }

                "changeRequest" -> ctx.triggers += "pull request"
                "buildingTag", "tag" -> ctx.triggers += "tag"
            }
        }

        var pipelineName = stageName
        var duplicate = 2
        // Keeps job ids unique: a second "Build" stage becomes "Build (2)" and a third becomes
        // "Build (3)".
        while (pipelineName in ctx.pipelines) pipelineName = "$stageName (${duplicate++})"
        ctx.pipelines[pipelineName] = tagCollector
        ctx.jobs += OverviewJob(
            pipelineName,
            stageName,
            after,
            environment,
            tagCollector.listTechs(ctx.path, node.startLine),
            node.startLine
        )
        // A container stage with steps of its own keeps its job, and its nested stages then run
        // after it.
        val afterNested = if (isContainerOnly) collectStages(ctx, nodes, listOf(pipelineName), scopePath) else listOf(pipelineName)
        return afterNested
    }

    /**
     * Fills the collector with one stage's steps. Stage and directive commands are skipped, so
     * steps of nested stages and of when or post blocks do not count toward the enclosing stage. A
     * dir block records its path as a build target and as the scope for the steps inside it, while
     * other named blocks such as steps or script are walked into. Leaf directives are then
     * classified by their key.
     */
    private fun collectSteps(
        ctx: PipelineContext,
        nodes: List<SyntaxNode>,
        tagCollector: TechCollector,
        scopePath: String?
    ) {
        for (node in nodes) {
            val name = getCommandName(ctx, node)
            if (name != null && (name in stageKeywords || name in directiveKeywords)) {
                continue
            }
            if (name == "dir") {
                val pathHint = getBlockArgument(ctx, node)
                pathHint?.let(tagCollector.buildTargets::add)
                collectSteps(ctx, getBlockChildren(node), tagCollector, pathHint ?: scopePath)
                continue
            }
            if (name != null) {
                collectSteps(ctx, getBlockChildren(node), tagCollector, scopePath)
                continue
            }
            val directive = getDirectiveKey(ctx, node) ?: continue
            when {
                directive in shellNames -> {
                    // Shell commands are scanned through the name index, with the enclosing dir
                    // path as scope.
                    getBuildJobName(ctx, node)?.let { script ->
                        ctx.input.nameIndex.scan(script, scopePath, tagCollector)
                    }
                }

                directive == "input" -> tagCollector.addTag(StepClassifier.approvalTag)
                directive == "build" -> tagCollector.addTag(
                    StepTag(
                        "dispatch",
                        "starts " + (getBuildJobName(ctx, node)?.let { "the $it job" } ?: "another job"),
                        "jenkins"
                    )
                )

                // Any other step name outside knownSteps is recorded as a run target.
                directive !in knownSteps -> tagCollector.runTargets.add(directive)
            }
        }
    }

    /**
     * Looks only at direct children; the callers recurse themselves.
     */
    private fun findCommands(node: SyntaxNode): List<SyntaxNode> = node.children.filter { it.type in commandNodeTypes }

    private fun getBlockChildren(node: SyntaxNode): List<SyntaxNode> = node.child("block")?.let(::findCommands) ?: emptyList()

    /**
     * The identifier sits either directly under the unit or under a call node, as in stage('x').
     */
    private fun getUnitIdentifier(ctx: PipelineContext, unitNode: SyntaxNode?): String? {
        if (unitNode?.type != "unit") {
            return null
        }
        val identifier = unitNode.child("identifier")
            ?: unitNode.child("func")?.child("identifier")
        return identifier?.let {
            ctx.getNodeName(it)
        }
    }

    /**
     * A command's name is the identifier heading its block; nodes without a block yield null.
     */
    private fun getCommandName(ctx: PipelineContext, node: SyntaxNode): String? = getUnitIdentifier(
        ctx,
        node.child("block")?.children?.firstOrNull()
    )

    /**
     * A directive is a node without a block, keyed by the identifier of its first child.
     */
    private fun getDirectiveKey(ctx: PipelineContext, node: SyntaxNode): String? {
        if (node.child("block") != null) {
            return null
        }
        return getUnitIdentifier(ctx, node.children.firstOrNull())
    }

    /**
     * Returns the first string argument of the call that heads the block, so stage('Build') gives
     * "Build".
     */
    private fun getBlockArgument(ctx: PipelineContext, node: SyntaxNode): String? {
        val arguments = node.child("block")
            ?.children
            ?.firstOrNull()
            ?.child("func")
            ?.child("arg_block")
            ?: return null
        return unquoteString(ctx, arguments.children)
    }

    private fun getBuildJobName(ctx: PipelineContext, node: SyntaxNode): String? {
        // Without an argument list, the first string among the node's children is used, as in sh
        // 'make'.
        val arguments = node.children.firstOrNull()?.child("func")?.child("arg_block") ?: return unquoteString(ctx, node.children)
        val children = arguments.children
        val job = children.indexOfFirst { unitNode ->
            unitNode.type == "unit" && getUnitIdentifier(ctx, unitNode) in scriptKeys
        }
        // With named arguments, the string after a script: or job: key is taken, so build job:
        // 'deploy' gives "deploy"; otherwise the first string argument is used.
        return unquoteString(ctx, if (job < 0) children else children.drop(job + 1))
    }

    /**
     * Takes the first run of adjacent string tokens, decodes the source bytes they span as UTF-8,
     * trims the result and strips one matching delimiter pair. It returns null when there is no
     * string, when the quotes do not match, or when the contents are blank.
     */
    private fun unquoteString(ctx: PipelineContext, children: List<SyntaxNode>): String? {
        val start = children.indexOfFirst { it.type == "string" }
        if (start < 0) {
            return null
        }
        val tokens = children.drop(start).takeWhile { it.type == "string" }
        val text = String(
            ctx.parseTree.sourceBytes,
            tokens.first().startByte,
            tokens.last().endByte - tokens.first().startByte,
            Charsets.UTF_8
        ).trim()
        // The length check rejects text too short to hold two delimiters, such as a lone quote
        // character.
        val quote = quoteDelimiters.firstOrNull { text.length >= it.length * 2 && text.startsWith(it) && text.endsWith(it) }
            ?: return null
        return text.substring(quote.length, text.length - quote.length).takeIf(String::isNotBlank)
    }

    /**
     * Each child's leading identifier becomes the key; when a key repeats, toMap keeps the last
     * value.
     */
    private fun parseEnvironment(ctx: PipelineContext, node: SyntaxNode): Map<String, String> = getBlockChildren(node).mapNotNull { child ->
        val name = getUnitIdentifier(ctx, child.children.firstOrNull()) ?: return@mapNotNull null
        // Values that interpolate other variables are skipped.
        val value = unquoteString(ctx, child.children)?.takeUnless { '$' in it } ?: return@mapNotNull null
        name to value
    }.toMap()

    private companion object {
        val commandNodeTypes = setOf("command", "end_command")
        // Triple quotes come first, so a '''x''' string is not stripped as if it were quoted by
        // single quotes.
        val quoteDelimiters = listOf("'''", "\"\"\"", "'", "\"")
        val shellNames = setOf("sh", "bat", "powershell", "pwsh")
        val scriptKeys = setOf("script", "job")
        val stageKeywords = setOf("stage", "stages", "parallel")
        val directiveKeywords = setOf("when", "environment", "agent", "options", "tools", "parameters", "triggers", "post", "libraries")

        // Maps trigger directive names to the labels shown for the workflow; unlisted trigger
        // types are ignored.
        val triggerTypes = mapOf(
            "cron" to "on a schedule",
            "pollSCM" to "push",
            "githubPush" to "push",
        )

        // Steps and keywords that are not recorded as run targets.
        val knownSteps = setOf(
            "echo",
            "checkout",
            "git",
            "junit",
            "archiveArtifacts",
            "stash",
            "unstash",
            "cleanWs",
            "deleteDir",
            "error",
            "sleep",
            "println",
            "def",
            "return",
            "agent",
            "any",
            "label",
            "none",
            "writeFile",
            "readFile",
            "fileExists",
            "publishHTML",
            "catchError",
            "unstable",
            "milestone",
            "properties",
            "env",
            "if",
            "else",
            "try",
            "catch",
            "finally",
            "for",
            "while",
            "library",
            "node",
            "retry",
            "timeout",
            "timestamps",
            "ansiColor",
            "mail",
            "emailext",
            "slackSend",
            "step",
            "tool",
            "isUnix",
            "pwd",
        )
    }
}
