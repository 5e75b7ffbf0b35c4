/*
 * Picks branding assets for a project from a flat list of repository file paths, the declared apps
 * and a file reader. BrandAssets first drops paths that lie in ignored directories. buildBrand and
 * iconsByAppId then choose icons, og images and favicons by file-name hints and directory layout.
 * Files are read only to find a name, a tagline or README images, and a failed read becomes empty
 * text instead of an exception. The comparators put app-icon entries without "dev" in their
 * directory first, and among those the larger size parsed from the file name wins.
 */
package app.overview

import com.altatix.client.response.OverviewApp
import com.altatix.client.response.OverviewBrand

/**
 * A path is excluded when any of its segments exactly equals one of these, at any depth and with
 * case kept.
 */
private val ignoredDirs =
    setOf("node_modules", "build", "dist", ".git", "test-fixtures", "test-data", "testdata", "fixtures", ".claude", "Pods", "vendor", "coverage")
private val imageExtensions = setOf("png", "jpg", "jpeg", "webp", "gif", "svg")
private val ogImageHints = listOf("og-image", "og_image", "ogimage", "social", "opengraph", "twitter-card", "twitter_card")
private val screenshotHints = listOf("screenshot", "screen-", "screen_", "screen.", "screens.", "preview", "mockup", "demo")
private val websiteHints = listOf("landing", "marketing", "website", "www", "homepage", "site")
private val designDirs = setOf("design", "designs", "mockups", "prototypes", "screens")
private val titleSeparators = listOf(" · ", " | ", " — ", " – ", " - ")

/**
 * The extension is compared case-insensitively, so "a/Icon.PNG" counts.
 */
private fun hasImageExtension(path: String): Boolean = path.substringAfterLast('.', "").lowercase() in imageExtensions

/**
 * Expects an already lowercased file name, as callers pass fileNameLower; "mark." only matches
 * names such as "mark.svg".
 */
private fun looksLikeLogo(path: String): Boolean =
    path.contains("logo") || path.contains("-mark.") || path.startsWith("mark.") || path.contains("brand")

/** Returns the first run of 3 or 4 digits in the name as a number, or 0. */
private fun parseSizeFromName(path: String): Int {
    var i = 0
    while (i < path.length) {
        if (path[i].isDigit()) {
            val end = (i until path.length).firstOrNull { !path[it].isDigit() } ?: path.length
            if (end - i in 3..4) return path.substring(i, end).toInt()
            // Skips the whole run, so a run like "12345" is rejected instead of being re-read as
            // "2345".
            i = end
        } else {
            i += 1
        }
    }
    return 0
}

