package app.overview

/** A [FileSource.readFile] reference as a plain function value. */
internal class PathResolverRef(private val source: FileSource) : (String) -> String? {
    /**
     * Returns `readFile`'s result unchanged, including null.
     */
    override fun invoke(path: String): String? = source.readFile(path)
}
