/*
 * Turns type links into map links through CodeMap.linksFromTypes, mapping each key through the
 * labels map.
 */
package com.altatix.codemap

import com.altatix.client.response.TypeLink
import kotlinx.coroutines.CoroutineScope

/**
 * A key absent from labels maps to null.
 */
private suspend fun CoroutineScope.`invokeTyped`(types: List<TypeLink>, ids: Set<String>, labels: Map<String, String>): List<MapLink> = com.altatix.codemap.CodeMap.Companion.linksFromTypes(types, ids, { labels[it] })
