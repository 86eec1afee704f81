// Stands in for the audio-selection library's AudioLoader (com.msl.*, not served).
package com.msl.audioeditor.audioSelection;

import android.app.Activity;
import android.database.Cursor;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Lists the device's audio from MediaStore on a background thread, groups the files by their
 * parent folder (files in title order, folders in the order first met), and hands the folders to the callback on the
 * main thread. Without read access to the media store the list is empty.
 */
public class AudioLoader {

    public static void load(final Activity activity, final ResultCallback<AudioFile> callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<Directory<AudioFile>> result = query(activity);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(result);
                    }
                });
            }
        }).start();
    }

    private static List<Directory<AudioFile>> query(Activity activity) {
        LinkedHashMap<String, Directory<AudioFile>> folders = new LinkedHashMap<>();
        String[] projection = {MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DATA};
        Cursor cursor = null;
        try {
            cursor = activity.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    projection, null, null, MediaStore.Audio.Media.TITLE + " ASC");
            while (cursor != null && cursor.moveToNext()) {
                String title = cursor.getString(0);
                String path = cursor.getString(1);
                if (path == null) {
                    continue;
                }
                File parent = new File(path).getParentFile();
                String folder = parent == null ? "/" : parent.getAbsolutePath();
                Directory<AudioFile> directory = folders.get(folder);
                if (directory == null) {
                    directory = new Directory<>(parent == null ? "/" : parent.getName());
                    folders.put(folder, directory);
                }
                directory.getFiles().add(new AudioFile(title != null ? title : new File(path).getName(), path));
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return new ArrayList<>(folders.values());
    }
}
