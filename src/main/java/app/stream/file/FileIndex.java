/*
 * Immutable pairing of a name with an integer index.
 */
package app.stream.file;

public class FileIndex {
    public final String name;
    public final int index;

    public FileIndex(String name, int index) {

        this.name = name;
        this.index = index;
    }
}
