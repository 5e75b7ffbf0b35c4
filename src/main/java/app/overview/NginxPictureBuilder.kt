/*
 * Summarises one nginx file by parsing it, collecting upstreams and servers, and describing each
 * location by what it forwards or serves. Findings come from two places: the upstream check in
 * `locations`, which appends to a list passed in by `resolve`, and the include check. They are
 * sorted by line only at the end. Upstream names are collected before servers are mapped, because
 * the location check reads them.
 */
package app.overview

import com.altatix.client.fileview.FileFinding
import com.altatix.client.fileview.NginxLocation
import com.altatix.client.fileview.NginxPicture
import com.altatix.client.fileview.NginxServer
import com.altatix.client.fileview.NginxUpstream
import com.altatix.codemap.fileview.NginxDirective

/**
 * Résume un fichier nginx : serveurs, upstreams, et les soucis trouvés
 * (upstream inconnu, include manquant). Un fichier illisible donne une image vide.
 */
class NginxPictureBuilder(
    private val paths: FilePathIndex,
) : Resolver<NginxPicture> {

    override fun resolve(path: String, text: String): NginxPicture {
        val directives = try {
            NginxParser.parse(text)
        } catch (_: Throwable) {
            return NginxPicture(emptyList(), emptyList(), emptyList(), parsed = false)
        }
        // Only one level is opened: top-level directives plus the children of top-level `http` or
        // `stream` blocks, so a `server` or `upstream` nested deeper is not found.
        val flat = directives + directives.flatMap {
            if (it.name == "http" || it.name == "stream") it.block.orEmpty() else emptyList()
        }

        val upstreams = flat
            .filter { it.name == "upstream" && it.args.isNotEmpty() }
            .map { u -> NginxUpstream(u.args[0], u.line, u.all("server").mapNotNull { it.args.firstOrNull() }) }
        val knownUpstreams = upstreams.mapTo(mutableSetOf()) { it.name }

        val issues = mutableListOf<FileFinding>()
        val servers = flat.filter { it.name == "server" && it.block != null }.map { s ->
            val ports = s.all("listen").map { it.args.joinToString(" ") }
            // TLS holds when a listen string contains `ssl` or starts with `443`, or
            // `ssl_certificate` is present. `443` and `80 ssl` count, but `[::]:443` alone does
            // not.
            NginxServer(
                line = s.line,
                listens = ports,
                names = s.first("server_name") ?: emptyList(),
                tls = ports.any { "ssl" in it || it.startsWith("443") } || s.first("ssl_certificate") != null,
                locations = locations(s.block.orEmpty(), knownUpstreams, issues),
            )
        }

        val own = FilePathIndex.parentOf(path)
        // Includes are collected at every depth, unlike servers.
        for (include in includes(directives)) {
            val pattern = include.args.firstOrNull() ?: continue
            // Motif, chemin absolu, ou nom sans `/` ni extension : on ne
            // cherche pas le fichier.
            if (pattern.any { it in "*?$" } || pattern.startsWith("/") || ("/" !in pattern && "." !in pattern.removeSuffix(".conf"))) continue
            // `mime.types` passes the filter above but has no `/`, so it is never reported. A
            // value like `conf.d/app.conf` is resolved against the file's parent and reported if
            // that path is absent from the index.
            val expected = paths.resolvePath(own, pattern)
            // Signalé seulement si le chemin contient un `/` et que le fichier manque.
            if (expected != null && !paths.containsPath(expected) && "/" in pattern) {
                issues += FileFinding(include.line, "include", pattern, "There is no $expected to include.")
            }
        }

        return NginxPicture(servers, upstreams, issues.sortedBy { it.line })
    }

    private fun locations(
        block: List<NginxDirective>,
        knownUpstreams: Set<String>,
        issues: MutableList<FileFinding>,
    ): List<NginxLocation> = block.filter { it.name == "location" && it.block != null }.flatMap { loc ->
        val path = loc.args.joinToString(" ")
        val proxyPass = loc.all("proxy_pass").firstOrNull()?.args?.firstOrNull()
        val fastcgi = loc.all("fastcgi_pass").firstOrNull()?.args?.firstOrNull()
        val ret = loc.all("return").firstOrNull()?.args
        val rootDir = loc.first("root") ?: loc.first("alias")

        // First match wins: proxy_pass, then fastcgi_pass, then return, then root, alias or
        // try_files. Only the first directive of each name is read.
        val mine = listOf(when {
            proxyPass != null -> {
                val host = proxyPass.substringAfter("://").substringBefore('/').substringBefore(':')
                // Un hôte sans point, sans port ni variable, qui n'est ni
                // localhost ni un upstream du fichier : à signaler.
                if (host.isNotEmpty() && '$' !in host && '.' !in host
                    && ':' !in proxyPass.substringAfter("://").substringBefore('/')
                    && host != "localhost" && host !in knownUpstreams) {
                    // The finding carries the line of the first proxy_pass, not the line of the
                    // location.
                    issues += FileFinding(loc.all("proxy_pass").first().line, "upstream", host,
                        "There is no upstream \"$host\" in this file: it must be one, or a host this machine can find.")
                }
                NginxLocation(loc.line, path, "proxy", proxyPass)
            }
            fastcgi != null -> NginxLocation(loc.line, path, "fastcgi", fastcgi)
            ret != null     -> NginxLocation(loc.line, path, if (ret.firstOrNull()?.startsWith("30") == true) "redirect" else "return", ret.joinToString(" "))
            rootDir != null || loc.first("try_files") != null ->
                NginxLocation(loc.line, path, "static", rootDir?.firstOrNull() ?: loc.first("try_files")?.joinToString(" "))
            else -> NginxLocation(loc.line, path, "other")
        })
        // Nested locations follow their parent, so the result is in pre-order.
        mine + locations(loc.block.orEmpty(), knownUpstreams, issues)
    }

    private fun includes(directives: List<NginxDirective>): List<NginxDirective> =
        directives.flatMap { (if (it.name == "include") listOf(it) else emptyList()) + includes(it.block.orEmpty()) }
}
