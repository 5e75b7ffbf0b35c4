/*
 * Keeps one static counter flow, created with value zero, which every caller of the getter shares.
 */
package app.overview;

import kotlinx.coroutines.flow.StateFlow;
import kotlinx.coroutines.flow.StateFlowKt;

/** Shared counter flow, starting at zero. */
public final class CounterHolder {

    private static final StateFlow<Long> counter =
        StateFlowKt.MutableStateFlow(0L);

    /**
     * Returns the same instance on every call.
     */
    public static StateFlow<Long> getCounter() {
        return counter;
    }
}
