package app.overview

/** Clears the screen cache as a plain function ref. */
class Refresher(
    private val cache: ScreenCache,
) : () -> Unit {
    fun refresh() = cache.clear()

    /**
     * Allows passing the refresh wherever a () -> Unit is expected.
     */
    override fun invoke() = this.refresh()
}
