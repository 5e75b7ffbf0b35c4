/*
 * Groups the given ids into clusters by their links, through CodeMap.clusterKeys.
 */
package com.altatix.codemap

import kotlinx.coroutines.CoroutineScope

private suspend fun CoroutineScope.`invokeTyped`(ids: Set<String>, links: List<MapLink>): List<List<String>> = com.altatix.codemap.CodeMap.Companion.clusterKeys(ids, links)
