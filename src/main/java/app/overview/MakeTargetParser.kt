/*
 * Visits every rule node of a parsed Makefile, however nested, and turns each target word into a
 * MakeTarget. Each target carries the rule's line, its trimmed recipe lines and the comment just
 * above it.
 */
package app.overview

import com.altatix.sourceparser.make.MakeTarget

/** The targets of a parsed Makefile, in file order; rules inside conditionals count too. */
object MakeTargetParser {
    fun parseTargets(tree: SyntaxTree): List<MakeTarget> =
        tree.root.descendants().filter { it.type == "rule" }.flatMap { rule ->
            val recipe = rule.child("recipe")?.children?.filter { it.type == "recipe_line" }.orEmpty().map { tree.textOf(it).trim() }
            // A comment on the line right above the rule describes it: "# Run the tests".
            val note = rule.parent?.children?.lastOrNull { it.type == "comment" && it.endLine == rule.startLine - 1 }
                ?.let { tree.textOf(it).trimStart('#').trim().ifEmpty { null } }
            // Dot-led names such as .PHONY are dropped, and a rule `a b:` gives two targets
            // sharing one recipe.
            rule.child("targets")?.children.orEmpty().filter { it.type == "word" && !tree.textOf(it).startsWith('.') }
                .map { MakeTarget(tree.textOf(it), rule.startLine, recipe, note) }
        }.toList()
}
