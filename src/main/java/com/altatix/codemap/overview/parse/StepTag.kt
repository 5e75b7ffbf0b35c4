package com.altatix.codemap.overview.parse

/** What a CI step does: an id, the words for it, the service whose icon shows it, and whether it deploys ([isAction]). */
data class StepTag(val id: String, val name: String, val service: String?, val isAction: Boolean = false)
