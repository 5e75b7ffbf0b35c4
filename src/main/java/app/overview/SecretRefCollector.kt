/*
 * Gathers `secrets.NAME` and `vars.NAME` references from a workflow syntax tree, reading each
 * node's own text before its children's. The public entry seeds an insertion-ordered map, and the
 * recursive helper fills it, keeping only the first hit per kind and name. The entry then returns
 * the values sorted by kind and then name, so secrets come before variables.
 */
package app.overview

import com.altatix.client.workflow.WorkflowName

object SecretRefCollector {

    /**
     * The lazy match with DOT_MATCHES_ALL lets one `${{ ... }}` span cross newlines and end at its
     * first closing `}}`.
     */
    private val expressionRegex = Regex("\\$\\{\\{(.*?)}}", RegexOption.DOT_MATCHES_ALL)
    /**
     * The leading \b stops a match inside a longer word such as `mysecrets.X`.
     */
    private val secretRefRegex = Regex("\\b(secrets|vars)\\.([A-Za-z_][A-Za-z0-9_]*)")

    /**
     * Collect every `secrets.X` / `vars.X` reference anywhere in [node]'s subtree.
     */
    fun collectReferences(node: SyntaxTreeNode, lines: SourceLines): List<WorkflowName> {
        val refs = LinkedHashMap<String, WorkflowName>()
        collectReferencesInto(refs, lines, node)
        return refs.values.sortedWith(compareBy({ it.kind }, { it.name }))
    }

    private fun collectReferencesInto(
        refs: LinkedHashMap<String, WorkflowName>,
        lines: SourceLines,
        node: SyntaxTreeNode,
    ) {
        val nodeText = node.value
        if (nodeText != null) {
            // An entire `if` value is treated as an expression; otherwise dollar-brace-wrapped spans are.
            val expressions =
                if (node.type == "if") sequenceOf(0 to nodeText)
                else expressionRegex.findAll(nodeText).mapNotNull { m ->
                    m.groups[1]?.let { it.range.first to it.value }
                }
            for ((spanOffset, expression) in expressions) {
                for (ref in secretRefRegex.findAll(expression)) {
                    val kind = if (ref.groupValues[1] == "secrets") "secret" else "variable"
                    val name = ref.groupValues[2]
                    // The offset is relative to the node's value. For `${{ secrets.TOKEN }}` the
                    // captured group starts at 3 and the reference at 1 within it, giving 4.
                    refs.putIfAbsent("$kind:$name", WorkflowName(name, kind, lines.endLineOf(node, spanOffset + ref.range.first)))
                }
            }
        }
        node.children.forEach { collectReferencesInto(refs, lines, it) }
    }
}
