/*
 * Wraps a MediaRequest as a control request that is itself a MediaRequest.
 */
package app.transcode

public data class ControlRequest(public val request: MediaRequest) : MediaRequest() {
  override fun toString(): String = "Control(request=$request)"
}
