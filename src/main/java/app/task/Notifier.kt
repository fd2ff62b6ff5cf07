package app.task

/** State of a TaskTracker; a new tracker starts at [NONE]. */
enum class Notifier {
    NONE,
}
