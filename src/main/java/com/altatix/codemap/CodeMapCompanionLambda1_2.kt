/*
 * Builds map links by handing flow edges, nodes and ids to CodeMap.linksFromFlow.
 */
package com.altatix.codemap

import com.altatix.client.response.FlowEdge
import com.altatix.client.response.FlowNode
import kotlinx.coroutines.CoroutineScope

/**
 * The lambda maps each key to itself.
 */
private suspend fun CoroutineScope.`invokeTyped`(edges: List<FlowEdge>, nodes: Map<String, FlowNode>, ids: Set<String>): List<MapLink> = com.altatix.codemap.CodeMap.Companion.linksFromFlow(edges, nodes, ids, { it })
