/*
 * Holds the context the file browser uses for file access and keeps no other state.
 */
package app.files.manager;

import android.content.Context;

/**
 * The file browser's file access, bound to the application context that
 * BaseApplication.getFileManager hands it.
 */
public class FileManager {
	public final Context context;

	public FileManager(Context context) {
		this.context = context;
	}
}
