/*
 * Classifies CI steps into StepTag values using fixed lookup tables and one large switch on
 * command names. stepForAction normalises a `uses:` reference with actionRepoKey and looks it up
 * by exact owner/repo, then by owner alone. stepForCommand switches on a ShellCommand's name, then
 * checks its verb or arguments, and passes build-tool and package-runner calls on to
 * stepForTargets and stepForScripts. stepForActionWith matches on the last segment of a reference
 * and on word tokens of a run body. The object holds only immutable tables and tags, so calls need
 * no particular order, and a null result leaves the classification to the caller.
 */
package app.overview

import com.altatix.codemap.overview.parse.ShellCommand
import com.altatix.codemap.overview.parse.StepTag

/**
 * Maps a parsed CI step to a tag: by the action it uses, by the command its `run:` shells
 * out to, or by the words of an action's `with: run:` input. Each family contributes a few
 * rows to the tables below.
 */
internal object StepClassifier {

    /**
     * Public, unlike the other tags, so callers can refer to this tag directly.
     */
    val approvalTag = StepTag("approval", "waits for approval", null)

    /**
     * Tags used by more than one table or branch are declared once, so every path that reaches,
     * for example, tests returns this same instance.
     */
    private val testsTag = StepTag("tests", "runs tests", null)
    private val lintTag = StepTag("lint", "lints and type-checks", null)
    private val dockerTag = StepTag("docker", "builds a Docker image", service = "docker")
    private val ecrTag = StepTag("ecr", "pushes to ECR", service = "awsecr")
    private val helmTag = StepTag("helm", "deploys with Helm", service = "helm", isAction = true)
    private val kubectlTag = StepTag(
        "kubectl",
        "updates Kubernetes",
        service = "kubernetes",
        isAction = true,
    )
    private val argocdTag = StepTag("argocd", "syncs Argo CD", service = "argo", isAction = true)
    private val terraformTag = StepTag(
        "terraform",
        "applies Terraform",
        service = "terraform",
        isAction = true,
    )
    /**
     * Shares the service of terraformTag but leaves isAction unset and has its own id, so a plan
     * can be told apart from an apply or destroy.
     */
    private val terraformPlanTag = StepTag(
        "terraformplan",
        "plans Terraform",
        service = "terraform",
    )
    /**
     * Returned only for the setup action, which installs the CLI; applying and planning get their
     * own tags through stepForCommand and stepForActionWith.
     */
    private val terraformCliTag = StepTag(
        "terraformcli",
        "Terraform",
        service = "terraform",
    )
    private val s3SyncTag = StepTag("s3sync", "uploads to S3", service = "awss3", isAction = true)
    private val cloudfrontTag = StepTag(
        "cloudfront",
        "refreshes CloudFront",
        service = "awscloudfront",
        isAction = true,
    )
    private val xcodeTag = StepTag("xcode", "builds the iOS app", service = "xcode")
    private val testflightTag = StepTag(
        "testflight",
        "ships to TestFlight",
        service = "appstore",
        isAction = true,
    )
    private val migrateTag = StepTag("migrate", "migrates the database", service = "flyway")
    private val releaseTag = StepTag("release", "creates a GitHub release", service = "github")
    private val vercelTag = StepTag("vercel", "deploys to Vercel", service = "vercel", isAction = true)
    private val cloudflareTag = StepTag(
        "cloudflare",
        "deploys to Cloudflare",
        service = "cloudflare",
        isAction = true,
    )
    private val herokuTag = StepTag("heroku", "deploys to Heroku", service = "heroku", isAction = true)
    private val slackTag = StepTag("slack", "tells Slack", service = "slack")

    /** fastlane lanes that mean "release the app"; anything else is a build. */
    private val fastlaneLanes = setOf("beta", "pilot", "upload_to_testflight", "testflight", "release")

