package app.overview

import com.altatix.client.fileview.CodeUse

/**
 * Python / PyPI.
 *
 * A Python import line starts with the name, so the scan targets `import name` / `from name` at the
 * start of a line. PyPI names use hyphens and dots but modules use underscores, so both become
 * underscores before matching.
 */
object PypiEcosystem : EcosystemScanner {

    override val ecosystem = "pypi"

    override val counted: Boolean = false

    override fun findUsages(path: String, searcher: CodeSearch): List<CodeUse> {
        // For example, `Flask-Login.Ext` becomes `flask_login_ext`.
        val module = path.lowercase().replace('-', '_').replace('.', '_')
        // `\b` keeps `requests` from matching `requests_oauthlib`. Only the first name after
        // `import` is checked.
        val pattern = Regex("""^\s*(import|from)\s+${Regex.escape(module)}\b""")
        return searcher.find(module) { text -> pattern.containsMatchIn(text) }
    }
}
