package app.overview

/** Appends a trailing slash; an empty path stays empty. */
fun withTrailingSlash(path: String): String = if (path.isEmpty()) path else "$path/"
