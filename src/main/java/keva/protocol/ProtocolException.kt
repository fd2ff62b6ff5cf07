package keva.protocol

import app.adb.transport.ErrorCode
import java.io.IOException

/** A frame that breaks the helper link's protocol, with the [code] it is answered with. */
class ProtocolException(val code: ErrorCode) : IOException("helper protocol: ${code.name}")
