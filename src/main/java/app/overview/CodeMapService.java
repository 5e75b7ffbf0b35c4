package app.overview;

import com.altatix.client.request.HealthRulingRequest;
import com.altatix.client.response.CodeMapResponse;
import com.altatix.client.response.DomainMapResponse;
import com.altatix.client.response.ExplainStatusResponse;
import com.altatix.client.response.FileInsightResponse;
import com.altatix.client.response.HealthResponse;
import com.altatix.client.response.ImpactResponse;
import com.altatix.client.response.InspectFocusResponse;
import com.altatix.client.response.InspectResponse;
import com.altatix.client.response.MapFileResponse;
import com.altatix.client.response.MapPathResponse;
import com.altatix.client.response.MapSearchHit;
import com.altatix.client.response.MapTourResponse;
import com.altatix.client.response.OverviewPattern;
import com.altatix.client.response.OverviewPeople;
import com.altatix.client.response.OverviewResponse;
import com.altatix.client.response.StartHereResponse;
import com.altatix.codemap.CodeMap;
import com.altatix.codemap.health.HealthValidated;

import java.util.List;

import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.StateFlow;

/**
 * Methods taking a Continuation follow the Kotlin suspending convention. The returned Object is
 * either the result itself or the suspension marker, in which case the result arrives through the
 * continuation.
 */
public interface CodeMapService {

    Object fetchCodeMap(Continuation<? super CodeMap> $completion);

    Object requestCodeMap(String spine, String lens, int depth, boolean async, Continuation<? super CodeMapResponse> $completion);

    Object fetchMapFile(String name, Continuation<? super MapFileResponse> $completion);

    Object fetchMapPath(String from, String to, Continuation<? super MapPathResponse> $completion);

    Object fetchMapTour(Continuation<? super MapTourResponse> $completion);

    Object fetchExplainStatus(Continuation<? super ExplainStatusResponse> $completion);

    Object fetchExplainStatusDetails(Continuation<? super ExplainStatusResponse> $completion);

    /**
     * Unlike the fetch methods, this returns directly and takes no continuation.
     */
    ExplainStatusResponse getExplainStatus();

    Object searchMap(String q, int limit, Continuation<? super List<MapSearchHit>> $completion);

    Object fetchDomainMap(Continuation<? super DomainMapResponse> $completion);

    Object fetchDomainMapSummary(Continuation<? super DomainMapResponse> $completion);

    Object analyzeImpact(String entityFqn, String diff, Continuation<? super ImpactResponse> $completion);

    Object analyzeFileImpact(String path, Continuation<? super ImpactResponse> $completion);

    Object fetchFileInsight(String path, Continuation<? super FileInsightResponse> $completion);

    Object inspect(String name, boolean refresh, String lens, boolean commitDescribe, Continuation<? super InspectResponse> $completion);

    /** Default-argument bridge for {@link #inspect}; bit 8 of the mask leaves commitDescribe at false. */
    static Object inspect$default(CodeMapService service, String name, boolean refresh, String lens, boolean commitDescribe, Continuation continuation, int mask, Object unused) {
        // A non-null trailing argument marks a super call, which this bridge rejects.
        if (unused != null) {
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: inspect");
        }
        // Other mask bits are ignored, so name, refresh and lens always pass through as given.
        if ((mask & 8) != 0) {
            commitDescribe = false;
        }
        return service.inspect(name, refresh, lens, commitDescribe, continuation);
    }

    Object inspectFocus(String node, boolean dossier, String category, Continuation<? super InspectFocusResponse> $completion);

    Object inspectPath(String name, boolean refresh, Continuation<? super InspectResponse> $completion);

    void configure(String baseUrl, boolean fallback);

    Object fetchStartHere(Continuation<? super StartHereResponse> $completion);

    Object fetchStartHereSummary(Continuation<? super StartHereResponse> $completion);

    void clearCache();

    Object fetchStartHereFor(String base, Continuation<? super StartHereResponse> $completion);

    Object fetchOverview(Continuation<? super OverviewResponse> $completion);

    Object fetchOverviewFor(String base, boolean describe, Continuation<? super OverviewResponse> $completion);

    Object fetchOverviewPatterns(Continuation<? super List<OverviewPattern>> $completion);

    /**
     * By default this shares CounterHolder's flow with getHealthCounter, so both report the same
     * value unless one is overridden.
     */
    default StateFlow<Long> getRequestCounter() {
        return CounterHolder.getCounter();
    }

    Object fetchOverviewPeople(Continuation<? super OverviewPeople> $completion);

    /**
     * Implementations that don't override this inherit describeFallback's null result.
     */
    default Object describe(String path, Continuation<? super String> $completion) {
        return describeFallback(this, path, $completion);
    }

    /** Default implementation of {@link #describe}: no description. */
    static Object describeFallback(CodeMapService service, String path, Continuation<? super String> $completion) {
        // Returning null straight away completes the call with a null result and never suspends.
        return null;
    }

    Object fetchHealth(Continuation<? super HealthResponse> $completion);

    Object fetchHealthSummary(Continuation<? super HealthResponse> $completion);

    Object validateHealth(List<HealthRulingRequest> rulings, Continuation<? super HealthValidated> $completion);

    Object fetchHealthFor(String base, Continuation<? super HealthResponse> $completion);

    Object fetchHealthForPath(String name, Continuation<? super HealthResponse> $completion);

    /**
     * By default this returns the same flow as getRequestCounter.
     */
    default StateFlow<Long> getHealthCounter() {
        return CounterHolder.getCounter();
    }

    Object checkHealth(HealthRulingRequest ruling, Continuation<? super HealthResponse> $completion);
}
