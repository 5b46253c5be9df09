// Stand-in for MobTools (com.mob.tools), not the real library.
package com.mob.tools.utils;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

/**
 * Stand-in for MobTools' ResHelper, not the real MobTools. Only pathToContentUri, as the
 * Messenger plug-in calls it.
 */
public class ResHelper {

    /**
     * The MediaStore content Uri of the file at path when the media store knows it, else the
     * file's own file:// Uri.
     */
    public static Uri pathToContentUri(Context context, String path) {
        Uri files = MediaStore.Files.getContentUri("external");
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(files,
                    new String[] {MediaStore.Files.FileColumns._ID},
                    MediaStore.Files.FileColumns.DATA + "=?", new String[] {path}, null);
            if (cursor != null && cursor.moveToFirst()) {
                return ContentUris.withAppendedId(files, cursor.getLong(0));
            }
        } catch (RuntimeException ignored) {
            // No media store to ask: fall back to the file Uri.
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return Uri.fromFile(new File(path));
    }
}
