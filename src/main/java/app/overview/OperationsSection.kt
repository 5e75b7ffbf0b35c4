/*
 * Turns the delivery pipeline, container, environment and setting facts read from a codebase's
 * files into a facts pack for a model prompt, then filters the model's JSON answer back against
 * those facts. buildSummary writes pipe-separated rows from Facts, and the prompt asks for
 * delivery, environment and config lines that word them. explain reads the answer's environments
 * and config arrays, drops names absent from the facts, passes each statement through the verifier
 * and keeps the first entry per name. The class holds only constant properties, so the calls can
 * come in any order.
 */
package app.overview

import com.altatix.ai.ModelJson
import com.altatix.client.response.OverviewJob
import com.altatix.client.response.OverviewTech
import com.altatix.codemap.overview.OverviewExplainer
import com.altatix.codemap.overview.OverviewSources
import com.altatix.codemap.overview.line.Line
import com.altatix.codemap.overview.line.Origin
import tools.jackson.databind.JsonNode

// Delivery, environments and the settings the config files carry.
class OperationsSection : Section {
    /**
     * The part id, also handed to each of the three lines below.
     */
    override val part = "operations"
    override val heading = "Workflows, infrastructure and config files"
    /**
     * Overrides the interface default of false, so this section is switched on.
     */
    override val isEnabled = true

    override val lines = listOf(
        Line("delivery", Origin.WORDED, part),
        Line("environments.meaning", Origin.WORDED, part),
        Line("config", Origin.WORDED, part),
    )

    /**
     * The cap of 6 delivery sentences here matches the limit passed to verifier.statements in
     * explain, and the "add none" rules match the name filters there.
     */
    override val prompt =
        "You explain to a new engineer how a codebase ships and runs: you are shown its apps, its CI workflows, Dockerfiles,\n" +
            "compose files, Helm values, Terraform roots and config files. The pipeline, the containers, the environments and\n" +
            "the settings below were read from those files by code: word them, add none. The lines to write:\n" +
            "{\"in\":\"delivery\",\"text\":\"\u2026\",\"evidence\":[\"F1:10-24\"]}\n" +
            "{\"in\":\"environments\",\"name\":\"<one of the environments listed>\",\"text\":\"<where and how it runs, one sentence>\",\"evidence\":[\"F5:8-20\"]}\n" +
            "{\"in\":\"config\",\"key\":\"<one of the settings listed>\",\"text\":\"<what it is for, one sentence>\",\"evidence\":[\"F7:12\"]}\n" +
            "- delivery: up to 6 sentences, in order, on how a change reaches users: the checks on a pull request, what is\n" +
            "  built (images, bundles, the mobile app), where it is pushed, how and when each environment is deployed, how a\n" +
            "  release is made. Name the workflows and tools as the files do.\n" +
            "- environments: only the environments listed below, each with where it runs (cluster, region, hosting) and how it\n" +
            "  is reached. Add none.\n" +
            "- config: only the settings listed below, each with what it is for. Add none; never write a secret's value.\n" +
            PromptTexts.CITATION_PROMPT

    /**
     * Both lookups read from the same Found; the catalog is the list of names the model may choose
     * between.
     */
    override fun getSources(found: OverviewSources.Found) = found.operations
    override fun getCatalog(found: OverviewSources.Found) = found.operationsCatalog

