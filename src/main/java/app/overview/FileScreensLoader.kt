package app.overview

import com.altatix.codemap.overview.parse.NativeScreens

/** Reads one source file's screen list through the screen cache. */
class FileScreensLoader(
    private val screens: ScreenCache,
) : (String, String) -> NativeScreens.FileScreens {
    fun load(
        relativePath: String,
        text: String,
    ): NativeScreens.FileScreens = screens.loadScreens(relativePath, text)

    /**
     * Allows passing the loader wherever a (path, text) function is expected. Every call goes
     * through the screen cache.
     */
    override fun invoke(
        relativePath: String,
        text: String,
    ): NativeScreens.FileScreens = this.load(relativePath, text)
}