    /** action repo (owner/repo) -> tag. */
    private val actionSteps = mapOf(
        // -- build and test
        "actions/setup-java" to StepTag("gradle", "Gradle", service = "gradle"),
        "gradle/actions" to StepTag("gradle", "Gradle", service = "gradle"),
        "gradle/gradle-build-action" to StepTag("gradle", "Gradle", service = "gradle"),
        "actions/setup-node" to StepTag("node", "Node", service = "nodedotjs"),
        "pnpm/action-setup" to StepTag("node", "Node", service = "nodedotjs"),
        "oven-sh/setup-bun" to StepTag("bun", "Bun", service = "bun"),
        "actions/setup-python" to StepTag("python", "Python", service = "python"),
        "astral-sh/setup-uv" to StepTag("python", "Python", service = "python"),
        "actions/setup-go" to StepTag("go", "Go", service = "go"),
        // -- containers
        "docker/build-push-action" to dockerTag,
        "docker/setup-buildx-action" to dockerTag,
        "aws-actions/amazon-ecr-login" to ecrTag,
        // -- cloud
        "aws-actions/configure-aws-credentials" to StepTag("aws", "signs in to AWS", service = "amazonwebservices"),
        "aws-actions/amazon-ecs-deploy-task-definition" to
            StepTag("ecs", "updates the ECS service", service = "awsecs", isAction = true),
        "google-github-actions/auth" to StepTag("gcp", "signs in to Google Cloud", service = "googlecloud"),
        "google-github-actions/deploy-cloudrun" to
            StepTag("cloudrun", "deploys to Cloud Run", service = "googlecloud", isAction = true),
        "azure/login" to StepTag("azure", "signs in to Azure", service = "microsoftazure"),
        "azure/setup-helm" to helmTag,
        "hashicorp/setup-terraform" to terraformCliTag,
        "azure/setup-kubectl" to StepTag("kubectlcli", "Kubernetes", service = "kubernetes"),
        "maxim-lobanov/setup-xcode" to xcodeTag,
        // -- coordination and reporting
        "actions/upload-artifact" to StepTag("artifact", "keeps artifacts", service = "githubactions"),
        "codecov/codecov-action" to StepTag("codecov", "coverage", service = "codecov"),
        // -- releases, docs, static hosting
        "amondnet/vercel-action" to vercelTag,
        "cloudflare/wrangler-action" to cloudflareTag,
        "cloudflare/pages-action" to cloudflareTag,
        "softprops/action-gh-release" to releaseTag,
        "peter-evans/repository-dispatch" to
            StepTag("dispatch", "starts work in another repository", service = "githubactions"),
        // -- mobile platforms
        "expo/expo-github-action" to StepTag("eas", "ships with Expo", service = "expo"),
    )

    /** "any action from this owner" rows - an exact action repo still beats its owner. */
    private val serviceSteps = mapOf(
        "slackapi" to slackTag,
        "argoproj" to argocdTag,
    )

    /** Command names that never classify a step: shell builtins and everyday utilities. */
    private val shellBuiltins = setOf(
        "echo", "cd", "set", "export", "mkdir", "rm", "cp", "mv", "cat", "ls", "chmod",
        "sleep", "exit", "true", "false", "test", "printf", "source", "touch", "git",
        "curl", "jq", "sed", "awk", "grep", "tee", "tar", "unzip", "zip", "wget",
        "date", "read", "local", "return", "shift", "trap", "pwd", "which", "[", "[["
    )

    /**
     * The set lookup is case-sensitive, so "Echo" is not rejected. A name containing '=' (such as
     * FOO=1) or starting with '$' is rejected too, so assignments and variable expansions never
     * reach the classifying tables.
     */
    fun isShellBuiltin(command: ShellCommand): Boolean = command.name in shellBuiltins ||
            command.name.contains('=') || command.name.startsWith("$")

