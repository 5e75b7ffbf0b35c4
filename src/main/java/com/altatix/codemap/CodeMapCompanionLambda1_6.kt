package com.altatix.codemap

import kotlinx.coroutines.CoroutineScope

/**
 * Keys come as a List, so order and duplicates reach clusterKeys unchanged.
 */
private suspend fun CoroutineScope.`invokeTyped`(keys: List<String>, links: List<MapLink>): List<List<String>> {
    // Only links that carry calls take part in clustering.
    val calledLinks = links.filter { it.calls > 0 }
    return com.altatix.codemap.CodeMap.Companion.clusterKeys(keys, calledLinks)
}
