/*
 * Immutable record of a received file: numeric id, name and URL string.
 */
package app.stream.file;

public class ReceivedFile {

    public final long id;
    public final String name;
    public final String url;

    public ReceivedFile(long id, String name, String url) {
        this.id = id;
        this.name = name;
        this.url = url;
    }
}
