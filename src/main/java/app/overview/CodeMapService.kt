/*
 * Declares the operations behind maps, file pages, paths, tours, search, domains, impact,
 * inspection, the start page, overview reports and health checks. Nearly all are suspend
 * functions, so callers run them inside a coroutine. explainStatus, cancelSummary, cancelKnowledge
 * and the two update flows are not suspend functions, so status reads and cancels work from plain
 * code. The explain, summary and knowledge operations each pair a suspending call that starts or
 * builds with a plain call that reports on or cancels it.
 */
package app.overview

import com.altatix.client.request.HealthRulingRequest
import com.altatix.client.response.CodeMapResponse
import com.altatix.client.response.DomainMapResponse
import com.altatix.client.response.ExplainStatusResponse
import com.altatix.client.response.FileInsightResponse
import com.altatix.client.response.HealthResponse
import com.altatix.client.response.ImpactResponse
import com.altatix.client.response.InspectFocusResponse
import com.altatix.client.response.InspectResponse
import com.altatix.client.response.MapFileResponse
import com.altatix.client.response.MapPathResponse
import com.altatix.client.response.MapSearchHit
import com.altatix.client.response.MapTourResponse
import com.altatix.client.response.OverviewPattern
import com.altatix.client.response.OverviewPeople
import com.altatix.client.response.OverviewResponse
import com.altatix.client.response.StartHereResponse
import com.altatix.codemap.CodeMap
import com.altatix.codemap.health.HealthValidated
import kotlinx.coroutines.flow.StateFlow

/** Every map, page, overview and health call the program serves; the agent tools call it. */
interface CodeMapService {
    suspend fun codeMap(): CodeMap
    suspend fun map(query: String, cluster: String, limit: Int, all: Boolean): CodeMapResponse
    /**
     * The result is nullable, so callers must handle a path that yields no file response.
     */
    suspend fun file(path: String): MapFileResponse?
    suspend fun path(from: String, to: String): MapPathResponse
    suspend fun tour(): MapTourResponse
    suspend fun startExplain(): ExplainStatusResponse
    suspend fun stopExplain(): ExplainStatusResponse
    fun explainStatus(): ExplainStatusResponse
    suspend fun search(query: String, limit: Int): List<MapSearchHit>
    suspend fun domains(): DomainMapResponse
    suspend fun mapDomains(): DomainMapResponse
    suspend fun impact(path: String?, symbol: String?): ImpactResponse
    /**
     * Unlike impact, the response is nullable, so a node id may give no answer.
     */
    suspend fun nodeImpact(nodeId: String): ImpactResponse?
    suspend fun fileInsight(path: String): FileInsightResponse?
    suspend fun inspect(path: String, all: Boolean, query: String, accurate: Boolean = false): InspectResponse
    suspend fun focus(path: String, all: Boolean, intent: String): InspectFocusResponse
    suspend fun summarize(code: String, isDir: Boolean): InspectResponse
    /**
     * Takes the same code and isDir pair as summarize, so a cancel names its summary by those two
     * values.
     */
    fun cancelSummary(code: String, isDir: Boolean)
    suspend fun startPage(): StartHereResponse
    suspend fun buildKnowledge(): StartHereResponse
    fun cancelKnowledge()
    suspend fun hideEntry(id: String): StartHereResponse
    suspend fun overviewReport(): OverviewResponse
    /**
     * Adds to the no-argument report a chosen version and whether narrative is included.
     */
    suspend fun overviewReport(version: String, narrative: Boolean): OverviewResponse
    suspend fun patterns(): List<OverviewPattern>
    /**
     * A StateFlow always holds a current Long and gives a new collector the latest value. Quick
     * successive updates may be seen only as the last one.
     */
    val overviewUpdates: StateFlow<Long>
    suspend fun people(): OverviewPeople?
    suspend fun explainCommit(commit: String): String?
    suspend fun healthReport(): HealthResponse
    suspend fun rescanHealth(): HealthResponse
    /**
     * Rules on a batch of findings and returns HealthValidated. ruleFinding handles a single
     * ruling and returns a full HealthResponse instead.
     */
    suspend fun ruleFindings(rulings: List<HealthRulingRequest>): HealthValidated
    suspend fun runHealth(answer: String): HealthResponse
    suspend fun recheckHealth(id: String): HealthResponse
    val healthUpdates: StateFlow<Long>
    suspend fun ruleFinding(ruling: HealthRulingRequest): HealthResponse
}
