/*
 * Stand-in for the file manager library's folder screen (com.michaldabski.filemanager, not served
 * here): lists a folder, folders first and then files, by name. Started with "focus_path" it opens
 * that file's folder with the file selected; without it, the Download folder. Tapping a folder
 * (or "..") goes into it; tapping a file opens it in a viewer app.
 */
package com.michaldabski.filemanager.folders;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.webkit.MimeTypeMap;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class FolderActivity extends Activity {

    private ListView listView;
    private final List<File> entries = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        listView = new ListView(this);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                File file = entries.get(position);
                if (file.isDirectory()) {
                    show(file, null);
                } else {
                    open(file);
                }
            }
        });
        setContentView(listView);

        String focusPath = getIntent().getStringExtra("focus_path");
        if (focusPath != null) {
            File focus = new File(focusPath);
            show(focus.isDirectory() ? focus : focus.getParentFile(), focus);
        } else {
            show(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), null);
        }
    }

    private void show(File dir, File focus) {
        setTitle(dir.getAbsolutePath());
        entries.clear();
        List<String> names = new ArrayList<>();
        File parent = dir.getParentFile();
        if (parent != null && parent.canRead()) {
            entries.add(parent);
            names.add("..");
        }
        File[] files = dir.listFiles();
        if (files != null) {
            Arrays.sort(files, new Comparator<File>() {
                @Override
                public int compare(File a, File b) {
                    if (a.isDirectory() != b.isDirectory()) {
                        return a.isDirectory() ? -1 : 1;
                    }
                    return a.getName().compareToIgnoreCase(b.getName());
                }
            });
            for (File file : files) {
                entries.add(file);
                names.add(file.isDirectory() ? file.getName() + "/" : file.getName());
            }
        }
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_activated_1, names));
        int index = focus == null ? -1 : entries.indexOf(focus);
        if (index >= 0) {
            listView.setItemChecked(index, true);
            listView.setSelection(index);
        }
    }

    /**
     * The file goes to the viewer through the app's FileProvider ("<package>.fileprovider") when it
     * covers the file, else as a file URI.
     */
    private void open(File file) {
        Uri uri;
        try {
            uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file);
        } catch (IllegalArgumentException e) {
            uri = Uri.fromFile(file);
        }
        String name = file.getName();
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, type != null ? type : "*/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "No app can open " + name, Toast.LENGTH_LONG).show();
        }
    }
}
