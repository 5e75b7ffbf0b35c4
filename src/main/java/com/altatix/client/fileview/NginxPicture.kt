/*
 * Response types for an nginx view: servers with their locations, and upstreams that locations can
 * send requests to.
 */
package com.altatix.client.fileview

/** The servers and upstreams of an nginx config and what is wrong in it. */
data class NginxPicture(
    val servers: List<NginxServer>,
    val upstreams: List<NginxUpstream>,
    val findings: List<FileFinding>,
    val parsed: Boolean = true,
)

/**
 * One server block: its listen values, its server names, whether TLS is on, and its locations.
 */
data class NginxServer(val line: Int, val listens: List<String>, val names: List<String>, val tls: Boolean, val locations: List<NginxLocation>)

/** A location: [kind] is proxy, fastcgi, redirect, return, static or other; [target] where it sends requests. */
data class NginxLocation(val line: Int, val path: String, val kind: String, val target: String? = null)

/**
 * One upstream with the servers it lists.
 */
data class NginxUpstream(val name: String, val line: Int, val servers: List<String>)
