package app.overview

import com.altatix.client.response.OverviewJob
import com.altatix.client.response.OverviewWorkflow
import com.altatix.codemap.overview.parse.StepTag
import tools.jackson.databind.JsonNode
import tools.jackson.dataformat.toml.TomlMapper

// Deploy workflows defined by infrastructure files rather than CI jobs:
//  - Argo CD Application / ApplicationSet manifests
//  - Helm charts (Chart.yaml roots)
//  - Vercel (vercel.json) and Fly (fly.toml) deploy configs
//
// Each detected definition collects its facts into a [TechCollector], and
// [buildWorkflow] turns one fact set into a single-job workflow.
internal class WorkflowDetector(
    private val source: AppMatcher,
) {

    // Source paths, minus anything under an ignored directory.
    private val files: List<String> = source.names.filter { path ->
        path.split('/').none { it in ignoredDirs }
    }

    /**
     * Results come in a fixed order: Argo, Helm, Vercel, then Fly.
     */
    fun detectWorkflows(): List<WorkflowSpec> =
        collectArgoWorkflows() + collectHelmWorkflows() + collectVercelWorkflows() + collectFlyWorkflows()

    // Assemble one single-job workflow — the recipe shared by every collector
    // below. [jobName] is both the job's id and display name. When several
    // environments are found ([envs].size > 1) they are listed on the job;
    // otherwise the single env becomes the job's env. [id] defaults to [path].
    private fun buildWorkflow(
        provider: String,
        path: String,
        name: String,
        triggers: List<String>,
        jobName: String,
        openLine: Int,
        facts: TechCollector,
        envs: List<String>,
        id: String = path,
    ): WorkflowSpec {
        // The job gets an env only when exactly one distinct value is left. Two or more go to
        // depends, and none leaves both empty.
        val uniqueEnvs = envs.distinct()
        val jobs = listOf(
            OverviewJob(
                id = jobName,
                name = jobName,
                needs = emptyList(),
                environment = uniqueEnvs.singleOrNull(),
                does = facts.listTechs(path, openLine),
                line = openLine,
                environments = if (uniqueEnvs.size > 1) uniqueEnvs else emptyList(),
            ),
        )
        return WorkflowSpec(
            workflow = OverviewWorkflow(
                path,
                name,
                triggers,
                jobs,
                "deploy",
                apps = source.matchApps(facts.buildTargets, facts.testTargets),
                system = provider,
                id = id,
            ),
            rules = mapOf(jobName to facts),
        )
    }

    private fun collectArgoWorkflows(): List<WorkflowSpec> =
        files.filter {
            // This plain substring check runs before any YAML parsing. The apiVersion and kind
            // filter below then rejects files that only mention the string.
            FileClassifier.isYamlFile(it) && source.resolveValue(it).contains("argoproj.io/")
        }.flatMap { path ->
            val nodes = YamlTreeParser.parseAll(source.resolveValue(path)).filter {
                it.findChild("apiVersion")?.scalarValue()?.startsWith("argoproj.io/") == true &&
                    it.findChild("kind")?.scalarValue() in argoKinds
            }
            nodes.mapNotNull { doc ->
                val name = doc.findDescendant("metadata", "name")?.scalarValue() ?: return@mapNotNull null
                // ApplicationSet nests the Application spec under spec.template.spec; a plain
                // Application has it directly under spec.
                val spec = doc.findDescendant("spec", "template", "spec") ?: doc.findChild("spec")
                    ?: return@mapNotNull null
                // With multiple sources, only the first one is read.
                val sync = spec.findChild("source") ?: spec.findChild("sources")?.children?.firstOrNull()
                // A path containing '{' is dropped, so it yields no build target and no
                // environment candidate.
                val repoPath = sync?.findChild("path")?.scalarValue()?.takeIf { '{' !in it }

                val facts = TechCollector()
                facts.addTag(StepTag("argocd", "syncs Argo CD", service = "argo", isAction = true))
                if (sync?.findChild("chart") != null || sync?.findChild("helm") != null) {
                    facts.addTag(helmStep)
                }
                // The synced path is a build target; a chart at that path is
                // also a lint target.
                if (repoPath != null) {
                    facts.buildTargets += repoPath
                    val chartDir = repoPath.trimEnd('/')
                    // Trimming the trailing slash avoids "//" in the probed path, e.g.
                    // "charts/app/" probes "charts/app/Chart.yaml".
                    if (chartFiles.any { source.nameSet.contains("$chartDir/$it") }) facts.lintTargets += chartDir
                }

                // Environments come from list-generator elements; otherwise from
                // the first of namespace, name or path that names exactly one
                // environment.
                val generators = doc.findDescendant("spec", "generators")?.children.orEmpty()
                val elements = generators.flatMap { it.findDescendant("list", "elements")?.children.orEmpty() }
                val stages = elements
                    .flatMap { el -> el.children.mapNotNull { it.scalarValue() } }
                    .mapNotNull { EnvNameNormalizer.normalizeEnvName(it) }
                    .distinct()
                // Each fallback candidate must map to exactly one environment. An ambiguous or
                // unmatched candidate falls through to the next one, and with none left the list
                // is empty.
                val envs = stages.ifEmpty {
                    val namespace = spec.findDescendant("destination", "namespace")?.scalarValue()
                    listOfNotNull(
                        listOfNotNull(namespace, name, repoPath)
                            .firstNotNullOfOrNull { EnvNameNormalizer.normalizedEnvNames(it).singleOrNull() },
                    )
                }

                // Only the presence of the automated key matters, not its contents.
                val automated = spec.findDescendant("syncPolicy", "automated") != null
                buildWorkflow(
                    "argocd",
                    path,
                    name,
                    listOf(if (automated) "on a change in Git" else "manual"),
                    jobName = "sync",
                    openLine = doc.line,
                    facts = facts,
                    envs = envs,
                    id = if (nodes.size > 1) "$path#$name" else path,
                )
            }
        }

    private fun collectHelmWorkflows(): List<WorkflowSpec> {
        val charts = files.filter { FileClassifier.fileName(it) in chartFiles }
        // A chart at the repository root gets the empty string as its directory.
        val chartDirs = charts.map { it.substringBeforeLast('/', "") }.toSet()
        // Only outermost charts: a chart under another chart's directory (or
        // under a chart at the root) is skipped.
        return charts.filter { chart ->
            val dir = chart.substringBeforeLast('/', "")
            // A chart is dropped when another chart's directory is a proper prefix ending in "/",
            // or when a root chart exists. With charts in "a" and "a/sub", only "a" is kept; "ab"
            // is not nested under "a". A root chart keeps itself, because its own directory is
            // excluded.
            chartDirs.none { other -> other != dir && (other.isEmpty() || dir.startsWith("$other/")) }
        }.map { chartFile ->
            val chartDir = chartFile.substringBeforeLast('/', "")
            val chartNode = source.parseValue(chartFile)

            val valuesFiles = source.names.filter {
                it.substringBeforeLast('/', "") == chartDir &&
                    FileClassifier.isYamlFile(it) &&
                    FileClassifier.fileName(it).startsWith("values")
            }

            val facts = TechCollector()
            facts.addTag(helmStep)
            if (chartDir.isNotEmpty()) facts.buildTargets += chartDir
            // Images referenced by the chart's values files.
            for (vf in valuesFiles) {
                source.parseValue(vf)?.let { facts.testTargets += findImages(it, 0) }
            }
            // "values-staging.yaml" passes "-staging"; files that don't name exactly one
            // environment contribute none.
            val envs = valuesFiles.mapNotNull {
                EnvNameNormalizer.normalizedEnvNames(
                    FileClassifier.fileName(it).substringBeforeLast('.').removePrefix("values"),
                ).singleOrNull()
            }

            val name = chartNode?.findChild("name")?.scalarValue()
                ?: chartDir.substringAfterLast('/').ifEmpty { "chart" }
            val openLine = chartNode?.findChild("name")?.line ?: 1
            buildWorkflow(
                "helm", chartFile, name, emptyList(),
                jobName = "release", openLine = openLine, facts = facts, envs = envs,
            )
        }
    }

    // Collect image references pinned by values files: an `image` node is a
    // mapping with a `repository` key or a bare repository string; nested
    // values are searched up to three levels deep.
    private fun findImages(node: SyntaxTreeNode, depth: Int): List<String> {
        // At depth 0 the root's own keys are checked, so `a.b.c.image` is found but
        // `a.b.c.d.image` is not.
        if (depth > 3) return emptyList()
        return node.children.flatMap { child ->
            if (child.name == "image") {
                // When neither the repository nor the node's own string value is present, nothing
                // is added.
                listOfNotNull(child.findChild("repository")?.scalarValue() ?: child.scalarValue())
            } else {
                findImages(child, depth + 1)
            }
        }
    }

    private fun collectVercelWorkflows(): List<WorkflowSpec> =
        files.filter { FileClassifier.fileName(it) == "vercel.json" }.map { file ->
            val dir = file.substringBeforeLast('/', "")
            val facts = TechCollector()
            facts.addTag(StepTag("vercel", "deploys to Vercel", service = "vercel", isAction = true))
            if (dir.isNotEmpty()) facts.buildTargets += dir
            buildWorkflow(
                "vercel", file,
                if (dir.isEmpty()) "Vercel" else "Vercel · ${dir.substringAfterLast('/')}",
                triggers = emptyList(), jobName = "deploy", openLine = 1,
                facts = facts, envs = emptyList(),
            )
        }

    private fun collectFlyWorkflows(): List<WorkflowSpec> =
        files.filter {
            val fileName = FileClassifier.fileName(it)
            // Matches fly.toml as well as per-file variants such as fly.staging.toml.
            fileName == "fly.toml" || (fileName.startsWith("fly.") && fileName.endsWith(".toml"))
        }.mapNotNull { file ->
            val tree: JsonNode = runCatching { tomlMapper.readTree(source.resolveValue(file)) }.getOrNull()
                ?: return@mapNotNull null
            val dir = file.substringBeforeLast('/', "")
            val app = tree.get("app")?.takeIf { it.isString }?.asString()

            val facts = TechCollector()
            facts.addTag(StepTag("fly", "deploys to Fly", service = "flydotio", isAction = true))
            if (dir.isNotEmpty()) facts.buildTargets += dir
            // The configured Dockerfile is a build target.
            val dockerfile = tree.get("build")?.get("dockerfile")?.takeIf { it.isString }?.asString()
            // The Dockerfile path is taken relative to the directory of the fly config.
            if (dockerfile != null) facts.buildTargets += if (dir.isEmpty()) dockerfile else "$dir/$dockerfile"
            // A prebuilt image and the app name identify the deployed service.
            tree.get("build")?.get("image")?.takeIf { it.isString }?.asString()?.let { facts.testTargets += it }
            app?.let { facts.testTargets += it }
            // Scan the release command for owned scripts and build commands.
            val releaseCmd = tree.get("deploy")?.get("release_command")?.takeIf { it.isString }?.asString()
            // A config at the repository root scans with no base directory.
            if (releaseCmd != null) source.nameIndex.scan(releaseCmd, dir.ifEmpty { null }, facts)
            // The environment comes from the file name (fly.staging.toml) or,
            // failing that, from the app name.
            val envName = listOfNotNull(
                FileClassifier.fileName(file).removePrefix("fly").removeSuffix("toml"),
                app,
            ).firstNotNullOfOrNull { EnvNameNormalizer.normalizedEnvNames(it).singleOrNull() }
            buildWorkflow(
                "fly", file,
                "Fly" + (if (app != null) " · $app" else ""),
                triggers = emptyList(), jobName = "deploy", openLine = 1,
                facts = facts, envs = listOfNotNull(envName),
            )
        }

    companion object {
        // Tools whose deploy workflows this detector produces.
        val toolNames = setOf("argocd", "helm", "vercel", "fly")

        // The hosted-platform subset of [toolNames].
        val hostedToolNames = setOf("vercel", "fly")

        // Kinds Argo CD actually syncs. Other `argoproj.io/` kinds such as
        // `AppProject` pass the apiVersion match but are configuration, not
        // deployments; pinning the kind keeps them out.
        private val argoKinds = setOf("Application", "ApplicationSet")
        private val chartFiles = listOf("Chart.yaml", "Chart.yml")

        private val helmStep = StepTag("helm", "deploys with Helm", service = "helm", isAction = true)

        private val tomlMapper = TomlMapper.builder().build()

        // Path segments whose contents are not the repo's own delivery
        // definitions: dependencies, fixtures, examples and build output.
        // Matched on whole-path segments.
        private val ignoredDirs = setOf(
            "node_modules", "vendor", ".terraform",
            "testdata", "test-data", "fixtures", "test-fixtures",
            "examples", "samples", ".git", "build", "dist", "target",
        )
    }
}
