/*
 * Response types for a Dockerfile view. Stages refer to each other through index: baseStage and
 * copiesFrom hold other stages' index values.
 */
package com.altatix.client.fileview

/** The stages of a Dockerfile and what is wrong in it; [parsed] is false when it could not be read. */
data class DockerfilePicture(val stages: List<DockerStage>, val findings: List<FileFinding>, val parsed: Boolean = true)

/** One FROM stage: its base image, its name, the stage it builds on and the stages it copies from. */
data class DockerStage(
    val index: Int,
    val line: Int,
    val image: String,
    val name: String?,
    val baseStage: Int?,
    val copiesFrom: List<Int> = emptyList(),
    val exposes: List<String> = emptyList(),
    val command: String? = null,
    val lines: List<DockerInstruction> = emptyList(),
)

/**
 * One instruction of a stage: its kind, its line and its text.
 */
data class DockerInstruction(val kind: String, val line: Int, val text: String)
