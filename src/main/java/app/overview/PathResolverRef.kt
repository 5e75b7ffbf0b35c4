package app.overview

/** A [FileIndex.readFile] reference as a plain function value. */
internal class PathResolverRef(private val source: FileIndex) : (String) -> String? {
    /**
     * Returns `readFile`'s result unchanged, including null.
     */
    override fun invoke(path: String): String? = source.readFile(path)
}
