/*
 * Picks the most likely project website from a list of repository file paths, and separately
 * downloads a page's sentences. findBestWebsite filters the paths with isRelevantFile and reads
 * each one through the caller's fetch function. extractUrls and extractDomain then pull hosts from
 * the text, and toBaseDomain turns them into base domains. Those domains are tallied, ranked and
 * returned as an https URL. fetchSentences downloads a page and hands its body to
 * HtmlTextExtractor. All the sets are fixed lookup tables and no state changes between calls.
 */
package app.overview

import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration

object WebsiteFinder {
    /**
     * toBaseDomain discards any host equal to one of these or ending in "." plus one, so links to
     * hosting, tooling and social platforms never score.
     */
    private val platformDomains = setOf(
        "github.com", "githubusercontent.com", "gitlab.com", "npmjs.com", "npmjs.org",
        "shields.io", "amazonaws.com", "googleapis.com", "google.com", "microsoft.com", "azure.com",
        "cloudfront.net", "vercel.app", "netlify.app", "herokuapp.com",
        "example.com", "example.org", "w3.org", "schema.org", "apache.org", "mozilla.org",
        "docker.com", "docker.io", "gradle.org", "maven.org", "jetbrains.com",
        "python.org", "pypi.org", "readthedocs.io", "medium.com", "youtube.com",
        "twitter.com", "x.com", "linkedin.com", "slack.com", "discord.gg", "discord.com",
        "stripe.com", "openai.com", "anthropic.com", "cloudflare.com", "sentry.io",
        "datadoghq.com", "posthog.com", "livekit.io", "livekit.cloud", "firebaseapp.com",
        "vitejs.dev", "reactjs.org", "react.dev", "nodejs.org", "kotlinlang.org", "micronaut.io",
        "spring.io", "jsdelivr.net", "unpkg.com",
    )

    /**
     * Checked with endsWith, so "db.svc" or "x.localhost" is rejected.
     */
    private val localSuffixes = listOf(".local", ".internal", ".svc", ".localhost", ".test.local")

    // Service subdomains stripped to reveal the base domain (e.g. api.foo.com -> foo.com).
    private val subdomainPrefixes = setOf(
        "www", "app", "api", "dev", "staging", "stage", "prod", "beta", "admin", "auth",
        "docs", "my", "web", "cdn", "static", "assets", "ws", "rt",
    )

    // File names that are always scanned for the project's website.
    private val skippedFileNames = setOf(
        "cname", "index.html", "package.json", ".env.example", ".env.sample", ".env.template",
    )

    // Config files (any extension) that are scanned as well.
    private val configFilePrefixes = setOf("vite.config", "next.config", "astro.config")

    // Extensions of values* files (e.g. Helm values) that are scanned.
    private val yamlExtensions = setOf("yml", "yaml")

    /**
     * Works on the lowercased last path segment. "vite.config.ts" has base "vite.config" and
     * matches; "astro.config.local.mjs" matches through the "prefix." check; "values-prod.yaml"
     * matches the values rule.
     */
    private fun isRelevantFile(path: String): Boolean {
        val name = path.substringAfterLast('/').lowercase()
        val base = name.substringBeforeLast('.')
        if (name.startsWith("readme") || name in skippedFileNames ||
            (name.startsWith("values") && name.substringAfterLast('.', "") in yamlExtensions)
        ) return true
        return configFilePrefixes.any { base == it || base.startsWith("$it.") }
    }

    fun extractUrls(input: String): List<String> {
        val result = mutableListOf<String>()
        var index = input.indexOf("http")
        while (index >= 0) {
            if (input.startsWith("http://", index) || input.startsWith("https://", index)) {
                var end = index
                while (end < input.length && !input[end].isWhitespace() && input[end] !in "\"'`<>()[]{}\\|^") end++
                val url = input.substring(index, end).trimEnd('.', ',', ';', ':', '!', '?', '*', '_')
                extractDomain(url)?.let { result.add(it) }
                // Resuming after the URL avoids rescanning its own text.
                index = input.indexOf("http", end)
            } else {
                // Other "http" occurrences, such as "httpd", are skipped by moving four characters
                // ahead.
                index = input.indexOf("http", index + 4)
            }
        }
        return result
    }

