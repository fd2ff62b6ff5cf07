// Stand-in for a piece of the closed AMap location SDK (a type the app's merged delegate is, with no member of
// its own), which no registry here serves.
package app.codec;

public interface CodecFormat {
}
