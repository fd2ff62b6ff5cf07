package app.task

/** What a bridge bound to a method reference hands each string to (LambdaAdapter selector 1). */
fun interface BridgeHolder {
    fun handle(value: String): Any?
}
