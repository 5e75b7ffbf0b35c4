/*
 * Finds screen declarations in Swift, Kotlin, Dart and AndroidManifest.xml sources and reports
 * each as a Screens.Screen with a route, path and line. isScreenFile is a cheap text check that
 * gates fileScreens. screensIn picks a parser by file suffix, and each language's walker scans
 * every descendant of the parsed tree for one node shape. For Swift, fileScreens also gathers the
 * type names presented by navigation calls and every View-inheriting type; other languages fill
 * only the declared list. Any parse failure turns into empty results rather than an exception.
 */
package com.altatix.codemap.overview.parse

import app.overview.GlobMatcher
import app.overview.SyntaxNode
import app.overview.CommandFactory
import app.overview.SyntaxTree
import java.io.StringReader
import javax.xml.parsers.SAXParserFactory
import org.xml.sax.Attributes
import org.xml.sax.InputSource
import org.xml.sax.Locator
import org.xml.sax.helpers.DefaultHandler

/**
 * Reads screen declarations from native source files:
 * - Swift: view types (a `View` with a navigation title modifier, or a
 *   `ViewController` / `HostingController` base) and the types presented
 *   from navigation calls
 * - Compose nav-graph:       `composable("someRoute") { ... }`
 * - Compose type-safe:       `composable<RouteType> { ... }`
 * - Dart:                    `path:` arguments, `routes:` map keys, `@RoutePage` classes
 * - Android:                 `<activity>` / `<activity-alias>` in `AndroidManifest.xml`
 *
 * Source files are read through a [SyntaxTree]: we ask the tree for the
 * right node kinds (call_expression, value_arguments, etc.) and walk the
 * resulting [SyntaxNode] handles directly, instead of hand-counting
 * tokens. A call written across multiple lines parses exactly the same
 * as one on a single line.
 */
object NativeScreens {
    /** Base-type suffixes that mark a Swift type as a screen. */
    private val viewBaseNames = GlobMatcher.ofSuffixes("ViewController", "HostingController")
    /**
     * Suffix names looked for in navigation_suffix nodes; a type that inherits View counts as a
     * screen only when its body uses one of these.
     */
    private val titleModifiers = setOf("navigationTitle", "navigationBarTitle")

    /** Presentation calls whose trailing closure's first statement names a screen. */
    private val presentationCalls = setOf("WindowGroup", "sheet", "fullScreenCover", "navigationDestination", "popover")

    /**
     * Per-file screen evidence.
     *
     * - [declared] — screens a file *declares* about itself (`composable`,
     *   title modifiers, view controllers, Dart routes, manifest activities).
     * - [presented] — screen types referenced by in-code navigation calls
     *   (`sheet { X() }`, `NavigationLink(destination: X(…))`, …).
     * - [views] — Swift types that inherit `View`.
     */
    data class FileScreens(
        val declared: List<Screens.Screen>,
        val presented: Set<String>,
        val views: List<Screens.Screen>,
    ) {
        companion object {
            /**
             * Shared empty result returned for files that are skipped or fail to parse.
             */
            val NONE = FileScreens(emptyList(), emptySet(), emptyList())
        }
    }

    /** Does this file warrant a [fileScreens] read? (No parsing — just the predicate.) */
    fun isScreenFile(
        path: String,
        content: String,
    ): Boolean =
        when {
            // Plain substring checks, so a Kotlin file that mentions "composable" only in a
            // comment still passes here and later yields an empty list.
            path.endsWith(".swift") -> content.contains("View")
            path.endsWith(".kt") -> content.contains("composable")
            path.endsWith(".dart") -> content.contains("routes") || content.contains("GoRoute") || content.contains("RoutePage")
            // Manifests are always parsed, because activities are read from their elements rather
            // than guessed from the text.
            path.endsWith("AndroidManifest.xml") -> true
            else -> false
        }

    /** Screens declared in [path], chosen by file type; empty when the file can't be parsed. */
    fun screensIn(
        path: String,
        content: String,
    ): List<Screens.Screen> =
        when {
            path.endsWith("AndroidManifest.xml") -> parseManifest(path, content)
            // A null tree from parseTree falls through the elvis to an empty list, so a file that
            // won't parse reports no screens.
            path.endsWith(".swift") -> parseTree("swift", content)?.let { swiftDeclaredScreens(path, it) } ?: emptyList()
            path.endsWith(".kt") -> parseTree("kotlin", content)?.let { kotlinComposableScreens(path, it) } ?: emptyList()
            path.endsWith(".dart") -> parseTree("dart", content)?.let { dartRouteScreens(path, it) } ?: emptyList()
            else -> emptyList()
        }

