/*
 * Response types for a compose-file view. Services refer to each other by name through
 * ComposeDependency, and each volume lists the services that use it.
 */
package com.altatix.client.fileview

/** The services and volumes of a compose file and what is wrong in it. */
data class ComposePicture(
    val services: List<ComposeService>,
    val volumes: List<ComposeVolume>,
    val findings: List<FileFinding>,
    val parsed: Boolean = true,
)

/**
 * One service with the line it is declared on; image and build are both nullable.
 */
data class ComposeService(
    val name: String,
    val line: Int,
    val image: String?,
    val build: String?,
    val dockerfile: String?,
    val ports: List<String>,
    val dependsOn: List<ComposeDependency>,
    val volumes: List<String>,
    val envFiles: List<String>,
    val envVars: List<String>,
    val profiles: List<String>,
    val hasHealthcheck: Boolean,
)

/**
 * A dependency on another service by name, with an optional condition.
 */
data class ComposeDependency(val service: String, val condition: String?)

/**
 * A named volume, its line, and the names of the services that use it.
 */
data class ComposeVolume(val name: String, val line: Int, val services: List<String>)
