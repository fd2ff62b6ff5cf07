/*
 * Exception type that carries only the message it is given.
 */
package app.transcode

class ProcessingException : Exception {
    constructor(message: String) : super(message)
    constructor(message: String, code: Int) : super(message)
}
