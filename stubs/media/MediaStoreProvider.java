// Stand-in for the device's media provider (MediaStore), which Robolectric does not have. It keeps
// the rows inserted into it and the bytes written to each row's file, so a saved image can be
// queried and read back. A run or test registers it for MediaStore.AUTHORITY.
package media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.LinkedHashMap;
import java.util.Map;

public class MediaStoreProvider extends ContentProvider {

    private final Map<Long, ContentValues> fRows = new LinkedHashMap<>();
    private long fNextId = 1;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        long id = fNextId++;
        fRows.put(id, new ContentValues(values));
        return ContentUris.withAppendedId(uri, id);
    }

    /** The rows of the collection, or the one row a uri with an id names, with the given columns. */
    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection);
        for (Map.Entry<Long, ContentValues> row : fRows.entrySet()) {
            if (isCollection(uri) || ContentUris.parseId(uri) == row.getKey()) {
                Object[] values = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    values[i] = "_id".equals(projection[i]) ? row.getKey() : row.getValue().get(projection[i]);
                }
                cursor.addRow(values);
            }
        }
        return cursor;
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        if (isCollection(uri) || fRows.remove(ContentUris.parseId(uri)) == null) {
            return 0;
        }
        file(uri).delete();
        return 1;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public synchronized String getType(Uri uri) {
        ContentValues row = isCollection(uri) ? null : fRows.get(ContentUris.parseId(uri));
        return row == null ? null : row.getAsString("mime_type");
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        synchronized (this) {
            if (isCollection(uri) || !fRows.containsKey(ContentUris.parseId(uri))) {
                throw new FileNotFoundException(uri.toString());
            }
        }
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
    }

    private static boolean isCollection(Uri uri) {
        return !uri.getLastPathSegment().matches("\\d+");
    }

    private File file(Uri uri) {
        return new File(getContext().getCacheDir(), "media-" + ContentUris.parseId(uri));
    }
}
