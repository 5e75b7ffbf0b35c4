package app.overview

/** A [ScanRequest.normalizePath] reference as a plain function value. */
internal class PathNormalizerRef(private val request: ScanRequest) : (String) -> String {
    /**
     * Every call delegates to the request captured at construction.
     */
    override fun invoke(path: String): String = request.normalizePath(path)
}
