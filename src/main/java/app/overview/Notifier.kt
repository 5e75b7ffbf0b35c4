/*
 * Notifier begins a handle for a piece of work, which then takes progress messages and how the
 * work ended. none() gives handles that drop everything.
 */
package app.overview

import com.altatix.notification.Work

/** Tells the person about background work as it starts, moves on and ends. */
fun interface Notifier {
    fun begin(work: Work): NotificationHandle

    companion object {
        /** Tells no one. */
        fun none(): Notifier = Notifier {
            // Every call is accepted and ignored.
            object : NotificationHandle {
                override fun report(message: String) {}
                override fun finish(message: String) {}
                override fun cancel() {}
                override fun fail(message: String) {}
            }
        }
    }
}

/** One piece of work begun: its progress, then how it ended. */
interface NotificationHandle {
    fun report(message: String)

    fun finish(message: String)

    fun cancel()

    fun fail(message: String)
}
