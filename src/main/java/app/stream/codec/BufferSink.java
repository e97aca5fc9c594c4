/*
 * Empty marker interface in the codec package; it declares no methods.
 */
package app.stream.codec;

public interface BufferSink {
}