    /**
     * Read [path]'s screen evidence. Only files accepted by [isScreenFile]
     * are parsed. Malformed files degrade to empty evidence.
     */
    fun fileScreens(
        path: String,
        content: String,
    ): FileScreens {
        if (!isScreenFile(path, content)) return FileScreens.NONE
        // Only Swift fills presented and views; every other language puts all its results in
        // declared.
        return if (path.endsWith(".swift")) {
            parseTree("swift", content)?.let { tree ->
                FileScreens(
                    declared = swiftDeclaredScreens(path, tree),
                    presented = if (mentionsDestination(content)) collectPresented(tree) else emptySet(),
                    views = swiftViewScreens(path, tree),
                )
            } ?: FileScreens.NONE
        } else {
            FileScreens(screensIn(path, content), emptySet(), emptyList())
        }
    }

    /**
     * Text prefilter so the full tree walk in collectPresented runs only when a presentation call
     * name or the word "destination" appears somewhere in the source.
     */
    private fun mentionsDestination(content: String): Boolean =
        presentationCalls.any { content.contains(it) } ||
            content.contains("destination")

    /**
     * Screen types presented from this file: the root type of a
     * `value_argument` labelled `destination:` (`NavigationLink(destination: X { … })`)
     * and the root call-name of the first statement in a presentation
     * call's trailing closure (`.sheet { X() }`).
     */
    private fun collectPresented(tree: SyntaxTree): Set<String> {
        // A set, so a type presented from several places in one file is recorded once.
        val out = HashSet<String>()
        // Every descendant is visited, so presentation calls nested inside other closures are
        // found too.
        for (node in tree.root.descendants()) {
            when (node.type) {
                "value_argument" ->
                    if (node.child("name")?.let(tree::textOf) == "destination") {
                        // For example, NavigationLink(destination: DetailView(id: 1)) adds
                        // "DetailView", while destination: someValue gives null and adds nothing.
                        node.child("value")?.let { rootCallName(tree, it) }?.let(out::add)
                    }
                "call_expression" -> {
                    // selectorName yields "sheet" for both sheet { } and a chained content.sheet {
                    // }, so modifier-style calls match presentationCalls.
                    val head = node.selectorName(tree)
                    if (head != null &&
                        head in presentationCalls
                    ) {
                        // Only the first statement of the trailing closure is examined; for .sheet
                        // { SettingsView() } that adds "SettingsView".
                        node
                            .child("call_suffix")
                            ?.child("lambda_literal")
                            ?.child("statements")
                            ?.children
                            ?.firstOrNull()
                            ?.let { rootCallName(tree, it) }
                            ?.let(out::add)
                    }
                }
            }
        }
        return out
    }

    private fun parseTree(
        language: String,
        source: String,
    ): SyntaxTree? = runCatching { CommandFactory.parse(language, source) }.getOrNull()

    /**
     * For foo(...) this is the identifier "foo"; for a.b.sheet(...) it is the navigation suffix
     * "sheet"; any other head shape gives null.
     */
    private fun SyntaxNode.selectorName(tree: SyntaxTree): String? =
        children.firstOrNull()?.let { head ->
            when (head.type) {
                "simple_identifier" -> tree.textOf(head)
                "navigation_expression" -> head.child("navigation_suffix")?.child("suffix")?.let(tree::textOf)
                else -> null
            }
        }

    /** Root type-name of a construction expression: `X(...)` or `X { }`
     * → `X`. Null when the root isn't a type construction (`someFlag`,
     * a presented value variable). */
    private fun rootCallName(
        tree: SyntaxTree,
        node: SyntaxNode,
    ): String? {
        var n = node
        // Descends through calls and member accesses to the leftmost identifier. For
        // DetailView(id: 1).padding(), the outer call's head is a navigation_expression whose
        // target is DetailView(id: 1), and its head "DetailView" starts upper-case, so it is
        // returned. For viewModel.makeView(), "viewModel" is lower-case, so the result is null.
        while (n.type in setOf("call_expression", "navigation_expression")) {
            val first = n.children.firstOrNull() ?: return null
            if (first.type == "simple_identifier") {
                val text = tree.textOf(first)
                return text.takeIf { it.first().isUpperCase() }
            }
            n = if (first.type == "navigation_expression") first.child("target") ?: return null else first
        }
        // A node that is neither a call nor a navigation expression, such as a bare identifier or
        // a literal, gives null.
        return null
    }

