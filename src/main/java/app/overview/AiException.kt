package app.overview

/** A model call refused or broken, with the [code] that says why: AI_OFF, BAD_REPLY, AI_STOPPED. */
class AiException(val code: String, override val message: String) : RuntimeException(message)
