/*
 * Response types for a .gitignore view, with one entry per rule.
 */
package com.altatix.client.fileview

/** The rules of a .gitignore with what each ignores, the tracked files it ignores, and the files no rule ignores. */
data class GitignorePicture(
    val rules: List<GitignoreRule>,
    val trackedIgnored: List<String>,
    val unignored: List<String>,
    val partial: Boolean = false,
)

/**
 * One rule: its pattern, whether it is a negation, and how many files and folders it matches, with
 * examples.
 */
data class GitignoreRule(val line: Int, val pattern: String, val negation: Boolean, val files: Int, val folders: Int, val examples: List<String>)
