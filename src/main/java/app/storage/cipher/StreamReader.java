/*
 * Contract for objects that fill themselves from an InputStream.
 */
package app.storage.cipher;

import java.io.IOException;
import java.io.InputStream;

public abstract class StreamReader {
    public abstract void readFrom(InputStream i) throws IOException;
}
