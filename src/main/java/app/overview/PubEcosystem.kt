package app.overview

/** Dart / pub. A Dart import is `package:` + the package name + a slash + a path, so that prefix
 *  is what is searched for. */
object PubEcosystem : EcosystemScanner {

    override val ecosystem = "pub"

    /**
     * The trailing slash stops `foo` from matching imports of `foo_bar`.
     */
    override fun findUsages(path: String, searcher: CodeSearch) =
        searcher.find("package:$path/") { true }
}
