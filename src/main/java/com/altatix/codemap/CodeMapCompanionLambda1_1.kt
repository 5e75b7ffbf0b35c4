package com.altatix.codemap

import kotlinx.coroutines.CoroutineScope

/**
 * Groups the map's file keys into clusters by the links between them.
 */
private suspend fun CoroutineScope.`invokeTyped`(files: Map<String, MapFile>, links: List<MapLink>): List<List<String>> = com.altatix.codemap.CodeMap.Companion.clusterFiles(files, links)