    /**
     * Declared screens need a title modifier or a controller base; swiftViewScreens below keeps
     * every View type.
     */
    private fun swiftDeclaredScreens(
        path: String,
        tree: SyntaxTree,
    ): List<Screens.Screen> =
        tree
            .root
            .descendants()
            .filter { it.isClassDeclaration() }
            .mapNotNull { swiftDeclaredScreen(tree, path, it) }
            .toList()

    private fun swiftViewScreens(
        path: String,
        tree: SyntaxTree,
    ): List<Screens.Screen> =
        tree
            .root
            .descendants()
            .filter { it.isClassDeclarationNode() }
            .mapNotNull { swiftViewScreen(tree, path, it) }
            .toList()

    /**
     * Every call expression is offered to composableScreen, which drops anything not named
     * composable.
     */
    private fun kotlinComposableScreens(
        path: String,
        tree: SyntaxTree,
    ): List<Screens.Screen> =
        tree
            .root
            .descendants()
            .filter { it.isCallExpression() }
            .mapNotNull { composableScreen(tree, path, it) }
            .toList()

    private fun dartRouteScreens(
        path: String,
        tree: SyntaxTree,
    ): List<Screens.Screen> =
        tree
            .root
            .descendants()
            .mapNotNull { dartRouteScreen(tree, path, it) }
            .distinctBy { it.routeOf() }
            .toList()

    /** Collect `<activity>` and `<activity-alias>` declarations from
     * an `AndroidManifest.xml`. Each becomes a screen named by the
     * simple name of its `android:name` class. */
    private fun parseManifest(
        path: String,
        content: String,
    ): List<Screens.Screen> {
        val found = mutableListOf<Screens.Screen>()
        // The handler appends to found as elements stream past, so found holds results even if
        // parsing stops partway.
        val handler = ManifestActivityHandler(found, path)
        // SAX streams the `android:name` attributes directly, and line
        // numbers come from the SAX locator.
        runCatching {
            val factory =
                SAXParserFactory
                    .newInstance()
                    .apply { setFeature("http://apache.org/xml/features/disallow-doctype-decl", true) }
            factory.newSAXParser().parse(
                InputSource(StringReader(content)),
                handler,
            )
        }
        // Collapses an activity and an alias that share a simple class name, keeping the first.
        return found.distinctBy { it.routeOf() }
    }

    private class ManifestActivityHandler(
        private val screens: MutableList<Screens.Screen>,
        private val path: String,
    ) : DefaultHandler() {
        private var locator: Locator? = null

        override fun setDocumentLocator(locator: Locator) {
            this.locator = locator
        }

        override fun startElement(
            uri: String,
            localName: String,
            qName: String,
            attributes: Attributes,
        ) {
            if (qName != "activity" && qName != "activity-alias") return
            // The factory is not namespace-aware by default, so the prefixed attribute name
            // "android:name" is matched as literal text.
            val cls = attributes.getValue("android:name") ?: return
            // For example, "com.example.ui.MainActivity" and ".MainActivity" both become
            // "MainActivity", while a name ending in a dot leaves a blank string and is skipped.
            val simple = cls.substringAfterLast('.')
            if (simple.isBlank()) return
            screens.add(Screens.Screen(simple, path, locator?.lineNumber ?: 1))
        }
    }

    /**
     * The whole trimmed text of each inheritance_specifier is returned, so the callers' exact
     * "View" check needs the base written plainly.
     */
    private fun SyntaxNode.inheritedTypes(tree: SyntaxTree): List<String> =
        children
            .filter { it.type == "inheritance_specifier" }
            .map { cls -> tree.textOf(cls).trim() }

    private fun swiftDeclaredScreen(
        tree: SyntaxTree,
        path: String,
        classDecl: SyntaxNode,
    ): Screens.Screen? {
        val name = classDecl.child("name")?.let { tree.textOf(it) } ?: return null
        val inherits = classDecl.inheritedTypes(tree)
        // A View type qualifies only when some navigation_suffix anywhere inside the declaration
        // names a title modifier.
        val titleMarker =
            inherits.contains("View") &&
                classDecl.descendants().any { node ->
                    node.type == "navigation_suffix" &&
                        node.child("suffix")?.let { tree.textOf(it) }?.let { it in titleModifiers } == true
                }
        // A base matched by viewBaseNames qualifies without any title modifier.
        val viewLike = inherits.any { base -> viewBaseNames.matches(base) }
        if (!titleMarker && !viewLike) return null
        return Screens.Screen(name, path, classDecl.startLine)
    }

