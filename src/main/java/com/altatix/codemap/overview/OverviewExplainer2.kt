package com.altatix.codemap.overview

import app.overview.WebsiteFinder

/**
 * Wraps the constructor input; each run suspends until WebsiteFinder.fetchSentences returns.
 */
class OverviewExplainer2(private val input: String) {
    suspend fun runSuspend(): List<String> {
        return WebsiteFinder.fetchSentences(input);
    }
}
