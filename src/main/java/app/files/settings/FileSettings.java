/*
 * Plain holder of browser settings; sortBy and cardLayout default to 0, and startFolder stays null
 * until filled.
 */
package app.files.settings;

import java.io.File;

/**
 * The file browser's saved settings: the folder it opens first, the sort order and the list
 * layout. BaseApplication.getFileSettings fills it from the "FileExplorerPreferences" preferences.
 */
public class FileSettings {
	public File startFolder;
	public int sortBy = 0;
	public int cardLayout = 0;
}