class BrandAssets(
    private val allPaths: List<String>,
    private val apps: List<OverviewApp>,
    private val readFile: (String) -> String,
) {
    /**
     * Computed once at construction, and every later first-match lookup follows this order.
     */
    private val candidatePaths = allPaths.filter { path -> path.split('/').none { it in ignoredDirs } }

    /**
     * Internal so the size comparators can reuse the same lowercased file-name rule.
     */
    internal fun fileNameLower(path: String): String = path.substringAfterLast('/').lowercase()

    /** Project-level branding: name, tagline, icons, og image, favicon and further candidate assets. */
    fun buildBrand(): OverviewBrand {
        val (name, tagline) = findNameAndTagline()

        // Images inside an AppIcon .appiconset, with non-dev directories first and then the
        // largest parsed size first; icon and darkIcon both read this list.
        val appIconBase =
            candidatePaths
                .filter { it.contains("AppIcon") && it.contains(".appiconset/") && hasImageExtension(it) }
                .sortedWith(DevPathOrderComparator().thenComparing(SizeFallbackComparator(this)))
        // Fallback order: the first light app icon (neither dark nor tinted), then the first
        // apple-touch-icon anywhere, then the shortest logo-like image under a web app.
        val icon =
            appIconBase.firstOrNull { !fileNameLower(it).contains("dark") && !fileNameLower(it).contains("tinted") }
                ?: (
                    candidatePaths.firstOrNull { fileNameLower(it).startsWith("apple-touch-icon") }
                        ?: candidatePaths
                            .filter { looksLikeLogo(fileNameLower(it)) && hasImageExtension(it) && isWebAppPath(it) }
                            .minByOrNull { it.length }
                )
        val darkIcon = appIconBase.firstOrNull { fileNameLower(it).contains("dark") }
        // The file name must start with a hint, so "social-card.png" matches but "my-social.png"
        // does not.
        val ogImage = candidatePaths.firstOrNull { path -> ogImageHints.any { fileNameLower(path).startsWith(it) } && hasImageExtension(path) }
        // minByOrNull keeps the first of equal keys, so the first favicon under a web app wins,
        // else the first favicon at all; the extension check is case-sensitive.
        val favicon =
            candidatePaths
                .filter { fileNameLower(it).startsWith("favicon") && (it.endsWith(".svg") || it.endsWith(".png")) }
                .minByOrNull { if (isWebAppPath(it)) 0 else 1 }

        // The chosen assets are passed as exclusions, so candidates never repeat them; null
        // choices are dropped from that set.
        return OverviewBrand(
            name = name, tagline = tagline, icon = icon, darkIcon = darkIcon, ogImage = ogImage, favicon = favicon,
            candidates = collectCandidates(setOfNotNull(icon, darkIcon, ogImage, favicon)),
        )
    }

    /** Per-app icon and og image, keyed by app id. */
    fun iconsByAppId(): Map<String, Pair<String?, String?>> =
        apps.associate { app ->
            val appPaths = candidatePaths.filter { app.path.isNotEmpty() && it.startsWith("${app.path}/") }
            // An app with an empty path gets no paths and so maps to two nulls; the icon falls
            // back from light appiconset image to apple-touch-icon, shortest logo, then shortest
            // svg or png favicon.
            val icon =
                appPaths
                    .filter { ".appiconset/" in it && hasImageExtension(it) && "dark" !in fileNameLower(it) && "tinted" !in fileNameLower(it) }
                    .sortedWith(DevPathComparator().thenComparing(SizeTiebreakComparator(this)))
                    .firstOrNull()
                    ?: appPaths.firstOrNull { fileNameLower(it).startsWith("apple-touch-icon") }
                    ?: appPaths
                        .filter { looksLikeLogo(fileNameLower(it)) && hasImageExtension(it) && "/node_modules/" !in it }
                        .minByOrNull { it.length }
                    ?: appPaths
                        .filter { fileNameLower(it).startsWith("favicon") && (it.endsWith(".svg") || it.endsWith(".png")) }
                        .minByOrNull { it.length }
            val ogImage = appPaths.firstOrNull { path -> ogImageHints.any { fileNameLower(path).startsWith(it) } && hasImageExtension(path) }
            // With duplicate app ids, associate keeps the entry of the last app.
            app.id to (icon to ogImage)
        }

    /** Further image and prototype assets, prioritized, capped at 6. */
    private fun collectCandidates(exclude: Set<String>): List<String> {
        // Only a README at the repository root counts, matched by lowercase prefix, such as
        // "README.md".
        val readme = candidatePaths.firstOrNull { !it.contains('/') && fileNameLower(it).startsWith("readme") }
        // Image references are kept only if, after stripping "./", they name an existing candidate
        // image, so "./docs/shot.png" becomes "docs/shot.png".
        val logoFromReadme =
            if (readme == null)
                emptyList()
            else
                HtmlTextExtractor.extractImageSources(runCatching { readFile(readme) }.getOrDefault(""))
                    .map { it.removePrefix("./") }
                    .filter { it in candidatePaths && hasImageExtension(it) }

        // Hints match anywhere in the lowercased file name, so "home-screen.png" matches
        // "screen.".
        val screenshots =
            candidatePaths.filter { path ->
                hasImageExtension(path) && screenshotHints.any { fileNameLower(path).contains(it) }
            }

        // Any parent directory counts, case-insensitively, so "app/Designs/home.html" qualifies.
        val htmlPrototypes =
            candidatePaths.filter { path ->
                path.endsWith(".html") && path.split('/').dropLast(1).any { it.lowercase() in designDirs }
            }

        // Example: "web/public/landing/hero.png" qualifies when "web" is a web app, but
        // "web/public/landing/icons/x.png" is rejected by its parent folder.
        val webscreens =
            candidatePaths.filter { path ->
                hasImageExtension(path) &&
                    isWebAppPath(path) &&
                    websiteHints.any { path.lowercase().contains(it) } &&
                    "/public/" in path &&
                    path.substringBeforeLast('/').substringAfterLast('/').lowercase() !in
                    setOf("logos", "icons", "integrations", "favicons") &&
                    !looksLikeLogo(fileNameLower(path)) &&
                    !fileNameLower(path).startsWith("favicon")
            }

        // Concatenation order sets priority; distinct keeps first occurrences, and exclusion runs
        // before the cap of six.
        return (screenshots + logoFromReadme + htmlPrototypes + webscreens)
            .distinct()
            .filter { it !in exclude }
            .take(6)
    }

    /**
     * The trailing slash keeps app path "web" from matching "website/x.png".
     */
    private fun isWebAppPath(path: String): Boolean = apps.any { it.kind == "web" && path.startsWith("${it.path}/") }

    private fun findNameAndTagline(): Pair<String?, String?> {
        // Web apps whose names contain a website hint come first, and the stable sort keeps the
        // rest in order; only index.html files present among candidates are read.
        val indexHtml =
            apps
                .filter { it.kind == "web" }
                .sortedWith(
                    compareBy<OverviewApp> { app -> if (websiteHints.any { app.name.lowercase().contains(it) }) 0 else 1 },
                ).map { "${it.path}/index.html" }
                .filter { it in candidatePaths }

        val title = indexHtml.firstNotNullOfOrNull { HtmlTextExtractor.extractTitle(runCatching { readFile(it) }.getOrDefault("")) }
        if (title != null) {
            // The earliest separator past index 0 wins: "Foo · Build fast | Docs" gives name "Foo"
            // and tagline "Build fast | Docs".
            val sep = titleSeparators.mapNotNull { s -> title.indexOf(s).takeIf { it > 0 }?.let { it to s } }.minByOrNull { it.first }
            return if (sep == null) {
                title to null
            } else {
                val name = title.substring(0, sep.first).trim()
                val rest = title.substring(sep.first + sep.second.length).trim()
                // A blank remainder after the separator yields a null tagline.
                name to rest.ifEmpty { null }
            }
        }

        // Reached only when no index.html title was found; the tagline here is always null.
        val readme = candidatePaths.firstOrNull { !it.contains('/') && fileNameLower(it).startsWith("readme") } ?: return null to null
        // Only a line starting with "# " counts, so "## Setup" and "#Title" are skipped.
        val firstHeading = runCatching { readFile(readme) }.getOrDefault("").lineSequence().firstOrNull { it.startsWith("# ") }
        return firstHeading?.removePrefix("# ")?.trim() to null
    }
}

