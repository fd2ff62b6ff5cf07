// Stand-in for the options a host component is made with (TaggedDispatcher kind 29 only takes them).
package options;

public interface HostOptions {
}
