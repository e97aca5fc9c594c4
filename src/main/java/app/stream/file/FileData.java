/*
 * Immutable description of a file: name, size and path, all held as strings, plus a thumbnail
 * flag, with a toString that prints every field.
 */
package app.stream.file;

public class FileData {
    public final String fileName;
    /**
     * The size is text rather than a number, so any arithmetic on it needs parsing first.
     */
    public final String fileSize;
    public final String filePath;

    public final boolean thumbnail;

    public FileData(String fileName, String fileSize, String filePath, boolean thumbnail) {
        this.fileName = fileName;
        this.fileSize = fileSize;
        this.filePath = filePath;

        this.thumbnail = thumbnail;
    }

    @Override
    public String toString() {
        // Output looks like FileData{file_name='a.txt', file_size='12', file_path='/x',
        // thumbnail=false}; null strings print as null inside the quotes.
        final StringBuilder sb = new StringBuilder("FileData{");
        sb.append("file_name='").append(fileName).append('\'');
        sb.append(", file_size='").append(fileSize).append('\'');
        sb.append(", file_path='").append(filePath).append('\'');
        sb.append(", thumbnail=").append(thumbnail);
        sb.append('}');
        return sb.toString();
    }
}