    /** "owner/repo/path@v1" -> "owner/repo"; local and docker:// refs -> null. */
    fun actionRepoKey(uses: String): String? {
        // A local path or container reference has no owner/repo pair, so it can never match either
        // action table.
        if (uses.startsWith("./") || uses.startsWith("docker://")) return null
        // Drops the ref after '@' and lowercases the rest, e.g. "Actions/Setup-Node@v4" becomes
        // "actions/setup-node" and matches the table key.
        val repo = uses.substringBefore('@').lowercase()
        // Split on '/': "owner/repo/sub/dir@v1" gives [owner, repo, sub, dir], and only the first
        // two parts are kept.
        val parts = repo.split('/')
        return if (parts.size >= 2 && parts[0].isNotEmpty() && parts[1].isNotEmpty()) {
            "${parts[0]}/${parts[1]}"
        } else {
            // Fewer than two parts ("owner@v1") or an empty owner or repo ("/repo") gives null
            // rather than a partial key.
            null
        }
    }

    /** Exact action repo first, then its owner's service - null keeps the caller's generic. */
    fun stepForAction(uses: String): StepTag? {
        // A reference that yields no key is never looked up by owner either.
        val repo = actionRepoKey(uses) ?: return null
        // The exact repo is tried first; only a miss falls back to the owner. For example,
        // "slackapi/some-action@v2" is not in actionSteps, so its owner "slackapi" yields
        // slackTag.
        return actionSteps[repo] ?: serviceSteps[repo.substringBefore('/')]
    }

    /** Classify a step by the command its `run:` shells out to. */
    fun stepForCommand(command: ShellCommand): StepTag? {
        // args is searched for goals, lanes and scripts, and verb is compared with sub-command
        // words in the arms below.
        val args = command.arguments
        val second = command.verb
        // Matches the exact, case-sensitive command name. An unlisted name, or a listed one whose
        // sub-command check fails, falls through to null.
        return when (command.name) {
            // -- JVM --
            "gradle", "gradlew" -> stepForTargets(args)
            // mvn counts as tests only when a test or verify goal runs
            "mvn", "mvnw" -> if (args.any { it in setOf("test", "verify") }) testsTag else null

            // -- Node --
            "npm", "pnpm", "yarn", "bun" -> stepForScripts(args.filter { it != "run" && !it.startsWith("-") })
            // -- Python --
            "pytest" -> testsTag
            "ruff", "mypy", "pyright" -> lintTag
            // -- Go --
            "go" -> when (second) {
                "test" -> testsTag
                "vet" -> lintTag
                else -> null
            }
            "golangci-lint" -> lintTag
            // -- Swift and iOS --
            "swiftlint" -> lintTag
            "xcrun" -> if (second == "altool") testflightTag else null
            "xcodebuild" -> xcodeTag
            // a known release lane ships to TestFlight; any other lane is an Xcode build
            "fastlane" -> if (args.any { it in fastlaneLanes }) testflightTag else xcodeTag
            // -- Kotlin --
            "ktlint" -> lintTag
            // -- Google Cloud --
            "gcloud" -> if (command.has("run", "deploy")) {
                // Builds a new tag on each call; its fields match the Cloud Run row in
                // actionSteps.
                StepTag("cloudrun", "deploys to Cloud Run", service = "googlecloud", isAction = true)
            } else {
                null
            }
            // -- JavaScript tooling and hosting --
            "vitest", "jest" -> testsTag
            "tsc", "biome", "oxlint", "eslint" -> lintTag
            "cargo" -> when (second) {
                "test" -> testsTag
                "clippy", "fmt" -> lintTag
                else -> null
            }
            "vercel" -> vercelTag
            "netlify" -> if (second == "deploy") StepTag("netlify", "deploys to Netlify", service = "netlify", isAction = true) else null
            "wrangler" -> if (second in setOf("deploy", "publish")) cloudflareTag else null
            "fly", "flyctl" -> if (second == "deploy") StepTag("fly", "deploys to Fly", service = "flydotio", isAction = true) else null
            "serverless", "sls" -> if (second in setOf("deploy", "up")) StepTag(command.name, "deploys with ${command.name}", service = null, isAction = true) else null
            "heroku" -> if (command.has("container", "release") || second == "deploy") herokuTag else null
            // -- containers and orchestration --
            "docker" -> if (second in setOf("build", "buildx", "push")) dockerTag else null
            "skaffold" -> if (second in setOf("run", "deploy")) kubectlTag else null
            "kubectl" -> if (second == "apply" || second == "rollout" || second == "set" || second == "replace" || second == "patch") kubectlTag else null
            "helm" -> if (second in setOf("upgrade", "install")) helmTag else null
            "terraform", "terragrunt", "tofu" -> when (second) {
                "apply", "destroy" -> terraformTag
                "plan" -> terraformPlanTag
                "validate", "fmt" -> lintTag
                else -> null
            }
            "pulumi", "cdk", "sam" ->
                if (second in setOf("deploy", "up")) {
                    // The tag id and description come from the command name, so "cdk deploy" gives
                    // id "cdk" and "deploys with cdk", with no service.
                    StepTag(
                        command.name,
                        "deploys with ${command.name}",
                        service = null,
                        isAction = true,
                    )
                } else {
                    null
                }
            "ansible-playbook" -> StepTag("ansible", "runs an Ansible playbook", service = "ansible", isAction = true)
            // -- firebase --
            "firebase" -> if (second == "deploy") StepTag("firebase", "deploys to Firebase", service = "firebase", isAction = true) else null
            // -- aws cli --
            "aws" -> when {
                // The first matching branch wins. s3 sync and s3 cp share one tag, and the
                // branches are checked in order from s3 down to ecr.
                command.has("s3", "sync") || command.has("s3", "cp") -> s3SyncTag
                command.has("cloudfront", "create-invalidation") -> cloudfrontTag
                command.has("ecs", "update-service") ->
                    StepTag(
                        "ecs",
                        "updates the ECS service",
                        service = "awsecs",
                        isAction = true,
                    )
                command.has("lambda", "update-function-code") ->
                    StepTag(
                        "lambda",
                        "updates the Lambda",
                        service = "awslambda",
                        isAction = true,
                    )
                // Fetching a registry password counts the same as the registry login action, so
                // both return ecrTag.
                command.has("ecr", "get-login-password") -> ecrTag
                else -> null
            }
            // -- migrations --
            "prisma" -> if (second == "migrate") migrateTag else null
            "alembic", "goose", "dbmate", "flyway", "liquibase" -> migrateTag
            // -- CI coordination --
            "buildkite-agent" -> if (command.has("pipeline", "upload")) StepTag("calls", "uploads more steps", service = "buildkite") else null
            // -- Expo --
            "eas" -> if (second == "build" || second == "submit" || second == "update") StepTag("eas", "ships with Expo", service = "expo", isAction = true) else null
            // -- GitHub --
            "gh" -> if (command.has("release", "create")) releaseTag else null
            "argocd" -> argocdTag
            // -- e2e and browser testing --
            "playwright" -> testsTag
            else -> null
        }
    }

