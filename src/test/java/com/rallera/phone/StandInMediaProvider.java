/*
 * A ContentProvider for tests that keeps each inserted image as an empty temp file and opens that
 * file again for the returned URI, so a caller can insert an image and write its bytes. The id
 * appended to the URI is the 1-based position in the shared images list, which openFile turns back
 * into an index. The other operations return fixed answers and keep no rows.
 */
package com.rallera.phone;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the phone's media provider, which Robolectric lacks: it keeps each inserted image
 * as a file, so MediaStore.Images.Media.insertImage works.
 */
public class StandInMediaProvider extends ContentProvider {

    /**
     * Static and never cleared here, so ids keep counting up across tests in one run; tests can
     * read the list to reach the written files.
     */
    public static final List<File> images = new ArrayList<File>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        try {
            images.add(File.createTempFile("image", ".jpg"));
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
        // The id is the list size after adding, so the first image gets id 1.
        return ContentUris.withAppendedId(uri, images.size());
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Subtracts 1 to turn the id back into a list index; an id never handed out throws
        // IndexOutOfBoundsException.
        return ParcelFileDescriptor.open(images.get((int) ContentUris.parseId(uri) - 1), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Reports one row updated without storing any of the values.
        return 1;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return "image/jpeg";
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }
}
