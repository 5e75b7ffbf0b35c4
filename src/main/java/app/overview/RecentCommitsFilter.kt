package app.overview

import com.altatix.client.response.OverviewApp
import com.altatix.client.response.OverviewPeople
import com.altatix.git.history.GitHistory

/** Builds the people overview from the non-merge commits made since a given time. */
class RecentCommitsFilter(
    private val history: GitHistory,
    private val apps: List<OverviewApp>,
    private val since: Long,
) {
    suspend fun run(): OverviewPeople {
        // A commit made exactly at `since` is kept, and merge commits are always left out.
        val commits = history.commits.filter { it.time >= since && !it.merge }
        return OverviewPeopleBuilder.buildPeopleOverview(commits, apps, 180, 3)
    }
}
