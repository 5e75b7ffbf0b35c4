package app.overview;

import java.util.List;

/**
 * listKeys and findChildren each take the AppMatcher supplied by the caller.
 */
public interface ProjectEntity {
    public String getId();

    public String getName();

    public List<String> listKeys(AppMatcher matcher);

    public List<WorkflowSpec> findChildren(String name, AppMatcher matcher);
}