    /**
     * Classifies an action by the last part of its reference and the words of its
     * `with: run:` input, split on '-' and '_'. Null means the input gives no basis.
     */
    fun stepForActionWith(uses: String, runBody: String): StepTag? {
        // Only '-' and '_' separate tokens, not whitespace. A body "deploy-service" gives {deploy,
        // service}, while "run deploy" stays one token and matches no word set below.
        val tokens = runBody.lowercase().split('-', '_').toSet()
        // The key is whatever follows the last '/', lowercased; a reference without '/' is used
        // whole.
        return when (uses.substringAfterLast('/').lowercase()) {
            "aws-ecr" -> ecrTag
            "aws-s3" -> s3SyncTag
            "aws-eks", "kubernetes" ->
                if (tokens.any { it in setOf("create", "update", "apply", "rollout") }) kubectlTag else null
            "aws-ecs" ->
                if (tokens.any { it in setOf("deploy", "update") }) {
                    StepTag(
                        "ecs",
                        "updates the ECS service",
                        service = "awsecs",
                        isAction = true,
                    )
                } else {
                    null
                }
            "docker" -> if (tokens.any { it in setOf("build", "publish", "push") }) dockerTag else null
            "gcp-cloud-run" -> if (tokens.contains("deploy")) StepTag("cloudrun", "deploys to Cloud Run", service = "googlecloud", isAction = true) else null
            "helm" -> if (tokens.any { it in setOf("install", "upgrade") }) helmTag else null
            "heroku" -> if (tokens.contains("deploy")) herokuTag else null
            "terraform" -> when {
                // Apply or destroy is checked before plan, and plan before fmt or validate, so a
                // body with both apply and plan tokens yields terraformTag.
                tokens.any { it in setOf("apply", "destroy") } -> terraformTag
                tokens.contains("plan") -> terraformPlanTag
                tokens.any { it in setOf("fmt", "validate") } -> lintTag
                else -> null
            }
            "codecov" -> actionSteps["codecov/codecov-action"]
            "cypress" -> testsTag
            "node" -> if (tokens.contains("test")) testsTag else actionSteps["actions/setup-node"]
            "python" -> if (tokens.contains("test")) testsTag else actionSteps["actions/setup-python"]
            "aws-cli" -> actionSteps["aws-actions/configure-aws-credentials"]
            "slack" -> slackTag
            else -> null
        }
    }

