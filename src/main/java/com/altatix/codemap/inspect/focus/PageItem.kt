package com.altatix.codemap.inspect.focus

import com.altatix.client.response.block.ListRow

/** One item a page shows in [section], by the [id] a focus marks it with, and the row it is shown as. */
data class PageItem(
    val section: String,
    val id: String,
    val label: String,
    val detail: String?,
    val file: String?,
    val line: Int?,
    val row: ListRow,
)
