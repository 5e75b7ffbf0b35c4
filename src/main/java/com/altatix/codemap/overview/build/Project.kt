package com.altatix.codemap.overview.build

/** A project of the folder: its directory and the build files that mark it. */
data class Project(val dir: String, val markers: List<String>) {
    /** The longest of [settingsRoots] that holds this project (the Gradle build it belongs to), or null. */
    fun groupIn(settingsRoots: List<String>): String? =
        settingsRoots.filter { it.isEmpty() || dir == it || dir.startsWith("$it/") }.maxByOrNull { it.length }
}
