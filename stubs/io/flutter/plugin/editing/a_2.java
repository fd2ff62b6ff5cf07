// Stand-in for a Flutter embedding interface under its shrunk name, which app/delegate/MultiplexDelegate
// names as a supertype and whose members nothing calls.
package io.flutter.plugin.editing;

public interface a_2 {}
