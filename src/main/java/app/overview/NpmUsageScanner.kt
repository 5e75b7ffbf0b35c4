/*
 * Counts lines quoting a package name, either whole or as a subpath such as `'lodash/fp'`, in
 * single, double or backtick quotes.
 */
package app.overview

import com.altatix.client.fileview.CodeUse

object NpmUsageScanner : EcosystemScanner {
    override val ecosystem = "npm"
    private val quotes = listOf("'", "\"", "`")
    override fun findUsages(name: String, search: CodeSearch): List<CodeUse> =
        search.find(name) { line ->
            quotes.any { q -> line.contains("${q}${name}${q}") || line.contains("${q}${name}/") }
        }
}