/** Paths with "dev" in their directory sort after the others. */
class DevPathComparator : Comparator<String> {
    /**
     * Uses the directory part, or the whole path when it has no '/', and matches "dev" as a
     * substring, so equal flags compare as 0.
     */
    override fun compare(a: String, b: String): Int {
        val devA = if ("dev" in a.lowercase().substringBeforeLast('/')) 1 else 0
        val devB = if ("dev" in b.lowercase().substringBeforeLast('/')) 1 else 0
        return devA.compareTo(devB)
    }
}

/**
 * Applies the same "dev"-in-directory flag as DevPathComparator, with flagged paths sorting last.
 */
class DevPathOrderComparator : Comparator<String> {
    override fun compare(a: String, b: String): Int =
        (if ("dev" in a.lowercase().substringBeforeLast('/')) 1 else 0)
            .compareTo(if ("dev" in b.lowercase().substringBeforeLast('/')) 1 else 0)
}

/** After the dev ordering, larger sizes in the file name sort first. */
class SizeTiebreakComparator(private val owner: BrandAssets) : Comparator<String> {
    /**
     * Comparing b against a sorts descending, so "icon-1024.png" precedes "icon-512.png"; names
     * without a size count as 0 and go last.
     */
    override fun compare(a: String, b: String): Int =
        DevPathComparator()
            .compare(a, b)
            .takeIf { it != 0 }
            ?: parseSizeFromName(owner.fileNameLower(b)).compareTo(parseSizeFromName(owner.fileNameLower(a)))
}

/**
 * Same rule as SizeTiebreakComparator, built on DevPathOrderComparator; buildBrand applies it
 * after the dev ordering.
 */
class SizeFallbackComparator(private val owner: BrandAssets) : Comparator<String> {
    override fun compare(a: String, b: String): Int =
        DevPathOrderComparator()
            .compare(a, b)
            .takeIf { it != 0 }
            ?: parseSizeFromName(owner.fileNameLower(b)).compareTo(parseSizeFromName(owner.fileNameLower(a)))
}
