/*
 * Asks a chat model to name the architectural layers of a code map and turns its JSON reply into
 * named layers with folder prefixes. nameLayers takes one of two paths: a ready CodebaseBriefer
 * gets the shorter digest from buildContext, while the direct call sends the system prompt plus
 * buildContextWithInsights, which adds file roles and is cut to 40,000 characters. Both digests
 * join titled sections built by the private describe helpers. Both paths end in parseLayers, which
 * keeps only prefixes that match code file paths in the same map.
 */
package app.overview

import com.altatix.ai.ModelJson
import com.altatix.client.response.MapLayer
import com.altatix.codemap.CodeMap
import com.altatix.codemap.MapFile
import com.altatix.codemap.NamedLayer
import com.altatix.codemap.StoredInsight
import dev.langchain4j.data.message.ChatMessage
import dev.langchain4j.data.message.SystemMessage
import dev.langchain4j.data.message.UserMessage
import dev.langchain4j.model.chat.request.ChatRequest
import java.nio.file.Path

class LayerNamer(private val client: LlmClient, private val root: Path?) {

  /**
   * Names the architectural layers of the code map. When the briefer is ready it reads the
   * folder tree itself; otherwise the model gets a digest of folders, module calls, layers,
   * the layers named last time and file roles in one call.
   */
  suspend fun nameLayers(map: CodeMap, insights: Map<String, StoredInsight>, prior: List<NamedLayer>): List<NamedLayer> {
    val briefer = CodebaseBriefer(client, root)
    if (briefer.isReady()) {
      val reply = briefer.generate(CodemapSkills.layers, buildContext(map, prior), "folder-tree")
      return parseLayers(reply, map)
    }
    val messages = arrayOf<ChatMessage>(
      SystemMessage.from(systemPrompt),
      UserMessage.from(PromptTemplates.wrap(buildContextWithInsights(map, insights, prior), "folder-tree")),
    )
    val request = ChatRequest.builder().messages(*messages).build()
    // The streaming callback discards each line; only the final message text is parsed, and a null
    // text becomes an empty string.
    val reply = client.complete("codemap-layers", request) { line -> }.aiMessage().text().orEmpty()
    return parseLayers(reply, map)
  }

  fun buildContext(map: CodeMap, prior: List<NamedLayer>): String {
    val codeFiles = map.files.values.filter { it.category == "code" }
    return listOf(
      describeFolders(codeFiles),
      describeModuleCalls(map),
      describeLayersByPath(map),
      describePreviousLayers(prior),
    ).filter { it != null }.joinToString("\n\n")
  }

  fun buildContextWithInsights(map: CodeMap, insights: Map<String, StoredInsight>, prior: List<NamedLayer>): String {
    val codeFiles = map.files.values.filter { it.category == "code" }
    // File roles are the last section, so the 40,000-character cut trims them first and may stop
    // partway through a line.
    return listOf(
      describeFolders(codeFiles),
      describeModuleCalls(map),
      describeLayersByPath(map),
      describePreviousLayers(prior),
      describeFileRoles(codeFiles, insights),
    ).filter { it != null }.joinToString("\n\n", postfix = "\n").take(40_000)  // 40k char budget
  }

  /**
   * For example, "src/app/api/Routes.kt" at depth 2 splits and drops the file name to src, app,
   * api, then keeps "src/app"; a top-level file gives "(root)".
   */
  private fun folderAtDepth(path: String, depth: Int) = path.split('/').dropLast(1).take(depth).joinToString("/").ifEmpty { "(root)" }

  private fun describeFolders(files: List<MapFile>): String? {
    // Folders sorted by name, at most 120, each shown as "src/app/ 5"; files at the top level
    // count under "(root)/".
    val counts = files.groupingBy { folderAtDepth(it.path, 2) }.eachCount().entries.sortedBy { it.key }.take(120).map { "${it.key}/ ${it.value}" }
    return formatSection("Folders (two levels) with code files:", counts)
  }

  private fun describeModuleCalls(map: CodeMap): String? {
    // Keeps the 60 links with the most calls, highest first.
    val links = map.moduleLinks.sortedByDescending { it.calls }.take(60).map { "${map.displayName(it.from)} → ${map.displayName(it.to)} (${it.calls} calls)" }
    return formatSection("Modules and the modules they call:", links)
  }

