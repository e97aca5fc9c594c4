/*
 * File tree visitor that deletes a whole tree: each file is removed as it is visited and each
 * directory after its contents, so the directory is empty when Files.delete runs.
 */
package app.ui.common.file;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;

import app.storage.Log;

public class DeleteFileVisitor extends SimpleFileVisitor<Object> {

    @Override
    public FileVisitResult postVisitDirectory(Object dir, IOException exc) throws IOException {
        Path deleteDir = (Path) dir;
        Files.delete(deleteDir);
        if (Log.isEnabled())
            Log.warn("DeleteFileVisitor", deleteDir.getFileName() + " directory deleted.");
        return FileVisitResult.CONTINUE;
    }

    @Override
    public FileVisitResult visitFile(Object file, BasicFileAttributes attrs) throws IOException {
        Path deleteFile = (Path) file;
        // Files.delete throws if the file is missing, and the exception propagates out of the
        // walk.
        Files.delete(deleteFile);
        if (Log.isEnabled())
            Log.warn("DeleteFileVisitor", deleteFile.getFileName() + " deleted.");
        return FileVisitResult.CONTINUE;
    }
}
