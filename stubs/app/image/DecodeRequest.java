// Stand-in for the Flutter engine's image-decode request (only passed along by the app's code).
package app.image;

public interface DecodeRequest {
}