    /**
     * Rejects unparsable URIs, numeric TLDs such as IP addresses, and hosts with characters other
     * than letters, digits, dots and hyphens.
     */
    private fun extractDomain(input: String): String? {
        val host = runCatching { URI(input).host }.getOrNull() ?: return null
        val domain = host.lowercase()
        val tld = domain.substringAfterLast('.', "")
        if (tld.length >= 2 && tld.all { it.isLetter() } && domain.all { it.isLetterOrDigit() || it == '.' || it == '-' }) {
            return domain
        }
        return null
    }

    /**
     * Only relevant files at most four slashes deep are fetched, the first 80 of them. A fetch
     * that throws counts as empty text. Each host found adds 1 to its base domain's score, and
     * each hostname line of a CNAME file adds 5.
     */
    fun findBestWebsite(urls: List<String>, fetch: (String) -> String, projectName: String?): String? {
        return urls
            .filter { isRelevantFile(it) && it.count { char -> char == '/' } <= 4 }
            .take(80)
            .fold(HashMap<String, Int>()) { acc, url ->
                val text = runCatching { fetch(url) }.getOrDefault("")
                // This check is case-sensitive, so a lowercase "cname" passes the filter but gets
                // weight 1.
                val isCname = url.substringAfterLast('/') == "CNAME"

                val hosts = extractUrls(text)
                // CNAME lines are bare hostnames, so a scheme is added before parsing; blank lines
                // yield no host.
                val cnameHosts = if (isCname) text.lines().mapNotNull { extractDomain("https://${it.trim()}") } else emptyList()
                val weight = if (isCname) 5 else 1

                for (domain in hosts + cnameHosts) {
                    val base = toBaseDomain(domain)
                    if (base != null) acc.merge(base, weight, Int::plus)
                }
                acc
            }
            .entries
            .sortedWith(
                compareByDescending<Map.Entry<String, Int>> {
                    val name = projectName?.lowercase()?.filter { it.isLetterOrDigit() } ?: ""
                    val domainPrefix = it.key.substringBefore('.').replace("-", "")
                    name.isNotEmpty() && domainPrefix == name
                }.thenByDescending {
                    val name = projectName?.lowercase()?.filter { it.isLetterOrDigit() } ?: ""
                    name.isNotEmpty() && it.key.contains(name)
                }.then(compareByDescending { it.value }),
            )
            .firstOrNull()
            ?.let { "https://${it.key}" }
    }

    fun toBaseDomain(host: String): String? {
        if (platformDomains.any { host == it || host.endsWith(".$it") }) return null
        if (host == "localhost" || localSuffixes.any { host.endsWith(it) }) return null
        val parts = host.split('.').toMutableList()
        // Strip leading service subdomains to reveal the base domain (api.foo.com -> foo.com).
        while (parts.size > 2 && parts.first() in subdomainPrefixes) parts.removeAt(0)
        val take = if (parts.size >= 3 && parts[parts.size - 2] in setOf(
                "co",
                "com",
                "org",
                "net",
                "ac",
                "gov",
            ) && parts.last().length == 2
        ) 3 else 2
        val base = parts.takeLast(take).joinToString(".")
        return base.takeIf { it.contains('.') }
    }

    /**
     * Builds a new client per call with an 8-second connect timeout, a 12-second request timeout
     * and redirect following.
     */
    fun fetchSentences(url: String): List<String>? = runCatching {
        val client = HttpClient.newBuilder()
            .followRedirects(HttpClient.Redirect.NORMAL)
            .connectTimeout(Duration.ofSeconds(8))
            .build()
        val request = HttpRequest.newBuilder(URI.create(url))
            .timeout(Duration.ofSeconds(12))
            .header("User-Agent", "Mozilla/5.0 (compatible; wtfcode)")
            .GET()
            .build()
        val response = client.send(request, HttpResponse.BodyHandlers.ofString())
        // Gives null for non-2xx status, bodies over 3,000,000 chars, no sentences or any thrown
        // error.
        if (response.statusCode() !in 200..299) return@runCatching null
        if (response.body().length > 3_000_000) return@runCatching null
        parseSentences(response.body()).takeIf { it.isNotEmpty() }
    }.getOrNull()

    fun parseSentences(content: String): List<String> = HtmlTextExtractor.extractSentences(content)
}
