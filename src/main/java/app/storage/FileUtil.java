/*
 * Picks build-specific directory names once, at class load, and offers two file helpers: ensureDir
 * makes sure a path is a directory, replacing a plain file in its way, and deleteRecursively
 * removes a tree depth-first. Neither returns a status and problems go only to Log, so a caller
 * that needs the outcome must check the disk itself.
 */
package app.storage;

import com.veldevo.welvorix.core.builder.ApplicationBuildManager;

import java.io.File;

public class FileUtil {
    /**
     * Chosen from ApplicationBuildManager.buildType when the class loads: DEBUG and BETA each get
     * their own name, and every other build type gets the third.
     */
    public static final String debugDirName =
            ApplicationBuildManager.buildType == ApplicationBuildManager.BuildType.DEBUG ? "/com.example.linkcastdev/" :
            ApplicationBuildManager.buildType == ApplicationBuildManager.BuildType.BETA  ? "/com.example.linkcastbeta/" :
            "/com.example.welvorix/";

    /**
     * Same three-way choice by build type, giving a short per-build asset folder name.
     */
    public static final String debugAssetDirName =
            ApplicationBuildManager.buildType == ApplicationBuildManager.BuildType.DEBUG ? "/d/" :
            ApplicationBuildManager.buildType == ApplicationBuildManager.BuildType.BETA  ? "/b/" :
            "/r/";

    /**
     * At most one recursive call happens: after a successful delete the path no longer exists, so
     * the second pass takes the mkdirs branch. A failed mkdirs or delete leaves the path as it
     * was.
     */
    public static void ensureDir(File dir) {
        if (!dir.exists()) {
            if (!dir.mkdirs()) {
                if (Log.isEnabled()) Log.error("SDCardUtil", "Make Dir Error:" + dir.getPath());
            }
        } else if (!dir.isDirectory()) {
            //delete and mkdir
            if (!dir.delete()) {
                if (Log.isEnabled()) Log.error("SDCardUtil", "Delete File Error:" + dir.getPath());
                return;
            }
            ensureDir(dir);
        }
    }

    /**
     * Children are removed before the folder itself, because File.delete fails on a non-empty
     * directory. listFiles returns null when the path is not a directory or cannot be read, so a
     * plain file skips the loop and is just deleted. Return values of every delete are ignored.
     */
    public static void deleteRecursively(File file) {
        File[] files = file.listFiles();

        if (Log.isEnabled()) {
            String message = "Cleaning out folder:" + file.getPath();
            if (Log.listener != null) System.out.println(message);
        }
        if (files != null) {
            for (File f : files) {
                if (f.isDirectory()) {
                    if (Log.isEnabled()) {
                        // This message is printed only for subdirectories; plain files are deleted
                        // without output.
                        String message = "Deleting file:" + f.toString();
                        if (Log.listener != null) System.out.println(message);
                    }
                    deleteRecursively(f);
                }
                else f.delete();
            }
        }
        file.delete();
    }
}
