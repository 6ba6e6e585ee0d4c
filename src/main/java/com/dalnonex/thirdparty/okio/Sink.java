package com.dalnonex.thirdparty.okio;

import java.io.Closeable;
import java.io.IOException;

/**
 * Receives a stream of bytes. Use this interface to write data wherever it's needed: to the network,
 * storage, or a buffer in memory. Sinks may be layered to transform received data, such as to
 * compress, encrypt, throttle, or add protocol framing.
 *
 * Most application code shouldn't operate on a sink directly, but rather on a {@link BufferedSink}
 * which is both more efficient and more convenient. Use {@link Okio#buffer} to wrap any sink with a
 * buffer.
 *
 * Sinks are easy to test: just use a {@link Buffer} in your tests, and read it back once you've
 * written your data to it.
 */
public interface Sink extends Closeable {
  /** Removes {@code byteCount} bytes from {@code source} and appends them to this. */
  void write(Buffer source, long byteCount) throws IOException;

  /** Pushes all buffered bytes to their final destination. */
  void flush() throws IOException;

  /** Returns the timeout for this sink. */
  Timeout timeout();

  /**
   * Pushes all buffered bytes to their final destination and releases the resources held by this
   * sink. It is an error to write a closed sink. It is safe to close a sink more than once.
   */
  @Override void close() throws IOException;
}
