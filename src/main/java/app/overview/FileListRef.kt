package app.overview

/** Looks up file paths for a query as a plain function ref. */
class FileListRef(
    private val files: FileIndex,
) : (String) -> List<String> {
    fun list(query: String): List<String> = files.findFiles(query)

    /**
     * Allows passing the index lookup where a (String) -> List<String> is expected.
     */
    override fun invoke(query: String): List<String> = this.list(query)
}
