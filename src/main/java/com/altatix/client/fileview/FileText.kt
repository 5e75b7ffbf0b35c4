package com.altatix.client.fileview

/** A file to picture: its path in the folder and its text. */
data class FileText(val path: String, val text: String)

/** Something a picture found wrong on a line: its kind, the text it is about and what is wrong. */
data class FileFinding(val line: Int, val kind: String, val key: String, val detail: String)

/** A line of code that uses a name the picture shows. */
data class CodeUse(val file: String, val line: Int, val text: String)