    /**
     * The target a hand-off command names: the first non-flag argument after its
     * sub-command, e.g. `gh workflow run deploy.yml` -> "deploy.yml".
     * Null when the command isn't a hand-off.
     */
    fun workflowTarget(command: ShellCommand): String? = when {
        // Skips to the "run" word and takes the first non-flag after it. "gh workflow run
        // deploy.yml --ref main" gives "deploy.yml"; if only flags follow, the result is null.
        command.name == "gh" && command.has("workflow", "run") ->
            command.arguments.dropWhile { it != "run" }.drop(1).firstOrNull { !it.startsWith("-") }
        // "buildkite-agent pipeline upload steps.yml" gives "steps.yml"; a bare upload with no
        // file argument gives null.
        command.name == "buildkite-agent" && command.has("pipeline", "upload") ->
            command.arguments.dropWhile { it != "upload" }.drop(1).firstOrNull { !it.startsWith("-") }
        // "argocd app sync my-app" gives "my-app", the first non-flag word after "sync".
        command.name == "argocd" && command.has("app", "sync") ->
            command.arguments.dropWhile { it != "sync" }.drop(1).firstOrNull { !it.startsWith("-") }
        else -> null
    }

    /**
     * Gradle tasks, with `:module:task` read as `task`. Tests win over lint, lint over
     * migrations.
     */
    private fun stepForTargets(args: List<String>): StepTag? {
        // Flags are dropped and a module path is cut to its last segment, so
        // ":app:testDebugUnitTest" becomes "testdebugunittest".
        val targets = args.filter { !it.startsWith("-") }.map { it.substringAfterLast(':').lowercase() }
        return when {
            // The suffix check catches custom test tasks such as "integrationtest" and
            // "testdebugunittest", and it takes priority over lint and migration names.
            targets.any { it == "test" || it == "check" || it.endsWith("test") } -> testsTag
            targets.any {
                it in
                        setOf(
                            "ktlintcheck",
                            "detekt",
                            "spotlesscheck",
                            "lint",
                        )
            } -> lintTag

            // Only reached when no test or lint target is present; "update" maps to migrations as
            // well.
            targets.any { it in setOf("flywaymigrate", "update") } -> migrateTag
            else -> null
        }
    }

    /**
     * For npm-style runners: the package manager is just transport, the script it runs is what
     * the run means. `npm test`/`pnpm run vitest` are tests.
     */
    private fun stepForScripts(args: List<String>): StepTag? {
        // The caller has already removed "run" and flags, so "pnpm run test:unit --watch" arrives
        // here as ["test:unit"].
        val scripts = args.map { it.lowercase() }
        return when {
            // Test scripts are checked before lint scripts, so a call naming both "lint" and
            // "test" is tagged as tests.
            scripts.any { it == "test" || it.startsWith("test:") || it == "vitest" || it == "e2e" } -> testsTag
            // A type-check script counts as lint, matching lintTag's description; any other script
            // name returns null.
            scripts.any { it == "lint" || it.startsWith("lint:") || it in setOf("typecheck", "type-check", "tsc") } -> lintTag
            else -> null
        }
    }
}
