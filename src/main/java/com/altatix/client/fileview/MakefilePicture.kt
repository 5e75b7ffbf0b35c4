/*
 * Response types for a Makefile view: rules with their recipes, variables, and the default goal.
 */
package com.altatix.client.fileview

/** The rules and variables of a Makefile and what is wrong in it. */
data class MakefilePicture(
    val rules: List<MakeRule>,
    val variables: List<MakeVariable>,
    val findings: List<FileFinding>,
    val defaultGoal: String? = null,
    val truncated: Boolean = false,
)

/**
 * One rule with its prerequisites, its recipe lines, its comment, and whether it is marked phony.
 */
data class MakeRule(
    val name: String,
    val line: Int,
    val prerequisites: List<String>,
    val recipe: List<MakeCommand>,
    val comment: String?,
    val phony: Boolean,
)

/**
 * One recipe command and its line.
 */
data class MakeCommand(val line: Int, val text: String)

/**
 * One variable, its value and its line.
 */
data class MakeVariable(val name: String, val line: Int, val value: String)
