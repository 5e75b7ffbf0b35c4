package app.overview;

import java.util.Set;

import kotlin.collections.SetsKt;

public interface RuleEvaluator<T> {
    public RuleKey<T> getKey();

    /**
     * The default is no dependencies; override this to declare the keys this rule relies on.
     */
    default public Set<RuleKey<?>> getDependencies() {
        return SetsKt.emptySet();
    }

    public T evaluate(FileIndex files, OverviewSettings overview);
}
