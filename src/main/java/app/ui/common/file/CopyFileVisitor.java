/*
 * File tree visitor for Files.walkFileTree that mirrors a source tree under a target root. Each
 * directory is created before its entries are visited, then each file is copied with its
 * attributes. Paths are mapped by making them relative to sourceRoot and resolving the result onto
 * targetRoot.
 */
package app.ui.common.file;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;

import app.storage.Log;

public class CopyFileVisitor extends SimpleFileVisitor<Object> {
    public final Path targetRoot;
    public final Path sourceRoot;

    public CopyFileVisitor(Path sourceRoot, Path targetRoot) {
        this.sourceRoot = sourceRoot;
        this.targetRoot = targetRoot;
    }

    @Override
    public FileVisitResult preVisitDirectory(Object dir, BasicFileAttributes attrs) throws IOException {
        // E.g. with source /a and target /b, /a/x maps to /b/x and /a itself maps to /b, so the
        // target root must not exist yet.
        Path newDir = targetRoot.resolve(this.sourceRoot.relativize((Path) dir));
        // Copying a directory creates it empty, and its contents come from later visits. Without
        // REPLACE_EXISTING, an existing target throws FileAlreadyExistsException out of the walk.
        Files.copy((Path) dir, newDir, StandardCopyOption.COPY_ATTRIBUTES);
        if (Log.isEnabled())
            Log.warn("CopyFileVisitor", ((Path) dir).getFileName() + " directory copied.");
        return FileVisitResult.CONTINUE;
    }

    @Override
    public FileVisitResult visitFile(Object file, BasicFileAttributes attrs) throws IOException {
        Path newFile = targetRoot.resolve(this.sourceRoot.relativize((Path) file));
        Files.copy((Path) file, newFile, StandardCopyOption.COPY_ATTRIBUTES);
        if (Log.isEnabled())
            Log.warn("CopyFileVisitor", ((Path) file).getFileName() + " copied.");
        return FileVisitResult.CONTINUE;
    }
}
