/*
 * Stand-in for the file manager library's favourite folders (com.michaldabski.filemanager, not
 * served here): the list is kept in the app's preferences, and the Download folder is the first
 * favourite until one is saved.
 */
package com.michaldabski.filemanager.favourites;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FavouritesManager {

    private final List<File> favourites = new ArrayList<>();

    public FavouritesManager(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("FileExplorerFavourites", Context.MODE_PRIVATE);
        String saved = preferences.getString("favourites", null);
        if (saved == null) {
            favourites.add(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS));
        } else {
            for (String path : saved.split("\n")) {
                if (!path.isEmpty()) favourites.add(new File(path));
            }
        }
    }
}
