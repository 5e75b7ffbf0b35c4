package app.overview;

/**
 * Maps a question plus a services string to a result of type P.
 */
public interface Resolver<P> {
    P resolve(String question, String services);
}
