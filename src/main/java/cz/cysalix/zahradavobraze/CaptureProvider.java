/*
 * Serves JPEG files from the app's private files directory through content URIs of one fixed
 * authority. Only openFile does work; query and insert return null, delete and update return 0.
 */
package cz.cysalix.zahradavobraze;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

public final class CaptureProvider extends ContentProvider {

    static Uri uri(String fileName) {
        return Uri.parse("content://cz.cysalix.zahradavobraze.capture/" + fileName);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String name = uri.getLastPathSegment();
        // Only names like "capture-42.jpg" pass; the pattern allows no slashes, so the opened file
        // is always directly inside the files directory.
        if (name == null || !name.matches("capture-[0-9]+\\.jpg")) {
            throw new FileNotFoundException("Invalid image name");
        }
        // The file is opened in the requested mode, so a writer can fill a new file and a
        // reader gets a read-only descriptor of an existing one.
        return ParcelFileDescriptor.open(
                new File(getContext().getFilesDir(), name),
                ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        // Every URI reports image/jpeg, matching the .jpg names openFile accepts.
        return "image/jpeg";
    }

    @Override
    public Cursor query(Uri uri, String[] proj, String selection, String[] args, String sort) {
        return null;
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
