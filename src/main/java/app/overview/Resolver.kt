/*
 * A single-method contract; each implementation fixes the result type P.
 */
package app.overview

/**
 * Maps a question plus a services string to a result of type P.
 */
interface Resolver<P> {
    fun resolve(question: String, services: String): P
}
