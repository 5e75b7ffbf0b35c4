/*
 * Extracts declarations, calls and capitalised name references from one source file by walking its
 * parsed syntax tree. Per-language Rules name the node types that count as classes, functions and
 * calls. read walks the tree once, carrying the enclosing type's name and the enclosing function's
 * index in the declared list, so each Call's caller points into Read.declared. References come
 * from a second pass over every leaf node. nameOf, ownerOf and callOf find names by field name
 * first and child type second, so one set of helpers serves many grammars.
 */
package app.overview

import com.altatix.sourceparser.Language

/** What one source file declares, calls and refers to, read from its syntax tree. */
internal object SourceSymbols {
    /** A function or type: [kind] is "function" or "class"; [owner] is the enclosing type's name, or "". */
    class Declared(val name: String, val kind: String, val owner: String, val startLine: Int, val endLine: Int)

    /** A call made inside the declared function at [caller]; [receiver] is what it is called on, if anything. */
    class Call(val caller: Int, val name: String, val receiver: String?, val line: Int)

    /** A capitalised name the file uses, as a type or a type's static member; [qualified] when written with a package. */
    class Reference(val name: String, val line: Int, val qualified: Boolean)

    /**
     * Each Call.caller value is an index into declared.
     */
    class Read(val declared: List<Declared>, val calls: List<Call>, val references: List<Reference>)

    /**
     * The node types, per grammar, that declare a type, declare a function, or make a call.
     */
    private class Rules(val classes: Set<String>, val functions: Set<String>, val calls: Set<String>)

    /**
     * Shared by TypeScript, TSX and JavaScript. A variable_declarator counts as a function only
     * when its value is a function expression, which walk checks.
     */
    private val scripts = Rules(
        setOf("class_declaration", "abstract_class_declaration", "interface_declaration"),
        setOf("function_declaration", "generator_function_declaration", "method_definition", "variable_declarator"),
        setOf("call_expression", "new_expression"),
    )
    /**
     * C and C++ share these rules; a C++ method written as `Type::method` gets its owner through
     * ownerOf.
     */
    private val cLike = Rules(setOf("class_specifier", "struct_specifier"), setOf("function_definition"), setOf("call_expression"))

    /**
     * A language missing from this map makes read return null. Dart has no call types, so it
     * yields no calls, and Lua has no class types.
     */
    private val rules: Map<Language, Rules> = mapOf(
        Language.KOTLIN to Rules(setOf("class_declaration", "object_declaration"), setOf("function_declaration"), setOf("call_expression")),
        Language.JAVA to Rules(
            setOf("class_declaration", "interface_declaration", "enum_declaration", "record_declaration"),
            setOf("method_declaration", "constructor_declaration"),
            setOf("method_invocation", "object_creation_expression"),
        ),
        Language.SCALA to Rules(setOf("class_definition", "object_definition", "trait_definition"), setOf("function_definition"), setOf("call_expression")),
        Language.PYTHON to Rules(setOf("class_definition"), setOf("function_definition"), setOf("call")),
        Language.TYPESCRIPT to scripts,
        Language.TSX to scripts,
        Language.JAVASCRIPT to scripts,
        Language.GO to Rules(setOf("type_spec"), setOf("function_declaration", "method_declaration"), setOf("call_expression")),
        Language.RUST to Rules(setOf("struct_item", "enum_item", "trait_item"), setOf("function_item"), setOf("call_expression")),
        Language.SWIFT to Rules(setOf("class_declaration", "protocol_declaration"), setOf("function_declaration"), setOf("call_expression")),
        Language.RUBY to Rules(setOf("class", "module"), setOf("method", "singleton_method"), setOf("call")),
        Language.PHP to Rules(
            setOf("class_declaration", "interface_declaration", "trait_declaration"),
            setOf("function_definition", "method_declaration"),
            setOf("function_call_expression", "member_call_expression", "scoped_call_expression"),
        ),
        Language.CSHARP to Rules(
            setOf("class_declaration", "interface_declaration", "struct_declaration", "record_declaration"),
            setOf("method_declaration", "constructor_declaration"),
            setOf("invocation_expression", "object_creation_expression"),
        ),
        Language.C to cLike,
        Language.CPP to cLike,
        Language.DART to Rules(setOf("class_definition"), setOf("function_signature", "method_signature"), emptySet()),
        Language.LUA to Rules(emptySet(), setOf("function_declaration"), setOf("function_call")),
    )

    /**
     * Node types that hold a name across the grammars; nameOf and the reference pass accept any of
     * them.
     */
    private val names = setOf(
        "identifier", "simple_identifier", "type_identifier", "property_identifier", "field_identifier", "constant", "name",
    )
    /**
     * The value types that make a variable declaration a function, as in `const f = () => 1`.
     */
    private val functionValues = setOf("arrow_function", "function_expression", "function")
    /**
     * `?.` comes first in the alternation, so `a?.b` splits into `a` and `b` rather than `a?` and
     * `b`.
     */
    private val separator = Regex("""\?\.|\.|::|->""")

