/*
 * Stand-in for the content provider of another app of the SDF app group (the provider behind
 * content://<authority>/KUserLogged and content://<authority>/KBTMConnected). It keeps its rows in
 * memory, one table per path; booleans are stored as 1/0 as a SQLite table would.
 */
package sdf.appgroups;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppGroupProvider extends ContentProvider {

    /**
     * Keyed by the URI's last path segment only, so the authority plays no part; a table is
     * created on first use, even by a query.
     */
    private final Map<String, List<ContentValues>> tables = new HashMap<>();

    private List<ContentValues> rows(Uri uri) {
        return tables.computeIfAbsent(uri.getLastPathSegment(), path -> new ArrayList<>());
    }

    /** Whether a row matches a selection of the form "column =?" (null matches every row). */
    private static boolean matches(ContentValues row, String selection, String[] selectionArgs) {
        // The column is the text before the first '=', trimmed, compared as a string with the
        // first argument, so a row holding integer 1 matches "1"; a row without the column never
        // matches.
        return selection == null || selectionArgs[0].equals(row.getAsString(selection.split("=")[0].trim()));
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // projection must be given: its length sizes every row, and a null one throws.
        MatrixCursor cursor = new MatrixCursor(projection);
        for (ContentValues row : rows(uri)) {
            if (!matches(row, selection, selectionArgs)) continue;
            Object[] values = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                Object value = row.get(projection[i]);
                // A column the row lacks comes back as null.
                values[i] = value instanceof Boolean ? ((Boolean) value ? 1 : 0) : value;
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Copied so later changes to the caller's values don't reach the row; the id is the new
        // row count, 1 for the first insert.
        rows(uri).add(new ContentValues(values));
        return ContentUris.withAppendedId(uri, rows(uri).size());
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = 0;
        for (ContentValues row : rows(uri)) {
            if (matches(row, selection, selectionArgs)) {
                // Merges: columns missing from values keep their old values.
                row.putAll(values);
                count++;
            }
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        List<ContentValues> rows = rows(uri);
        int before = rows.size();
        rows.removeIf(row -> matches(row, selection, selectionArgs));
        return before - rows.size();
    }

    @Override
    public String getType(Uri uri) {
        return "vnd.android.cursor.dir/" + uri.getLastPathSegment();
    }
}
