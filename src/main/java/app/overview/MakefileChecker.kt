/*
 * Builds an outline of a Makefile from its parsed syntax tree: its concrete rules, its variable
 * assignments, a default goal and a list of findings about broken references. resolve parses the
 * source, pairs each top-level rule with its position, and works out which targets are phony
 * before building the rule list. collectFindings then checks prerequisites and include arguments
 * against the file index, relative to the Makefile's directory. It also passes recipe commands to
 * the README checker and keeps only the relevant results.
 */
package app.overview

import com.altatix.client.fileview.FileFinding
import com.altatix.client.fileview.MakeCommand
import com.altatix.client.fileview.MakeRule
import com.altatix.client.fileview.MakeVariable
import com.altatix.client.fileview.MakefilePicture
import com.altatix.client.readme.ReadmeClaim
import com.altatix.client.readme.ReadmeClaims

/**
 * Parses a Makefile to outline its rules and variables and to check its references. Prerequisites
 * and includes are checked against the files that exist, and the recipe's commands are checked
 * with the README checker.
 */
class MakefileChecker(
    private val fileAccess: FilePathIndex,
    private val readmeChecker: ReadmeChecker,
) : Resolver<MakefilePicture> {

    override fun resolve(
        path: String,
        source: String,
    ): MakefilePicture {
        // Any exception thrown while parsing is swallowed, and the result is an empty picture with
        // no rules, variables or findings.
        val tree = runCatching { CommandFactory.parse("make", source) }.getOrNull()
            ?: return MakefilePicture(emptyList(), emptyList(), emptyList(), truncated = false)

        val root = tree.root.children
        // The index into the top-level children is kept so that the sibling just before a rule can
        // be checked for a comment.
        val rules = root.mapIndexedNotNull { index, node -> if (node.type == "rule") index to node else null }

        // The prerequisites of .PHONY rules are the phony targets.
        val phonyRules = rules.map { it.second }.filter { extractTargets(tree, it).contains(".PHONY") }
        // Names from all .PHONY rules are merged into one set, so a target declared phony in any
        // of them counts as phony.
        val phonyPrereqs = phonyRules.flatMap { extractPrerequisites(tree, it) }.toSet()

        val makeRules = ArrayList<MakeRule>()
        rules.forEach { (index, node) ->
            val recipe = node.child("recipe")?.children.orEmpty()
                .filter { it.type == "recipe_line" }
                .map { MakeCommand(it.startLine, tree.textOf(it).trim()) }
                .filter { it.text.isNotEmpty() }

            // A rule's comment is inside it or on the line directly above it.
            val commentNode = node.child("comment") ?: root.getOrNull(index - 1)
                ?.takeIf { it.type == "comment" && it.endLine == node.startLine - 1 }
            // For example, "## Build all" becomes "Build all"; a comment with nothing after the
            // hashes gives a null note.
            val note = commentNode?.let { tree.textOf(it).trimStart('#', ' ').trim() }?.takeIf { it.isNotEmpty() }
            val prerequisites = extractPrerequisites(tree, node)

            // Each remaining target gets its own MakeRule, so "a b: c" yields two entries that
            // share the line, prerequisites, recipe and note. Special targets (leading "."),
            // pattern targets and variable targets are dropped, so .PHONY rules never appear.
            extractTargets(tree, node)
                .filter { it.isNotEmpty() && !it.startsWith(".") && !it.contains('%') && !it.contains('$') }
                .forEach { target ->
                    makeRules += MakeRule(
                        name = target,
                        line = node.startLine,
                        prerequisites = prerequisites,
                        recipe = recipe,
                        comment = note,
                        phony = target in phonyPrereqs,
                    )
                }
        }

        // Assignments are collected at any depth, not only at the top level; a node without a name
        // child is skipped, and a missing value becomes an empty string.
        val variables = tree.root.descendants()
            .filter { it.type == "variable_assignment" }
            .mapNotNull { node ->
                val nameNode = node.child("name") ?: return@mapNotNull null
                MakeVariable(
                    name = tree.textOf(nameNode).trim(),
                    line = node.startLine,
                    value = node.child("value")?.let { tree.textOf(it).trim() }.orEmpty(),
                )
            }.toList()

        val directory = FilePathIndex.parentOf(path)
        val findings = collectFindings(tree, path, directory, makeRules)

        return MakefilePicture(
            rules = makeRules,
            variables = variables,
            findings = findings,
            defaultGoal = makeRules.firstOrNull()?.name,
        )
    }

    /**
     * Missing "targets" node gives an empty list; empty entries are left for the caller to filter.
     */
    private fun extractTargets(
        tree: SyntaxTree,
        rule: SyntaxNode,
    ): List<String> {
        val field = rule.child("targets")?.children.orEmpty()
        return field.map { tree.textOf(it).trim() }
    }

    /** Prerequisites without empty entries and the `|` separator of order-only ones. */
    private fun extractPrerequisites(
        tree: SyntaxTree,
        rule: SyntaxNode,
    ): List<String> {
        val field = rule.child("prerequisites")?.children.orEmpty()
        return field.map { tree.textOf(it).trim() }.filter { it.isNotEmpty() && it != "|" }
    }

    private fun collectFindings(
        tree: SyntaxTree,
        path: String,
        directory: String,
        rules: List<MakeRule>,
    ): List<FileFinding> {
        val findings = ArrayList<FileFinding>()
        val targetNames = rules.map { it.name }.toSet()

        // Rules are deduplicated by line because multi-target rules share their prerequisites;
        // otherwise one missing file would be reported once per target.
        rules.distinctBy { it.line }.forEach { rule ->
            rule.prerequisites.forEach prerequisite@{ prerequisite ->
                val skip = prerequisite in targetNames || prerequisite.contains('$') ||
                    prerequisite.contains('%') || prerequisite.startsWith(".")
                if (skip) return@prerequisite
                val found = fileAccess.resolvePath(directory, prerequisite)
                // A prerequisite counts as present only if it resolves and the index contains the
                // result; a null resolution falls through to a finding.
                if (found?.let(fileAccess::containsPath) == true) return@prerequisite
                findings.add(FileFinding(rule.line, "prerequisite", prerequisite, "There is no target or file \"$prerequisite\"."))
            }
        }

        // Include arguments come either as a list node or as a single word; both are flattened to
        // words, and variable or glob arguments are skipped.
        tree.root.descendants().filter { it.type == "include_directive" }.forEach { node ->
            val arguments = node.children
                .filter { it.type == "list" || it.type == "word" }
                .flatMap { if (it.type == "list") it.children else listOf(it) }
                .map { tree.textOf(it).trim() }
                .filter { it.isNotEmpty() && !it.contains('$') && !it.contains('*') }
            arguments.forEach { argument ->
                val found = fileAccess.resolvePath(directory, argument)
                // A directive written "-include" tolerates missing files, so it produces no
                // finding.
                if (!tree.textOf(node).trimStart().startsWith("-") && found?.let(fileAccess::containsPath) != true) {
                    findings.add(FileFinding(node.startLine, "include", argument, "There is no $argument to include."))
                }
            }
        }

        // Commands run in the Makefile's own directory, so a `cd` into it goes in front of them.
        val commands = rules.distinctBy { it.line }.flatMap { it.recipe }.distinctBy { it.line }.filter { !it.text.contains('$') }
        val claims = commands.map { command ->
            val body = command.text.trimStart('@', '-', '+').trim()
            ReadmeClaim(
                line = command.line - if (directory.isEmpty()) 1 else 2,
                text = if (directory.isEmpty()) body else "cd $directory\n$body",
            )
        }
        if (claims.isNotEmpty()) {
            // Results whose claim starts with the prepended cd line are dropped, as are those that
            // contain a variable.
            readmeChecker.check(ReadmeClaims(path, claims)).findings.forEach { finding ->
                if (!finding.claim.contains('$') && !finding.claim.startsWith("cd $directory")) {
                    findings.add(FileFinding(finding.line, "command", finding.claim, finding.message))
                }
            }
        }

        // The sort is stable, so findings on the same line keep their order: prerequisites, then
        // includes, then commands.
        findings.sortWith(compareBy { it.line })
        return findings
    }
}
