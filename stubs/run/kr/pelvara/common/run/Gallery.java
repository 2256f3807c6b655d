// Stand-in for the device's media store (the MediaStore provider Android runs; Robolectric has
// none): the pictures and videos the phone holds, as the launcher and tests put them there, each
// in an album folder. Queries on the images or videos table answer their rows.
package kr.pelvara.common.run;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Gallery extends ContentProvider {
    private static final List<Map<String, Object>> items = new ArrayList<>();

    /** Gives the device an empty media store. */
    public static void install() {
        items.clear();
        Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
    }

    /** Puts a picture, or a video of the length in milliseconds, in the album folder. */
    public static void add(File file, String folder, Long videoMillis, int width, int height) {
        Map<String, Object> row = new HashMap<>();
        row.put(MediaStore.MediaColumns._ID, (long) items.size() + 1);
        row.put(MediaStore.MediaColumns.DATA, file.getPath());
        row.put(MediaStore.MediaColumns.BUCKET_ID, String.valueOf(folder.hashCode()));
        row.put(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME, folder);
        row.put(MediaStore.MediaColumns.DATE_TAKEN, (long) items.size() + 1);
        row.put(MediaStore.MediaColumns.DURATION, videoMillis);
        row.put(MediaStore.MediaColumns.WIDTH, width);
        row.put(MediaStore.MediaColumns.HEIGHT, height);
        row.put("video", videoMillis != null);
        items.add(row);
    }

    /**
     * Unlike Android's media store, this ignores the selection, its arguments and the sort order,
     * gives rows in the order added, and fails on a null projection.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        boolean videos = uri.getPathSegments().contains("video");
        MatrixCursor cursor = new MatrixCursor(projection);
        for (Map<String, Object> row : items) {
            if (!row.get("video").equals(videos)) continue;
            Object[] values = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) values[i] = row.get(projection[i]);
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
