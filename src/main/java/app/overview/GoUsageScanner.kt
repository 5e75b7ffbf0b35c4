/*
 * Counts lines where the module name follows a double quote, as in Go import paths.
 */
package app.overview

import com.altatix.client.fileview.CodeUse

object GoUsageScanner : EcosystemScanner {
    override val ecosystem = "go"
    override fun findUsages(name: String, search: CodeSearch): List<CodeUse> =
        search.find(name) { it.contains("\"$name") }
}
