/*
 * Lists the rpc methods declared inside service blocks of proto source, pairing each with its
 * service name and start line.
 */
package com.altatix.codemap.overview.parse

import app.overview.CommandFactory
import app.overview.ExtensionFilter
import app.overview.SyntaxNode
import app.overview.SyntaxTree

/** Extracts service rpc methods from .proto files. */
object ProtoServices {
    data class Method(val service: String, val name: String, val line: Int)

    fun isProtoFile(path: String) = path.endsWith(".proto")

    fun parseRpcMethods(content: String): List<Method> {
        /**
         * An empty result can mean either that there are no services or that proto support is
         * unavailable, and callers cannot tell these apart.
         */
        if (ExtensionFilter.unavailable(listOf("proto")).isNotEmpty()) return emptyList()
        /**
         * Any exception from parsing is caught and also turns into an empty list.
         */
        val tree = runCatching { CommandFactory.parse("proto", content) }.getOrNull() ?: return emptyList()
        return tree.root.descendants()
            .filter { it.isServiceNode() }
            .flatMap { it.toRpcMethods(tree) }
            .toList()
    }

    private fun SyntaxNode.isServiceNode() = type == "service"

    private fun SyntaxNode.toRpcMethods(tree: SyntaxTree): List<Method> {
        // A service without a service_name node still yields methods, with an empty service name.
        val service = find("service_name")?.let { tree.textOf(it)?.trim() }.orEmpty()
        return children
            .filter { it.type == "rpc" }
            .mapNotNull { rpc ->
                val name = rpc.find("rpc_name") ?: return@mapNotNull null
                Method(service, tree.textOf(name).trim(), rpc.startLine)
            }
    }
}
