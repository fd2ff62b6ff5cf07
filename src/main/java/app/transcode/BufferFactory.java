/*
 * Supplies a TimedPacket on each request, and throws EncodeException when none can be produced.
 */
package app.transcode;

public interface BufferFactory {
    public abstract TimedPacket getBuffer() throws EncodeException;

}
