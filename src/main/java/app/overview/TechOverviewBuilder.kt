/*
 * Collects the technologies one project uses from several kinds of evidence: source-language line
 * counts, build-file dependencies, Dockerfiles and compose images, Swift package pins and SwiftUI
 * imports for mobile, and Terraform blocks for infra. Each technology becomes an OverviewTech tied
 * to a file and line. Every source funnels through addTech, which keeps only the first entry per
 * tech id, so earlier sources decide the recorded file, line and share. addTech also adds external
 * tech ids to a set that is never cleared, so it accumulates across calls on the same instance.
 * The result is sorted by role position, then by descending share.
 */
package app.overview

import com.altatix.client.Json
import com.altatix.client.response.OverviewTech
import com.altatix.client.response.StartLanguage
import com.altatix.codemap.overview.TechCatalog
import com.altatix.codemap.overview.build.Project

/** Builds [com.altatix.client.response.OverviewTech] entries for one project. Mutates [externalIds]. */
class TechOverviewBuilder(
    private val mapSource: ProjectFiles,
    private val codeIndex: CodeIndex,
) {

    /**
     * Backing set for externalIds; it only grows, across every buildOverview call on this
     * instance.
     */
    private val externalIdSet = hashSetOf<String>()

    val externalIds: Set<String>
        get() = externalIdSet

    fun buildOverview(
        project: Project,
        platform: String,
        paths: List<String>,
        catalogDir: String?,
    ): List<OverviewTech> {
        val files = mapSource.files
        val filesByDirectory = mapSource.filesByDirectory
        val dir = project.dir
        // Keyed by tech id and insertion-ordered; the final sort is stable, so techs with equal
        // role and share keep their discovery order.
        val techs = linkedMapOf<String, OverviewTech>()

        // Languages — primary-source evidence with a line-count share.
        val languages = codeIndex.languageStats(paths)
        // Clamped to 1 so an empty index cannot divide by zero; with 300 Kotlin lines out of 400,
        // Kotlin gets share 0.75.
        val total = languages.sumOf(StartLanguage::lines).coerceAtLeast(1)
        for ((language, _, lines) in languages) {
            val tech = TechCatalog.techForLanguage(language)
            // Evidence is the first file in the paths with that language; otherwise it is the
            // first project marker, and first() throws if markers is empty.
            val evidence = codeIndex.filesIn(paths).firstOrNull { it.language == language }?.path
                ?: project.markers.first()
            // Share is set only here, so techs found only by later sources keep a null share and
            // sort as 0.0.
            addTech(techs, tech, evidence, 1, share = lines.toDouble() / total)
        }

        // Version catalog (read once; used to resolve catalog refs)
        val versions = catalogDir?.let {
            // The catalog under catalogDir is tried before the one at the root; only a path
            // present in fileSet is used.
            val catalogPath = listOf(withTrailingSlash(it) + "gradle/libs.versions.toml", "gradle/libs.versions.toml")
                .firstOrNull { p -> p in mapSource.fileSet }
            // The parsed catalog resolves catalog references in build files; with no catalogDir or
            // no catalog file, versions is empty.
            catalogPath?.let { p -> BuildFileReader.readVersionCatalog(p, mapSource.contentOf(p)) }
        } ?: emptyMap()

        // Build-file dependencies — read each build file once.
        val buildFiles = paths.flatMap { p ->
            (filesByDirectory[p] ?: emptyList()).filter {
                // Catalog files are excluded so they are not parsed a second time as ordinary
                // build files.
                BuildFileReader.isBuildFile(it) && !it.endsWith("libs.versions.toml")
            }
        }
        for (buildFile in buildFiles) {
            val result = BuildFileReader.readBuildFile(buildFile, mapSource.contentOf(buildFile), versions)
            for (dep in result.dependencies) {
                // Dependencies with no catalog match are skipped.
                val tech = TechCatalog.findTech(dep.ecosystem, dep.name) ?: continue
                addTech(techs, tech, buildFile, mapSource.lineOf(buildFile, dep))
            }
            // Artifacts the reader could not resolve are still matched by artifact text, and their
            // line is found by searching the file.
            for (artifact in result.unread) {
                TechCatalog.techForArtifact(artifact)?.let {
                    addTech(techs, it, buildFile, mapSource.findLine(buildFile, artifact))
                }
            }
            if (buildFile.substringAfterLast('/').startsWith("build.gradle")) {
                addTech(techs, TechCatalog.gradleTech, buildFile, 1)
            }
        }

        // Containers — Dockerfiles and compose images.
        val containerDirs = listOfNotNull(dir, catalogDir).distinct()
        // distinct() stops the directory being scanned twice when catalogDir equals the project
        // dir.
        for (container in containerDirs) {
            for (file in filesByDirectory[container] ?: emptyList()) {
                val name = file.substringAfterLast('/')
                // Any Dockerfile in the project dir counts. In catalogDir, only a plain
                // "Dockerfile" or one whose name contains the project dir's last segment counts;
                // for dir "services/api", "Dockerfile.api" matches.
                if (FileClassifier.isDockerfile(name) && (container == dir || name.contains(dir.substringAfterLast('/')) || name == "Dockerfile")) {
                    addTech(techs, TechCatalog.dockerTech, file, 1)
                }
                if (FileClassifier.isComposeFile(name)) {
                    // A null parse result yields no services, so an unparsable compose file adds
                    // nothing.
                    val doc = YamlTreeParser.parse(mapSource.contentOf(file))
                    for (svc in doc?.findChild("services")?.children ?: emptyList()) {
                        // Services without an image key, or with a non-scalar image, are skipped.
                        val image = svc.findChild("image") ?: continue
                        val img = image.scalarValue() ?: continue
                        TechCatalog.techForImage(img)?.let { addTech(techs, it, file, image.line) }
                    }
                }
            }
        }

        // Mobile mechanisms
        if (platform == "mobile") {
            val hasSwift = files.any { it.endsWith(".swift") && it.startsWith(withTrailingSlash(dir)) }
            if (hasSwift) {
                addTech(techs, TechCatalog.xcodeTech, project.markers.first(), 1)
                val resolved = files.filter { it.startsWith(withTrailingSlash(dir)) && it.substringAfterLast('/').startsWith("Package.resolved") }
                for (pkg in resolved) {
                    // Malformed JSON is swallowed as null, and that file is skipped.
                    val json = try {
                        Json.mapper.readTree(mapSource.contentOf(pkg))
                    } catch (_: Throwable) { null }
                    // Pins are read either at the top level or under object.pins, covering both
                    // Package.resolved layouts.
                    val pins = json?.let { it.get("pins") ?: it.get("object")?.get("pins") }
                    pins?.forEach { pin ->
                        val name = (pin.get("identity") ?: pin.get("package"))?.asString().orEmpty()
                        val url = (pin.get("location") ?: pin.get("repositoryURL"))?.asString().orEmpty()
                        // The package name is tried first and then the repository URL; the search
                        // line uses the name, or the URL when the name is empty.
                        val tech = TechCatalog.findTech("swift", name) ?: TechCatalog.findTech("swift", url)
                        if (tech != null) addTech(techs, tech, pkg, mapSource.findLine(pkg, name.ifEmpty { url }))
                    }
                }
                // Uses the first Swift file whose content has a SwiftUI import; the value
                // findImportOffset returns is passed as the line.
                val swiftUi = files.filter { it.endsWith(".swift") && it.startsWith(withTrailingSlash(dir)) }
                    .firstNotNullOfOrNull { f ->
                        SourceScanner.findImportOffset(mapSource.contentOf(f), "SwiftUI")?.let { f to it }
                    }
                if (swiftUi != null) addTech(techs, TechCatalog.swiftUiTech, swiftUi.first, swiftUi.second)
            }
        }

        // Infra technologies from Terraform
        if (platform == "infra") {
            for ((tech, loc) in findInfraTechs(dir)) {
                addTech(techs, tech, loc.first, loc.second)
            }
        }

        // Ordered by role, then by descending share.
        return techs.values.sortedWith(
            compareBy<OverviewTech> { TechCatalog.categories.indexOf(it.role) }
                .thenByDescending { it.share ?: 0.0 },
        )
    }

    private fun addTech(
        map: MutableMap<String, OverviewTech>,
        tech: TechCatalog.Tech,
        path: String,
        lineNumber: Int,
        share: Double? = null,
    ) {
        // External ids are recorded even when the tech id is already in the map.
        if (tech.external) externalIdSet += tech.id
        // putIfAbsent keeps the first file, line and share seen for each tech id.
        map.putIfAbsent(
            tech.id,
            OverviewTech(
                id = tech.id, name = tech.name, role = tech.role, icon = tech.icon,
                file = path, line = lineNumber, share = share,
            ),
        )
    }

    private fun findInfraTechs(dir: String): List<Pair<TechCatalog.Tech, Pair<String, Int>>> {
        val found = mutableListOf<Pair<TechCatalog.Tech, Pair<String, Int>>>()
        val tfFiles = mapSource.files.filter { it.endsWith(".tf") && it.startsWith(withTrailingSlash(dir)) }
        for (file in tfFiles) {
            for (block in TerraformParser.parseBlocks(file, mapSource.contentOf(file))) {
                // A module source with exactly three slash-separated parts gives its last part, so
                // "terraform-aws-modules/vpc/aws" gives "aws". Local sources starting with ".",
                // URLs and "::" sources are ignored. For resource and data blocks, "aws_s3_bucket"
                // gives "aws".
                val provider = when (block.kind) {
                    "module" -> block.attributes["source"]
                        ?.takeIf { !it.startsWith(".") && !it.contains("://") && !it.contains("::") }
                        ?.split('/')?.takeIf { it.size == 3 }?.last()
                    "resource", "data" -> block.type.substringBefore('_')
                    else -> null
                }
                provider?.let { TechCatalog.techForProvider(it) }?.let {
                    found.add(it to (file to block.line))
                }
                if (block.kind == "resource") {
                    // The first prefix that matches, in map order, wins; "aws_lb" also matches
                    // types such as aws_lb_listener.
                    resourceTypeTechs.entries.firstOrNull { block.type.startsWith(it.key) }
                        ?.value?.let { found.add(it to (file to block.line)) }
                }
            }
        }
        if (found.isNotEmpty()) {
            found.add(0, TechCatalog.terraformTech to (tfFiles.first() to 1))
        }
        return found
    }

    companion object {
        /**
         * Several prefixes share one id, such as awsrds or awselb; addTech keeps only the first
         * one found.
         */
        private val resourceTypeTechs = linkedMapOf(
            "aws_ecs_" to TechCatalog.Tech("awsecs", "Amazon ECS", "cloud", "awsecs"),
            "aws_eks_" to TechCatalog.Tech("awseks", "Amazon EKS", "cloud", "awseks"),
            "aws_lambda_" to TechCatalog.Tech("awslambda", "AWS Lambda", "cloud", "awslambda"),
            "aws_db_" to TechCatalog.Tech("awsrds", "Amazon RDS", "cloud", "awsrds"),
            "aws_rds_" to TechCatalog.Tech("awsrds", "Amazon RDS", "cloud", "awsrds"),
            "aws_elasticache_" to TechCatalog.Tech("awselasticache", "ElastiCache", "cloud", "awselasticache"),
            "aws_s3_bucket" to TechCatalog.Tech("awss3", "Amazon S3", "cloud", "awss3"),
            "aws_sqs_" to TechCatalog.Tech("awssqs", "Amazon SQS", "cloud", "awssqs"),
            "aws_cloudfront_" to TechCatalog.Tech("awscloudfront", "CloudFront", "cloud", "awscloudfront"),
            "aws_lb" to TechCatalog.Tech("awselb", "Load Balancer", "cloud", "awselb"),
            "aws_alb" to TechCatalog.Tech("awselb", "Load Balancer", "cloud", "awselb"),
            "aws_route53_" to TechCatalog.Tech("awsroute53", "Route 53", "cloud", "awsroute53"),
            "aws_ecr_" to TechCatalog.Tech("awsecr", "Amazon ECR", "cloud", "awsecr"),
            "aws_scheduler_" to TechCatalog.Tech("awseventbridge", "EventBridge", "cloud", "awseventbridge"),
            "aws_cloudwatch_event_" to TechCatalog.Tech("awseventbridge", "EventBridge", "cloud", "awseventbridge"),
            "aws_secretsmanager_" to TechCatalog.Tech("awssecretsmanager", "Secrets Manager", "cloud", "awssecretsmanager"),
            "aws_cognito_" to TechCatalog.Tech("awscognito", "Cognito", "cloud", "awscognito"),
            "aws_apigatewayv2_" to TechCatalog.Tech("awsapigateway", "API Gateway", "cloud", "awsapigateway"),
            "aws_api_gateway_" to TechCatalog.Tech("awsapigateway", "API Gateway", "cloud", "awsapigateway"),
            "aws_ses_" to TechCatalog.Tech("awsses", "Amazon SES", "cloud", "awsses"),
            "aws_sns_" to TechCatalog.Tech("awssns", "Amazon SNS", "cloud", "awssns"),
            "aws_dynamodb_" to TechCatalog.Tech("awsdynamodb", "DynamoDB", "cloud", "awsdynamodb"),
            "aws_wafv2_" to TechCatalog.Tech("awswaf", "AWS WAF", "cloud", "awswaf"),
            "aws_vpc" to TechCatalog.Tech("awsvpc", "Amazon VPC", "cloud", "awsvpc"),
        )
    }
}
