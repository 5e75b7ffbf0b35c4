package app.overview;

import java.util.List;

/**
 * Query methods only: paths, existence, contents, glob matches and parsed syntax trees.
 */
public interface FileIndex {
    public List<String> getFiles();

    public List<String> getFolders();

    public boolean exists(String path);

    public List<String> listChildren(String path);

    public String readFile(String path);

    public List<String> findFiles(String glob);

    public SyntaxTree lookup(String path, String language);
}
