package com.altatix.client.response

/** Calls into a folder, by calling file: [total] sites, of which [moreSites] were left out of [files]. */
data class FileUsagesResponse(val files: List<FileUsage>, val moreSites: Int, val total: Int)

/** The sites in one calling [file]. */
data class FileUsage(val file: String, val sites: List<UsageSite>)

/** One call, at [line], to the declaration [targetId], shown as [target]. */
data class UsageSite(val targetId: String, val target: String, val line: Int)
