package com.altatix.codemap.overview.parse

/** The image a Dockerfile builds: its base image and line, the exposed ports, and the command it runs with its line. */
data class DockerImage(val name: String?, val line: Int, val exposedPorts: List<String>, val command: String?, val commandLine: Int?)
