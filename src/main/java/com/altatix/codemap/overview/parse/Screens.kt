/*
 * Collects an app's screens as routes in two ways: from file paths that follow file-system routing
 * layouts, and by parsing script sources for router path strings. findScreens works on paths alone
 * and keeps the first file it sees for each route. hasRouteMarker is a plain substring test that
 * says whether a script file mentions a router. parseScreens parses one file, passes every syntax
 * node to screenFromNode and drops repeated routes.
 */
package com.altatix.codemap.overview.parse

import app.overview.CommandFactory
import app.overview.SyntaxNode
import app.overview.SyntaxTree

object Screens {

    data class Screen(val route: String, val file: String, val line: Int)

    private val scriptExtensions = setOf("tsx", "jsx", "ts", "js")
    private val sourceExtensions = scriptExtensions + setOf("vue", "astro", "svelte", "md", "mdx")
    private val routeMarkers =
        listOf("<Route", "createBrowserRouter", "createHashRouter", "createMemoryRouter")

    // Derives screen routes from the file-system routing layout under dir.
    fun findScreens(dir: String, files: List<String>, allowFlat: Boolean): List<Screen> {
        /**
         * With an empty dir every file matches; otherwise the trailing slash keeps "app" from
         * matching "apps/...".
         */
        val prefix = if (dir.isEmpty()) "" else "$dir/"
        return files.filter { it.startsWith(prefix) }
            .mapNotNull { file ->
                val segments = file.removePrefix(prefix).split('/')
                // A leading src folder is skipped, so src/app/page.tsx is handled like
                // app/page.tsx.
                val parts = if (segments.firstOrNull() == "src") segments.drop(1) else segments
                // A route needs at least a root folder and a file name.
                if (parts.size < 2) return@mapNotNull null
                val name = parts.last().substringBeforeLast('.')
                val ext = parts.last().substringAfterLast('.', "")
                // Drops the root folder and the file name, so app/blog/[id]/page.tsx gives dirs
                // [blog, [id]] and route /blog/[id].
                val dirs = parts.drop(1).dropLast(1)
                // The first matching case wins, so an app/page.tsx file is always read as a page
                // file and never as a flat route.
                val routeParts = when {
                    parts[0] == "app" && name == "page" && ext in scriptExtensions + "mdx" -> dirs
                    // Only the file name counts here, so app/routes/blog.$slug.tsx gives
                    // /blog/$slug and app/routes/_index.tsx gives "/".
                    parts[0] == "app" && dirs.firstOrNull() == "routes" && ext in scriptExtensions ->
                        name.split('.').filter { it != "_index" && it != "index" }
                    // With allowFlat, app/about.tsx gives /about, while names starting with "_" or
                    // "+" are skipped.
                    parts[0] == "app" && allowFlat && ext in scriptExtensions &&
                        !name.startsWith("_") && !name.startsWith("+") ->
                        dirs + listOfNotNull(name.takeUnless { it == "index" })
                    // Files under pages/api are skipped, and pages/index.vue gives "/".
                    parts[0] == "pages" && ext in sourceExtensions && dirs.firstOrNull() != "api" &&
                        !name.startsWith("_") ->
                        dirs + listOfNotNull(name.takeUnless { it == "index" })
                    // For routes/about/+page.svelte, dirs is [about], giving /about.
                    parts[0] == "routes" && parts.last() == "+page.svelte" -> dirs
                    else -> return@mapNotNull null
                }
                // Parenthesised segments are route groups and do not appear in the URL.
                val route = "/" + routeParts.filter { !(it.startsWith("(") && it.endsWith(")")) }
                    .joinToString("/")
                Screen(route, file, 1)
            }
            .distinctBy { it.route }
            .sortedBy { it.route }
    }

    fun hasRouteMarker(file: String, text: String): Boolean =
        file.substringAfterLast('.', "") in scriptExtensions && routeMarkers.any { it in text }

    fun parseScreens(file: String, source: String): List<Screen> {
        // Files ending in .jsx or .js, and any other extension, are parsed as javascript.
        val language = when {
            file.endsWith(".tsx") -> "tsx"
            file.endsWith(".ts") -> "typescript"
            else -> "javascript"
        }
        // A parse that throws or returns null yields no screens for the file.
        val tree = runCatching { CommandFactory.parse(language, source) }.getOrNull() ?: return emptyList()
        return tree.root.descendants()
            .mapNotNull { node -> screenFromNode(file, tree, node) }
            .distinctBy { it.route }
            .toList()
    }

    private fun screenFromNode(file: String, tree: SyntaxTree, node: SyntaxNode): Screen? {
        val rawRoute = when (node.type) {
            "pair" -> {
                // Trimming quotes lets path, "path" and 'path' keys all match.
                val key = node.child("key")?.let { tree.textOf(it) }?.trim('"', '\'')
                if (key == "path") {
                    stringLiteralValue(tree, node.child("value"))
                } else null
            }
            "jsx_opening_element", "jsx_self_closing_element" -> {
                if (node.child("name")?.let { tree.textOf(it) } == "Route") {
                    val path = node.children.firstOrNull {
                        it.type == "jsx_attribute" &&
                            it.child("property_identifier")?.let { tree.textOf(it) } == "path"
                    }
                    // Accepts both path="x" and path={"x"} forms.
                    val string = path?.child("string")
                        ?: path?.child("jsx_expression")?.child("string")
                    stringLiteralValue(tree, string)
                } else null
            }
            else -> null
        } ?: return null
        // A relative path gets a leading slash, so "users" becomes /users.
        return Screen(if (rawRoute.startsWith("/")) rawRoute else "/$rawRoute", file, node.startLine)
    }

    // Only plain string literals made of fragments count; anything with substitutions is skipped.
    private fun stringLiteralValue(tree: SyntaxTree, node: SyntaxNode?): String? {
        if (node == null || node.type != "string" ||
            !node.children.all { it.type == "string_fragment" }
        ) return null
        return node.children.joinToString("") { it.let { tree.textOf(it) } }
    }
}
