/*
 * Finds code lines that use a Rust crate through a `crate::` path, `use` or `extern crate`.
 */
package app.overview

import com.altatix.client.fileview.CodeUse

object CargoUsageScanner : EcosystemScanner {
    override val ecosystem = "cargo"
    override fun findUsages(name: String, search: CodeSearch): List<CodeUse> {
        // Hyphens become underscores, so `my-crate` is searched as `my_crate`.
        val crate = name.replace('-', '_')
        val regex = Regex("""\b(use|extern crate)\s+${Regex.escape(crate)}\b""")
        return search.find(crate) { it.contains("$crate::") || regex.containsMatchIn(it) }
    }
}