    /** Null when the language has no rules here or its grammar is missing. */
    fun read(language: Language, source: String): Read? {
        val rule = rules[language] ?: return null
        // A failed parse, such as one with no grammar, gives null rather than an exception.
        val tree = runCatching { CommandFactory.parse(language.id, source) }.getOrNull() ?: return null
        val declared = ArrayList<Declared>()
        val calls = ArrayList<Call>()

        // owner is the enclosing type's name, or empty. function is the enclosing function's index
        // in declared, or null outside any function.
        fun walk(node: SyntaxNode, owner: String, function: Int?) {
            // Only the children see these copies; siblings keep the values passed in.
            var owned = owner
            var inside = function
            when {
                // A type with no readable name is not recorded and does not change the owner of
                // its members.
                node.type in rule.classes -> nameOf(tree, node)?.let { name ->
                    declared += Declared(name, "class", owner, node.startLine, node.endLine)
                    owned = name
                }
                // A Rust impl block records no declaration but makes the implemented type, without
                // generics, the owner of its functions: `impl Stack<T>` gives `Stack`.
                node.type == "impl_item" -> owned = node.child("type")?.let(tree::textOf)?.substringBefore('<') ?: owner
                // The index is read as declared.size before the add, so calls in the body point to
                // this function. The owner is a receiver or a `Type::` qualifier when one is
                // present, otherwise the enclosing type.
                node.type in rule.functions &&
                    (node.type != "variable_declarator" || node.child("value")?.type in functionValues) ->
                    nameOf(tree, node)?.let { name ->
                        inside = declared.size
                        declared += Declared(name, "function", ownerOf(tree, node) ?: owner, node.startLine, node.endLine)
                    }
                // Calls outside any function body, such as field initialisers, are not recorded.
                node.type in rule.calls && function != null -> callOf(tree, node, function)?.let(calls::add)
            }
            // Children are walked whichever branch matched, so nested types, functions and calls
            // are all reached, and a nested function gives its own index to the calls inside it.
            node.children.forEach { walk(it, owned, inside) }
        }
        walk(tree.root, "", null)

        // A second pass over every node, tokens included. Only childless nodes of a name type are
        // considered.
        val references = tree.root.descendants()
            .filter { it.type in names && it.children.isEmpty() }
            .mapNotNull { node ->
                val text = tree.textOf(node)
                // Only names that start with an upper-case letter are kept.
                if (text.firstOrNull()?.isUpperCase() != true) return@mapNotNull null
                val around = node.parent?.let(tree::textOf).orEmpty()
                // Qualified when the parent's text ends in `.Name` or `::Name`, as in
                // `java.util.List`. The identifiers that name declared types are counted as well.
                Reference(text, node.startLine, around.endsWith(".$text") || around.endsWith("::$text"))
            }
            .toList()
        return Read(declared, calls, references)
    }

    /**
     * Uses the node itself when it is a name. Otherwise it recurses into the name or declarator
     * field, which reaches a C function's name through nested declarators, and otherwise takes the
     * first direct child of a name type.
     */
    private fun nameOf(tree: SyntaxTree, node: SyntaxNode): String? = when {
        node.type in names -> tree.textOf(node)
        else -> (node.child("name") ?: node.child("declarator"))?.let { nameOf(tree, it) }
            ?: node.children.firstOrNull { it.type in names }?.let(tree::textOf)
    }

    /** The type a method is declared for outside its body: a Go receiver, or C++'s `Type::method`. */
    private fun ownerOf(tree: SyntaxTree, node: SyntaxNode): String? {
        // Go: the last word of the receiver text, so `(s *Server)` gives `Server`.
        node.child("receiver")?.let { return Regex("""\w+""").findAll(tree.textOf(it)).lastOrNull()?.value }
        // C++: the declarator's declarator holds the name. When that is a qualified_identifier,
        // its scope is the owner, so `Server::start` gives `Server`.
        val declarator = node.child("declarator")?.child("declarator") ?: return null
        return if (declarator.type == "qualified_identifier") declarator.child("scope")?.let(tree::textOf) else null
    }

    private fun callOf(tree: SyntaxTree, node: SyntaxNode, caller: Int): Call? {
        // The callee is found by the field names the grammars use, then by child type, then as the
        // first named child.
        val target = node.child("function", "method", "name", "constructor", "type") ?: node.children.firstOrNull() ?: return null
        // Removes angle-bracket groups that contain no other brackets, so `make<Foo>` becomes
        // `make`.
        val text = tree.textOf(target).replace(Regex("""<[^<>]*>"""), "").trim()
        // The name is the last segment after a separator, cut at the first character that is not a
        // letter, digit or underscore: `client?.fetch` gives `fetch`.
        val name = text.split(separator).last().trim().takeWhile { it.isLetterOrDigit() || it == '_' }
        if (name.isEmpty()) return null
        // The receiver is the text of the object or receiver field when there is one, otherwise
        // everything before the last separator: `client.api.fetch` gives `client.api`, and a bare
        // call gives null.
        val receiver = node.child("object", "receiver")?.let(tree::textOf)
            ?: separator.findAll(text).lastOrNull()?.let { text.substring(0, it.range.first) }
        return Call(caller, name, receiver?.trim(), node.startLine)
    }
}
