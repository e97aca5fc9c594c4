/*
 * Contract for objects that write themselves to an OutputStream.
 */
package app.storage.cipher;

import java.io.IOException;
import java.io.OutputStream;

public abstract class StreamWriter {
    public abstract void writeTo(OutputStream os) throws IOException;
}
