/*
 * Request and response types for previewing which .editorconfig sections and settings apply to one
 * sample path.
 */
package com.altatix.client.fileview

/** An .editorconfig file ([path], [text]) and the path whose settings to preview, with example paths to try its globs on. */
data class EditorConfigPreviewRequest(val path: String, val text: String, val samplePath: String, val examples: List<String> = emptyList())

/** The sections of an .editorconfig, the settings that apply to the sample path, its root setting, or why there is none. */
data class EditorConfigPreview(
    val sections: List<EditorConfigSection> = emptyList(),
    val settings: List<EditorConfigSetting> = emptyList(),
    val root: EditorConfigSetting? = null,
    val message: String? = null,
)

/**
 * One section: its glob, its line, and whether it matches the sample path.
 */
data class EditorConfigSection(val glob: String, val line: Int, val matches: Boolean, val sample: String?)

/**
 * One key and value, with the line where it is set.
 */
data class EditorConfigSetting(val key: String, val value: String, val line: Int)
