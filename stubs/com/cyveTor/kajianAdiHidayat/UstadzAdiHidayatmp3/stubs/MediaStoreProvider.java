// Stand-in for Android's system media provider (authority "media") as an app targeting SDK 28
// sees it: entries are added with their file path (DATA). Robolectric's own fake provider models
// scoped storage and refuses DATA. It is part of no app: tests register it under "media".
package com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps inserted rows in memory under ids counted from 1, and answers queries (booleans read as
 * 1 or 0, as SQLite stores them), updates and each row's MIME type. A row uri ends in its id; a selection may be null or of the form "column=?".
 */
public class MediaStoreProvider extends ContentProvider {

    private final Map<Long, ContentValues> rows = new LinkedHashMap<>();
    private long lastId;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        rows.put(++lastId, new ContentValues(values));
        return ContentUris.withAppendedId(uri, lastId);
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection);
        for (long id : matching(uri, selection, selectionArgs)) {
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                Object value = BaseColumns._ID.equals(projection[i]) ? id : rows.get(id).get(projection[i]);
                row[i] = value instanceof Boolean ? ((Boolean) value ? 1 : 0) : value;
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        List<Long> ids = matching(uri, selection, selectionArgs);
        for (long id : ids) {
            rows.get(id).putAll(values);
        }
        return ids.size();
    }

    @Override
    public synchronized String getType(Uri uri) {
        List<Long> ids = matching(uri, null, null);
        return ids.size() == 1 ? rows.get(ids.get(0)).getAsString(MediaStore.MediaColumns.MIME_TYPE) : null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("delete");
    }

    private List<Long> matching(Uri uri, String selection, String[] selectionArgs) {
        String last = uri.getLastPathSegment();
        Long only = TextUtils.isDigitsOnly(last) ? Long.valueOf(last) : null;
        String column = selection == null ? null : selection.substring(0, selection.indexOf('=')).trim();
        List<Long> ids = new ArrayList<>();
        for (Map.Entry<Long, ContentValues> row : rows.entrySet()) {
            if ((only == null || only.equals(row.getKey()))
                    && (column == null || selectionArgs[0].equals(row.getValue().getAsString(column)))) {
                ids.add(row.getKey());
            }
        }
        return ids;
    }
}