    private fun swiftViewScreen(
        tree: SyntaxTree,
        path: String,
        classDecl: SyntaxNode,
    ): Screens.Screen? {
        val inherits = classDecl.inheritedTypes(tree)
        val name = classDecl.child("name")?.let { tree.textOf(it) } ?: return null
        // No title is required here, so views includes every View-based screen in declared plus
        // plain View types.
        if (!inherits.contains("View")) return null
        return Screens.Screen(name, path, classDecl.startLine)
    }

    private fun composableScreen(
        tree: SyntaxTree,
        path: String,
        call: SyntaxNode,
    ): Screens.Screen? {
        val callee = call.children.firstOrNull()
        // Only an unqualified composable(...) call matches; a receiver-qualified call has a
        // navigation_expression head and is rejected.
        val calleeName = if (callee?.type == "simple_identifier") tree.textOf(callee) else null
        if (calleeName != "composable") return null
        val suffix = call.child("call_suffix") ?: return null

        // A string route wins; otherwise composable<ProfileRoute> gives the type-argument text
        // "<ProfileRoute>", which is trimmed to "ProfileRoute".
        val route =
            suffix
                .child("value_arguments")
                ?.let { literalText(tree, it) }
                ?: suffix.child("type_arguments")?.let { typeArgs ->
                    tree.textOf(typeArgs).trim('<', '>', ' ')
                }
        // Covers interpolated routes with no type arguments, as well as calls with neither form.
        if (route.isNullOrBlank()) return null
        return Screens.Screen(route, path, call.startLine)
    }

    /** Match `composable("lit") {` shapes that span multiple lines /
     * carry modifiers between the parens and the closure. Returns the
     * text of the first string literal inside the first argument when it
     * is not interpolated. Interpolations (`"$foo"`) return null. */
    private fun literalText(
        tree: SyntaxTree,
        args: SyntaxNode,
    ): String? {
        // Only the first argument is examined, so named modifiers after it don't affect the route.
        val first = args.children.firstOrNull() ?: return null
        val literal = first.descendants().firstOrNull { it.type == "string_literal" } ?: return null
        // Any child other than string_content, such as an interpolation, rejects the literal:
        // "home" gives home, while "user/$id" gives null.
        if (literal.children.any { it.type != "string_content" }) return null
        return literal.children.joinToString(separator = "") { tree.textOf(it) }
    }

    private fun dartRouteScreen(
        tree: SyntaxTree,
        path: String,
        node: SyntaxNode,
    ): Screens.Screen? =
        when (node.type) {
            "named_argument" ->
                if (node.labelValue(tree) == "path") {
                    // The literal must be a direct child of the argument; a concatenated or
                    // computed path gives null.
                    stringLiteralValue(tree, node.child("string_literal"))?.let { route ->
                        Screens.Screen(route, path, node.startLine)
                    }
                } else {
                    null
                }
            "pair" ->
                node.parent?.parent?.takeIf { prev ->
                    prev.type == "named_argument" && prev.labelValue(tree) == "routes"
                }?.let {
                    stringLiteralValue(tree, node.child("key"))?.let { route ->
                        Screens.Screen(route, path, node.startLine)
                    }
                }
            "class_definition" ->
                if (node.children.any { it.isRoutePageAnnotation(tree) }) {
                    // An annotated class is reported under its class name, which becomes its
                    // route.
                    node.child("name")?.let { name ->
                        Screens.Screen(tree.textOf(name), path, node.startLine)
                    }
                } else {
                    null
                }
            else -> null
        }

    private fun stringLiteralValue(
        tree: SyntaxTree,
        node: SyntaxNode?,
    ): String? {
        if (node?.type != "string_literal") return null
        val source = tree.textOf(node)
        // The first and last characters, taken to be the quotes, are stripped, so '/home' gives
        // "/home"; any '$' rejects the whole literal, and text shorter than two characters gives
        // null.
        return if (source.length < 2 || source.contains('$')) {
            null
        } else {
            source.substring(1, source.length - 1)
        }
    }

    private fun SyntaxNode.labelValue(tree: SyntaxTree): String? =
        child("label")
            ?.child("identifier")
            ?.let { tree.textOf(it) }

    private fun SyntaxNode.isClassDeclaration(): Boolean = type == "class_declaration"

    private fun SyntaxNode.isClassDeclarationNode(): Boolean = type == "class_declaration"

    private fun SyntaxNode.isCallExpression(): Boolean = type == "call_expression"

    private fun SyntaxNode.isRoutePageAnnotation(tree: SyntaxTree): Boolean = type == "annotation" && child("name")?.let { tree.textOf(it) } == "RoutePage"

    /**
     * Route text used as the dedupe key by the Dart and manifest readers.
     */
    private fun Screens.Screen.routeOf(): String = route
}
