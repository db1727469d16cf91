/*
 * A Robolectric content provider that serves the files of one static folder by file name, so tests
 * can hand the app a content URI the way the file picker does. install must run first: it sets the
 * folder and registers the provider under AUTHORITY. query answers any projection with one row,
 * and openFile opens the named file in the requested mode. The write methods change nothing.
 */
package org.solrevo.android;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;

import org.robolectric.Robolectric;

/** A document provider over one folder, as the system's file picker hands documents to the app. */
public class TestDocuments extends ContentProvider {
    static final String AUTHORITY = "org.solrevo.test.documents";
    /**
     * Shared by every instance; query and openFile resolve names against it.
     */
    static File folder;

    static File install(File directory) {
        folder = directory;
        folder.mkdirs();
        Robolectric.setupContentProvider(TestDocuments.class, AUTHORITY);
        return folder;
    }

    static Uri uri(String name) {
        return Uri.parse("content://" + AUTHORITY + "/" + name);
    }

    /** The picker's answer: the chosen document with a read grant. */
    static Intent picked(Uri uri) {
        return new Intent().setData(uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        // Only the last path segment is used, so a URI ending in a/b.iso names b.iso in the
        // folder.
        File file = new File(folder, uri.getLastPathSegment());
        MatrixCursor cursor = new MatrixCursor(projection);
        Object[] row = new Object[projection.length];
        for (int i = 0; i < projection.length; i++) {
            // SIZE gets the file length and every other column gets the name, so the projection
            // {SIZE, DISPLAY_NAME} yields the row {length, name}.
            row[i] = OpenableColumns.SIZE.equals(projection[i]) ? (Object) file.length() : file.getName();
        }
        cursor.addRow(row);
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
        return ParcelFileDescriptor.open(new File(folder, uri.getLastPathSegment()),
                ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        return "application/octet-stream";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
