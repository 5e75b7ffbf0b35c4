/*
 * Turns type links into map links through CodeMap.linksFromTypes, passing the ids and a lambda
 * that maps each key to itself.
 */
package com.altatix.codemap

import com.altatix.client.response.TypeLink
import kotlinx.coroutines.CoroutineScope

private suspend fun CoroutineScope.`invokeTyped`(types: List<TypeLink>, ids: Set<String>): List<MapLink> = com.altatix.codemap.CodeMap.Companion.linksFromTypes(types, ids, { it })
