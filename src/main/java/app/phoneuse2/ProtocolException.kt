package app.phoneuse2

/** A request that breaks the phone IPC protocol; [code] and [detail] go back as the error. */
class ProtocolException(val code: HttpStatus, val detail: String) : Exception(detail)
