package com.altatix.codemap.overview.parse

import app.overview.CommandFactory
import app.overview.ExtensionFilter
import core.ProtoNode
import app.overview.SyntaxTree

/** Extracts service rpc methods from .proto files. */
object ProtoServices {
    data class Method(val service: String, val name: String, val line: Int)

    fun isProtoFile(path: String) = path.endsWith(".proto")

    fun parseRpcMethods(content: String): List<Method> {
        if (ExtensionFilter.filterBy(listOf("proto")).isNotEmpty()) return emptyList()
        /**
         * A failing parse or a null tree yields an empty list instead of an exception.
         */
        val tree = runCatching { CommandFactory.build("proto", content) }.getOrNull() ?: return emptyList()
        return tree.root().allNodes()
            .filter { it.isServiceNode() }
            .flatMap { it.toRpcMethods(tree) }
            .toList()
    }

    private fun ProtoNode.isServiceNode() = nodeType() == "service"

    private fun ProtoNode.toRpcMethods(tree: SyntaxTree): List<Method> {
        // A service with no service_name node gives its methods an empty service name.
        val service = findDescendant("service_name")?.let { tree.textOf(it)?.trim() }.orEmpty()
        return children()
            .filter { it.nodeType() == "rpc" }
            .mapNotNull { rpc ->
                val name = rpc.findDescendant("rpc_name") ?: return@mapNotNull null
                Method(service, tree.textOf(name).trim(), rpc.lineNumber())
            }
    }
}
