package app.overview

import com.altatix.client.response.OverviewTech
import com.altatix.codemap.overview.parse.ShellCommand
import com.altatix.codemap.overview.parse.StepTag

/**
 * Accumulates a job's recognized [StepTag]s, run targets, build/test/lint targets and
 * [ShellCommand]s for the overview.
 */
class TechCollector {
    val tagsById = LinkedHashMap<String, StepTag>()
    val runTargets = ArrayList<String>()
    val buildTargets = ArrayList<String>()
    val testTargets = ArrayList<String>()
    val lintTargets = ArrayList<String>()
    var currentStep: String? = null
    val shellCommands = ArrayList<ShellCommand>()
    val notes = ArrayList<String>()

    val hasDeploys: Boolean
        get() = tagsById.values.any { it.isAction }

    /**
     * The first tag seen for an id wins and later duplicates are dropped, while the LinkedHashMap
     * keeps first-seen order.
     */
    fun addTag(tag: StepTag) { tagsById.putIfAbsent(tag.id, tag) }

    /**
     * Build this app's OverviewTech rows: recognized tags when present, else at most two `run:`
     * entries.
     */
    fun listTechs(repo: String, appId: Int): List<OverviewTech> {
        val techs = tagsById.values.map { tag ->
            OverviewTech(tag.id, tag.name, "infra", tag.service, repo, appId)
        }
        if (techs.isNotEmpty()) return techs
        // Run targets are only a fallback when no tag was recognized; duplicates collapse before
        // the cap, so ["a","a","b","c"] yields run:a and run:b.
        return runTargets.distinct().take(2).map { target ->
            OverviewTech("run:$target", "runs `$target`", "infra", null, repo, appId)
        }
    }
}
