package app.automation

/** How a test input that the helper injected on the safe test page ended. */
enum class InjectResult {
    DELIVERED,
    CANCELLED,
    FAILED,
}
