// Stand-in for the device's media store provider, which Robolectric does not have: inserted
// items become files under external storage at their relative path, and their contents are
// written and read through openFile. Register it with
// Robolectric.setupContentProvider(MediaStoreStub.class, MediaStore.AUTHORITY).
package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

public class MediaStoreStub extends ContentProvider {
    private final List<File> files = new ArrayList<>();
    private final List<String> mimeTypes = new ArrayList<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        File dir = new File(Environment.getExternalStorageDirectory(), values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        dir.mkdirs();
        files.add(new File(dir, values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME)));
        mimeTypes.add(values.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        return ContentUris.withAppendedId(uri, files.size());
    }

    @Override
    public synchronized ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        long id = ContentUris.parseId(uri);
        if (id < 1 || id > files.size()) throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(files.get((int) id - 1), ParcelFileDescriptor.parseMode(mode));
    }

    /** Every item: id, display name, MIME type and the file's path. */
    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Projection, selection and sort order are ignored here, unlike in the media store, which
        // honors them.
        MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.MediaColumns._ID,
                MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.DATA });
        for (int i = 0; i < files.size(); i++) {
            cursor.addRow(new Object[] { i + 1, files.get(i).getName(), mimeTypes.get(i), files.get(i).getPath() });
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // Always null here; the media store gives the item's MIME type.
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Updates nothing, unlike the media store.
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Deletes nothing, unlike the media store.
        return 0;
    }
}
