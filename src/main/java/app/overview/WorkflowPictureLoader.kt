/*
 * Builds the full picture of one workflow from its text. The text is parsed into a tree, and the
 * catalog builds entries for every listed workflow file. The named jobs then supply their steps,
 * the references gathered by SecretRefCollector, and the WorkflowChecker's findings and lookup
 * count. loadPicture does the same work on the IO dispatcher, and text that is not a YAML mapping
 * yields an empty picture.
 */
package app.overview

import com.altatix.client.workflow.WorkflowPicture
import com.altatix.client.workflow.WorkflowText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/**
 * Builds a workflow's picture: its overview entry, its steps per job, its
 * references and the checks on top of it.
 */
internal class WorkflowPictureLoader(
    private val listWorkflowFiles: () -> List<String>,
    private val readFile: (String) -> String?,
    private val checker: ReadmeChecker,
) {
    /**
     * runInterruptible lets cancelling the caller interrupt the blocking file reads.
     */
    suspend fun loadPicture(text: WorkflowText): WorkflowPicture =
        runInterruptible(Dispatchers.IO) { loadFromText(text.path, text.text) }

    fun loadFromText(path: String, text: String): WorkflowPicture {
        val tree = YamlTreeParser.parse(text)?.takeIf { it.isMapping } ?: return WorkflowPicture(null)
        val files = listWorkflowFiles()
        // Adding the path when the listing lacks it keeps this file in the catalog and in the
        // checker's workflow lookups.
        val listed = if (path in files) files else files + path
        // the file in hand comes from its text, every other one through readFile
        val entries = WorkflowCatalog(listed) { f ->
            if (f == path) text else readFile(f).orEmpty()
        }.buildWorkflows()
        val workflow = entries.firstOrNull { it.file == path }
        val lines = SourceLines(text)
        val jobs = tree.findChild("jobs")?.children.orEmpty().filter { it.name != null }
        val stepsByJob = jobs.mapNotNull { job ->
            val name = job.name ?: return@mapNotNull null
            name to StepParser.parseSteps(job)
        }.toMap()
        val structure = WorkflowChecker(
            repo = path,
            workflowFiles = listed.toHashSet(),
            readmeChecker = checker,
            readmeLines = lines,
        ).check(tree, jobs)
        return WorkflowPicture(
            workflow,
            stepsByJob,
            SecretRefCollector.collectReferences(tree, lines),
            structure.findings,
            structure.count,
        )
    }
}
