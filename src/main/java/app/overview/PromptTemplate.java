package app.overview;

import java.util.Set;

import kotlin.collections.SetsKt;

public interface PromptTemplate<C> {
    public String getTemplate();

    public String getPurpose();

    /**
     * The default is an empty set, not null, so callers can iterate without a check.
     */
    default public Set<String> getTags() {
        return SetsKt.emptySet();
    }

    public String render(C context);
}
