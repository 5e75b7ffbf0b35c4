/*
 * Finds the root fields of a GraphQL schema's query, mutation and subscription types from a parsed
 * syntax tree. `parseOperations` maps type names declared in a `schema { ... }` block to their
 * operation kind, merges them over the default names, then emits one `Operation` per field of each
 * matching object type or type extension.
 */
package com.altatix.codemap.overview.parse

import app.overview.CommandFactory
import app.overview.ExtensionFilter
import app.overview.SyntaxNode
import app.overview.SyntaxTree

object GraphqlSchema {

    data class Operation(val name: String, val kind: String, val line: Int)

    private val fileExtensions = setOf("graphql", "graphqls", "gql")
    private val operationTypeNames = mapOf("Query" to "query", "Mutation" to "mutation", "Subscription" to "subscription")

    /**
     * Compares the text after the last dot case-sensitively; a name without a dot yields an empty
     * extension and is rejected.
     */
    fun isGraphqlFile(fileName: String): Boolean =
        fileName.substringAfterLast('.', "") in fileExtensions

    /** Root fields of the schema's operation types (including defaults like `Query`). */
    fun parseOperations(text: String): List<Operation> {
        // A missing grammar, a parse exception or a null tree all return an empty list.
        if (ExtensionFilter.unavailable(listOf("graphql")).isNotEmpty()) return emptyList()
        val tree = runCatching { CommandFactory.parse("graphql", text) }.getOrNull() ?: return emptyList()
        val nodes = tree.root.descendants().toList()
        val declared = nodes
            .filter { it.type == "root_operation_type_definition" }
            .mapNotNull { root ->
                val operation = tree.textOf(root.child("operation_type") ?: return@mapNotNull null)?.trim()
                    ?: return@mapNotNull null
                nodeName(tree, root.child("named_type") ?: return@mapNotNull null)
                    ?.let { it to operation }
            }
            .toMap()
        // Declared entries override defaults with the same key, but defaults stay, so with `query:
        // Root` both `Root` and `Query` map to `query`.
        val types = operationTypeNames + declared
        return nodes
            .filter { it.type == "object_type_definition" || it.type == "object_type_extension" }
            .flatMap { type ->
                val kind = nodeName(tree, type)?.let(types::get) ?: return@flatMap emptyList()
                type.child("fields_definition")?.children.orEmpty()
                    .filter { it.type == "field_definition" }
                    .mapNotNull { field ->
                        val nameNode = field.child("name") ?: return@mapNotNull null
                        val name = nodeName(tree, field) ?: return@mapNotNull null
                        Operation(name, kind, nameNode.startLine)
                    }
            }
    }

    private fun nodeName(tree: SyntaxTree, node: SyntaxNode): String? =
        tree.textOf(node.child("name") ?: return null)?.trim()
}