  private fun describeLayersByPath(map: CodeMap): String {
    fun MapLayer.describe() = "$name $fileCount"
    // Only layers with path evidence appear, as name and file count; the line is emitted even when
    // none match.
    return "Layers by path today: ${map.layers().filter { it.evidence == "path" }.joinToString(", ") { it.describe() }}"
  }

  private fun describePreviousLayers(prior: List<NamedLayer>): String? = if (prior.isEmpty()) null
  else formatSection("The layers named last time; keep these names where they still fit:", prior.map { "${it.name}: ${it.prefixes.joinToString(", ")}" })

  private fun describeFileRoles(files: List<MapFile>, insights: Map<String, com.altatix.codemap.StoredInsight>): String? {
    // Group files by their directory, then for each directory pick up a few file roles
    val byDir = files.groupBy { it.path.substringBeforeLast('/', "") }
    // The first 150 directories by path are taken before empty ones are dropped, so fewer than 150
    // may appear.
    val folderSnippets = byDir.entries.sortedBy { it.key }.take(150).mapNotNull { (dir, dirFiles) ->
      val fileRoles = dirFiles.mapNotNull { f ->
        insights[f.path]?.let { insight ->
          val summary = insight.summary.take(120)
          "${f.path.substringAfterLast('/')}: $summary"
        }
      }.take(3)
      if (fileRoles.isEmpty()) null else "${dir.ifEmpty { "(root)" }}/\n${fileRoles.joinToString("\n") { "    $it" }}"
    }
    return formatSection("What files are for, by folder:", folderSnippets)
  }

  /**
   * Each line is indented two spaces under the title, so even an empty list yields a title-only
   * section.
   */
  private fun formatSection(title: String, lines: List<String>) = (listOf(title) + lines.map { "  $it" }).joinToString("\n")

  companion object {
    private val systemPrompt = """
      You are a software architect naming the architectural layers of a codebase, for a developer new to it.
      Choose 3 to 10 layers that a newcomer would recognize (for example "HTTP API", "Review engine", "Persistence",
      "Web UI"). For each give a name, one sentence on what belongs in it, and the folder path prefixes that hold it.
      Use folder paths as they are written below, without a trailing slash. Prefer whole folders over single files.
      Every code folder should fall under some layer; tests and documentation need no layer.
      Answer with JSON only: {"layers":[{"name":"...","description":"...","prefixes":["..."]}]}.
      ${PromptTemplates.sharedRules()}
    """.trimIndent()

    fun parseLayers(reply: String, map: CodeMap): List<NamedLayer> {
      val knownPaths = map.files.values.filter { it.category == "code" }.map { it.path }
      val ids = mutableSetOf<String>()
      val layers = mutableListOf<NamedLayer>()
      for (item in ModelJson.array(ModelJson.parse(reply), "layers")) {
        val name = ModelJson.text(item, "name", 40) ?: continue
        // Prefixes are normalized, so "./src/api/" becomes "src/api". A prefix is kept only if it
        // equals a code file path or is a folder holding one; "src/ap" does not match
        // "src/api/x.kt" because of the added slash.
        val prefixes = ModelJson.strings(item, "prefixes").map { it.trim().removePrefix("./").trim('/') }
          .filter { it.isNotEmpty() && it != "(root)" && knownPaths.any { p -> p == it || p.startsWith("$it/") } }
          .distinct()
        if (prefixes.isEmpty()) continue
        // A name whose slug is empty gets "layer"; a repeated id gains "-2" until unique, as in
        // "ai:api", then "ai:api-2", then "ai:api-2-2".
        var id = "ai:${TextHasher.slugify(name).ifEmpty { "layer" }}"
        while (!ids.add(id)) { id += "-2" }
        layers += NamedLayer(id, name, ModelJson.text(item, "description", 200) ?: "", prefixes)
      }
      // At most 12 layers are kept, and fewer than two valid layers yields an empty list.
      return layers.take(12).takeIf { it.size >= 2 } ?: emptyList()
    }
  }
}
