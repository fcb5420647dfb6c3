/*
 * Lists local songs in two passes that share one set of file paths, so each path appears once. The
 * media store query comes first, sorted by title. Then the built-in folder on external storage is
 * scanned for .mp3 files the first pass did not return. Those files get their title, artist and
 * duration from their own tags through readFile. formatTime turns a song's millisecond duration
 * into display text.
 */
package com.norvidor.ble.fastcon.light.helper;

import android.content.Context;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.provider.MediaStore;

import com.norvidor.ble.fastcon.light.bean.Mp3Bean;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Local songs: the music in the media store, plus the built-in songs (copied from assets/mp3 at
 * start-up) that the media scanner has not listed yet.
 */
public class MusicHelper {
    /** Where EBaseApplication.copyMp3Assets puts the built-in songs. */
    public static final String BUILD_IN_DIR = "Music/com.norvidor.ble.light/mp3";

    public static List<Mp3Bean> getMp3InfoList(Context context) {
        List<Mp3Bean> list = new ArrayList<>();
        // Shared by both passes: a built-in song already indexed by the media store under the same
        // absolute path is skipped in the folder scan.
        Set<String> paths = new HashSet<>();
        // Column order matters: the cursor reads below use indexes 0 to 5 in exactly this order.
        String[] projection = {MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM_ID,
                MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DURATION};
        // Try-with-resources closes the cursor; the query may still return null, which the loop
        // condition handles.
        try (Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                projection, MediaStore.Audio.Media.IS_MUSIC + "!=0", null, MediaStore.Audio.Media.TITLE)) {
            while (cursor != null && cursor.moveToNext()) {
                Mp3Bean bean = new Mp3Bean();
                bean.id = cursor.getLong(0);
                bean.title = cursor.getString(1);
                bean.artist = cursor.getString(2);
                bean.album = cursor.getLong(3);
                bean.url = cursor.getString(4);
                bean.duration = cursor.getLong(5);
                // Rows without a path are dropped, and add returns false for a path already seen,
                // which drops duplicates.
                if (bean.url != null && paths.add(bean.url)) {
                    list.add(bean);
                }
            }
        } catch (RuntimeException ignored) {
            // no media store access: the built-in folder below still counts
        }

        // listFiles returns null when the folder is missing or unreadable; in that case only the
        // media store songs are returned.
        File[] files = new File(Environment.getExternalStorageDirectory(), BUILD_IN_DIR).listFiles();
        if (files != null) {
            // Sorting File objects orders them by path name, so built-in songs appear by file name
            // after the media store songs.
            Arrays.sort(files);
            for (File file : files) {
                // Locale.US keeps the lower-casing independent of the phone's language, so both
                // "A.MP3" and "a.mp3" match.
                if (file.getName().toLowerCase(Locale.US).endsWith(".mp3") && paths.add(file.getAbsolutePath())) {
                    list.add(readFile(file));
                }
            }
        }
        return list;
    }

    private static Mp3Bean readFile(File file) {
        Mp3Bean bean = new Mp3Bean();
        bean.url = file.getAbsolutePath();
        // Drops the four-character ".mp3" suffix as the fallback title, e.g. "Rain.mp3" becomes
        // "Rain".
        bean.title = file.getName().substring(0, file.getName().length() - 4);
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(bean.url);
            String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            bean.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            if (title != null) {
                bean.title = title;
            }
            if (duration != null) {
                // The duration tag is in milliseconds; a non-numeric value throws here, is caught
                // below, and leaves the duration unset.
                bean.duration = Long.parseLong(duration);
            }
        } catch (RuntimeException ignored) {
            // unreadable tags: the file name stands as the title
        } finally {
            try {
                // Release runs even after a failed read; any error it throws is ignored so the
                // bean is still returned.
                retriever.release();
            } catch (Exception ignored) {
            }
        }
        return bean;
    }

    /**
     * Milliseconds as m:ss (minutes not wrapped at an hour), e.g. 65000 gives "1:05".
     */
    public static String formatTime(long durationMs) {
        // Negative input is clamped to 0; 3725000 ms gives 3725 s, shown as "62:05".
        long seconds = Math.max(0, durationMs) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
