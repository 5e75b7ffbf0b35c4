package app.overview

import com.altatix.client.response.OverviewApp
import com.altatix.client.response.OverviewAppPeople
import com.altatix.client.response.OverviewPeople
import com.altatix.client.response.OverviewPerson
import com.altatix.git.history.GitCommit

/**
 * Attributes commit history to application buckets.
 *
 * A commit is attributed to an app when a directory containing one of its changed
 * files equals that app's source path or one of its declared library names. Apps
 * with neither get every commit. Commits matching none of the apps feed the
 * project-wide totals only.
 */
internal object OverviewPeopleBuilder {

    fun buildPeopleOverview(
        commits: List<GitCommit>,
        apps: List<OverviewApp>,
        windowDays: Int,
        topContributorAppLimit: Int,
    ): OverviewPeople {
        // path or library name → app ids declaring it (a name can back more than one app)
        val appIdsByLibrary = HashMap<String, MutableList<String>>()
        val unscopedAppIds = ArrayList<String>()
        for (app in apps) {
            // Empty path and empty library names are dropped, so an app whose scopes are all empty
            // becomes unscoped and receives every commit.
            val pathScopes = (listOf(app.path) + app.libraries).filter { it.isNotEmpty() }
            if (pathScopes.isEmpty()) {
                unscopedAppIds += app.id
                continue
            }
            // distinct keeps an app from being listed twice under one key when its path repeats a
            // library name.
            for (library in pathScopes.distinct()) {
                appIdsByLibrary.getOrPut(library) { ArrayList() } += app.id
            }
        }

        val commitsByAppId = HashMap<String, MutableList<GitCommit>>()
        for (commit in commits) {
            // The linked set counts each app once per commit, however many files or ancestor
            // directories match. Unscoped apps come first.
            val ownerIds = linkedSetOf<String>().also { it += unscopedAppIds }
            for (changed in commit.files) {
                // walk every ancestor directory of the changed file
                var dir = changed.substringBeforeLast('/', "")
                while (dir.isNotEmpty()) {
                    appIdsByLibrary[dir]?.let { ownerIds += it }
                    dir = dir.substringBeforeLast('/', "")
                }
            }
            for (id in ownerIds) {
                commitsByAppId.getOrPut(id) { ArrayList() } += commit
            }
        }

        // Every app gets an entry. An app with no commits has empty lists and a null lastUpdate.
        val appPeopleById = apps.associate { app ->
            val owned = commitsByAppId[app.id] ?: emptyList()
            // Emails are lowercased so case variants merge. The displayed name comes from the
            // group's first commit in input order. The sort is stable, so equal counts keep
            // first-seen order.
            val people = owned
                .groupBy { it.email.lowercase() }
                .map { (email, contributions) -> OverviewPerson(contributions.first().author, email, contributions.size) }
                .sortedWith(compareByDescending<OverviewPerson> { it.commits })
                .take(topContributorAppLimit)
            app.id to OverviewAppPeople(
                commits = owned.size,
                lastUpdate = owned.maxOfOrNull { it.time },
                topContributors = people,
            )
        }
        return OverviewPeople(
            windowDays = windowDays,
            distinctContributors = commits.map { it.email.lowercase() }.distinct().size,
            commits = commits.size,
            apps = appPeopleById,
        )
    }
}
