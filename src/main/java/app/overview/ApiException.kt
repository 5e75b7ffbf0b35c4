package app.overview

/** A refused call, with the HTTP-like [status] that says why: 400 a bad request, 404 nothing there, 409 superseded work. */
class ApiException(val status: Int, message: String) : RuntimeException(message)
