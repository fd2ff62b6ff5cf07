/*
 * Wraps a MediaRequest as an encode request that is itself a MediaRequest.
 */
package app.transcode

public data class EncodeRequest(public val request: MediaRequest) : MediaRequest() {
  override fun toString(): String = "Encode(request=$request)"
}
