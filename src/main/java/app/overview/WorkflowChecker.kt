package app.overview

import com.altatix.client.readme.ReadmeClaim
import com.altatix.client.readme.ReadmeClaims
import com.altatix.client.workflow.WorkflowFinding

/**
 * Lists the mistakes in one workflow file: needed jobs, local actions and
 * run commands all get a finding.
 */
internal class WorkflowChecker(
    private val repo: String,
    private val workflowFiles: Set<String>,
    private val readmeChecker: ReadmeChecker,
    private val readmeLines: SourceLines,
) {
    /** The result of a check: its findings and how many references it looked up. */
    class CheckResult(val findings: List<WorkflowFinding>, val count: Int)

    /**
     * Every ancestor directory of every file, e.g. ".github/actions/build/action.yml" gives
     * ".github", ".github/actions" and ".github/actions/build". This lets a directory without an
     * action file be told apart from one that does not exist.
     */
    private val actionDirs = workflowFiles
        .flatMap { file -> file.split('/').dropLast(1).runningReduce { dir, part -> "$dir/$part" } }
        .toHashSet()

    /**
     * All findings for one file, in line order, plus how many references were
     * looked up to find them.
     */
    fun check(tree: SyntaxTreeNode, jobs: List<SyntaxTreeNode>): CheckResult {
        val findings = ArrayList<WorkflowFinding>()
        var count = 0

        val jobIds = jobs.mapNotNull { it.name }
        // The steps' run lines, to be checked against the README in one call.
        val claims = ArrayList<ReadmeClaim>()
        // The file-level default; a job's own default replaces it below.
        val fileDefaultDir = tree.findDescendant("defaults", "run", "working-directory")?.scalarValue()
        for (job in jobs) {
            // `needs` may be a single scalar name or a list of names.
            val needs = job.findChild("needs")?.let { if (it.value != null) listOf(it) else it.children }.orEmpty()
            for (needNode in needs) {
                val need = needNode.scalarValue() ?: continue
                // Expressions cannot be resolved here, so they are neither checked nor counted.
                if (need.contains("\${{")) continue
                count++
                if (need !in jobIds) findings.add(
                    WorkflowFinding(needNode.line, "needs", need,
                        "There is no job \"$need\" in this workflow. Its jobs: ${jobIds.joinToString()}.")
                )
            }

            // the job's own uses: reference, not just the step-level ones
            val jobUsesNode = job.findChild("uses")
            if (jobUsesNode != null) {
                // Null means the reference is not local; such references are not counted.
                val entry = checkAction(jobUsesNode)
                if (entry != null) {
                    count++
                    if (!entry.first) findings.add(entry.second)
                }
            }

            val jobDefaultDir = job.findDescendant("defaults", "run", "working-directory")?.scalarValue() ?: fileDefaultDir
            for (step in job.findChild("steps")?.children.orEmpty()) {
                // local reusable action that is missing or not one
                val usesNode = step.findChild("uses")
                if (usesNode != null) {
                    val entry = checkAction(usesNode)
                    if (entry != null) {
                        count++
                        if (!entry.first) findings.add(entry.second)
                    }
                }

                // run lines become README claims
                val runNode = step.findChild("run") ?: continue
                val command = runNode.scalarValue() ?: continue
                // Keeps only the program name, so "bash -e {0}" gives "bash". A step without
                // `shell` is still checked.
                val shell = step.findChild("shell")?.scalarValue()?.substringBefore(' ')
                if (shell != null && shell !in SHELLS) continue // only shell scripts are checked
                // A step's directory wins over the job or file default, and "./src/" is reduced to
                // "src".
                val dir = (step.findChild("working-directory")?.scalarValue() ?: jobDefaultDir)
                    ?.trim()?.removePrefix("./")?.trimEnd('/')
                if (dir?.contains("\${{") == true) continue // a directory we cannot see
                // A prepended cd line moves the claim's start one more line up.
                val line = readmeLines.startLineOf(runNode)
                claims.add(
                    when {
                        dir.isNullOrEmpty() || dir == "." -> ReadmeClaim(line - 1, command)
                        else -> ReadmeClaim(line - 2, "cd $dir\n$command")
                    }
                )
            }
        }

        if (claims.isNotEmpty()) {
            // All the file's run lines go to the README check in a single call.
            val report = readmeChecker.check(ReadmeClaims(repo, claims))
            count += report.checked.values.sum()
            for (finding in report.findings) {
                if (finding.claim.contains('$')) continue // commands with variables are not reported
                findings.add(WorkflowFinding(finding.line, "command", finding.claim, finding.message, finding.replacement))
            }
        }
        // Need, action and command findings are added in separate passes, so they are sorted here.
        return CheckResult(findings.sortedBy { it.line }, count)
    }

    /**
     * (ok, finding) for a local `uses` reference, an action directory or a
     * workflow file, or null where [uses] is no local reference.
     */
    private fun checkAction(uses: SyntaxTreeNode): Pair<Boolean, WorkflowFinding>? {
        val scalar = uses.scalarValue() ?: return null
        if (!scalar.startsWith("./")) return null
        // For example, "./.github/actions/build/" becomes ".github/actions/build".
        val dir = scalar.substringBefore('@').removePrefix("./").trimEnd('/')
        // A path ending in a YAML extension is a reusable workflow and must match a listed file
        // exactly.
        return if (dir.endsWith(".yml") || dir.endsWith(".yaml")) {
            val ok = dir in workflowFiles
            Pair(ok, WorkflowFinding(uses.line, "action", scalar, "There is no workflow $dir in this repository."))
        } else {
            // A directory is an action only if it holds action.yml or action.yaml.
            val ok = ACTION_FILE_NAMES.any { "$dir/$it" in workflowFiles }
            val message = if (dir in actionDirs) "$dir has no action.yml: it is not an action."
            else "There is no action $dir in this repository."
            Pair(ok, WorkflowFinding(uses.line, "action", scalar, message))
        }
    }

    companion object {
        private val ACTION_FILE_NAMES = listOf("action.yml", "action.yaml")

        /** The shells whose run lines are checked. */
        private val SHELLS = setOf("bash", "sh", "zsh")
    }
}