    /**
     * Each block is added only when its facts are non-empty, so a missing fact drops its heading
     * too; empty cells are written as "-".
     */
    override fun buildSummary(settings: Facts): List<String> = buildList {
        // "Started by" is joined by file, not by name.
        settings.get(OverviewKeys.pipelineKey).orEmpty().takeIf { it.isNotEmpty() }?.let { pipeline ->
            val nameByPath = pipeline.associate { it.file to it.name }
            add("The pipeline, read from the workflow files (name | stage | starts on | jobs | deploys to | ships | started by):")
            // A row's deploy column is the distinct union over jobs of the single environment and
            // the list, so environment staging with environments [staging, prod] gives "staging,
            // prod". dependsOn holds file paths, and a path with no workflow in nameByPath is
            // dropped.
            pipeline.forEach { workflow ->
                add(
                    "- ${workflow.name} | ${workflow.stage} | " +
                        "${workflow.triggers.joinToString(", ").ifEmpty { "-" }} | " +
                        "${workflow.jobs.joinToString("; ") { it.describe() }.ifEmpty { "-" }} | " +
                        "${workflow.jobs.flatMap { listOfNotNull(it.environment) + it.environments }.distinct().joinToString(", ").ifEmpty { "-" }} | " +
                        "${workflow.apps.joinToString(", ").ifEmpty { "-" }} | " +
                        "${workflow.dependsOn.mapNotNull { nameByPath[it] }.joinToString(", ").ifEmpty { "-" }}",
                )
            }
        }
        // How each app is packaged, from its Dockerfile.
        settings.get(OverviewKeys.appsKey)?.apps.orEmpty().mapNotNull { app -> app.container?.let { app to it } }.takeIf { it.isNotEmpty() }?.let { packaged ->
            add("How each app is packaged, read from its Dockerfile (app | file | base image | ports | start command):")
            // Only apps that have a container get a row.
            packaged.forEach { (app, container) ->
                add("- ${app.id} | ${container.file} | ${container.base ?: "-"} | ${container.ports.joinToString(", ").ifEmpty { "-" }} | ${container.start ?: "-"}")
            }
        }
        settings.get(OverviewKeys.environmentsKey).orEmpty().takeIf { it.isNotEmpty() }?.let { environments ->
            add("Environments found in the files: ${environments.joinToString(", ") { it.name }}")
        }
        // Only required settings with no note are listed, yet explain accepts a config key naming
        // any setting in the facts.
        settings.get(OverviewKeys.configKey).orEmpty().filter { it.note == null && it.required }.takeIf { it.isNotEmpty() }?.let { config ->
            add("Settings the files read and do not explain (key | where):")
            config.forEach { setting -> add("- ${setting.name} | ${setting.file}:${setting.line}") }
        }
    }

    override fun explain(node: JsonNode, verifier: SummaryVerifier): OverviewExplainer.Explanation {
        // The environments and settings the code read from the files. Without such a list, any name
        // the model gives is kept.
        val environments = verifier.source.get(OverviewKeys.environmentsKey)?.map { it.name }?.toSet()
        // A missing fact gives a null set, which turns the filter off; an empty list gives an
        // empty set, which drops every entry.
        val config = verifier.source.get(OverviewKeys.configKey)?.map { it.name }?.toSet()
        return OverviewExplainer.Explanation(
            delivery = verifier.statements(node, "delivery", 6),
            environments = ModelJson.array(node, "environments")
                .mapNotNull { term ->
                    val name = verifier.cleanField(term, "name", 60)
                        ?.let { EnvNameNormalizer.normalizeEnvName(it) ?: it.lowercase() }
                        ?: return@mapNotNull null
                    // The name is cut to 60 characters and normalized before the check, or
                    // lowercased when the normalizer returns null, so the environment facts only
                    // match names in that same form.
                    if (environments != null && name !in environments) return@mapNotNull null
                    // An entry whose statement fails checkStatement is dropped, and distinctBy
                    // then keeps the first entry for each name.
                    verifier.checkStatement(term)?.let { OverviewExplainer.Term(name, it) }
                }
                .distinctBy { it.term },
            settings = ModelJson.array(node, "config")
                .mapNotNull { term ->
                    val key = ModelJson.text(term, "key")?.trim() ?: return@mapNotNull null
                    // Keys are only trimmed, so the comparison with the setting names is
                    // case-sensitive.
                    if (config != null && key !in config) return@mapNotNull null
                    verifier.checkStatement(term)?.let { OverviewExplainer.Term(key, it) }
                }
                .distinctBy { it.term },
        )
    }

    /**
     * Called by the job describe below for each entry in does.
     */
    private fun OverviewTech.describe() = name

    // "ci (buildx)": what the job builds or ships with, when it says.
    private fun OverviewJob.describe() =
        name + does.takeIf { it.isNotEmpty() }?.joinToString(", ", " (", ")") { it.describe() }.orEmpty()
}
