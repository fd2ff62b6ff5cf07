/*
 * Wraps a FramesRequest2 so it can travel as a MediaRequest.
 */
package app.transcode

public data class FramesRequest(public val request: FramesRequest2) : MediaRequest() {
  override fun toString(): String = "Frames(request=$request)"
}
