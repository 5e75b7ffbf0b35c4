/*
 * Builds map links from flow edges as the plain call does, but maps each key through the labels
 * map.
 */
package com.altatix.codemap

import com.altatix.client.response.FlowEdge
import com.altatix.client.response.FlowNode
import kotlinx.coroutines.CoroutineScope

/**
 * labels[it] gives null for any key missing from labels.
 */
private suspend fun CoroutineScope.`invokeTyped`(edges: List<FlowEdge>, nodes: Map<String, FlowNode>, ids: Set<String>, labels: Map<String, String>): List<MapLink> = com.altatix.codemap.CodeMap.Companion.linksFromFlow(edges, nodes, ids, { labels[it] })
