// Stand-in for androidx.core (Google Maven only): a small working replacement that hands on to the framework.
package androidx.core.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Shares the app's own files as content:// URIs. There is no paths XML: the roots are fixed, the
 * app's data directory ("data": files, cache, databases, Flutter's documents) and its directory on
 * external storage ("external"). A URI is content://AUTHORITY/ROOT/RELATIVE/PATH. Read-only as a
 * provider: query (display name, size), getType and openFile.
 */
public class FileProvider extends ContentProvider {

    private static final String[] DEFAULT_COLUMNS = {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};

    /**
     * The content URI for {@code file}.
     *
     * @throws IllegalArgumentException if the file is under none of the roots
     */
    public static Uri getUriForFile(Context context, String authority, File file) {
        String path = canonicalPath(file);
        // The first root in map order that contains the path wins, whereas androidx picks the
        // longest matching root.
        for (Map.Entry<String, File> root : roots(context).entrySet()) {
            String rootPath = canonicalPath(root.getValue());
            if (path.equals(rootPath) || path.startsWith(rootPath + "/")) {
                Uri.Builder builder = new Uri.Builder()
                        .scheme("content")
                        .authority(authority)
                        .appendPath(root.getKey());
                for (String segment : path.substring(rootPath.length()).split("/")) {
                    if (!segment.isEmpty()) {
                        builder.appendPath(segment);
                    }
                }
                return builder.build();
            }
        }
        throw new IllegalArgumentException("Failed to find configured root that contains " + path);
    }

    /**
     * attachInfo is not overridden, so an exported provider or one without grantUriPermissions is
     * accepted, unlike androidx, which throws SecurityException for either.
     */
    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        File file = fileForUri(uri);
        String[] columns = projection == null ? DEFAULT_COLUMNS : projection;
        String[] names = new String[columns.length];
        Object[] values = new Object[columns.length];
        int count = 0;
        for (String column : columns) {
            if (OpenableColumns.DISPLAY_NAME.equals(column)) {
                names[count] = column;
                values[count++] = file.getName();
            } else if (OpenableColumns.SIZE.equals(column)) {
                names[count] = column;
                values[count++] = file.length();
            }
        }
        String[] usedNames = new String[count];
        Object[] usedValues = new Object[count];
        System.arraycopy(names, 0, usedNames, 0, count);
        System.arraycopy(values, 0, usedValues, 0, count);
        MatrixCursor cursor = new MatrixCursor(usedNames, 1);
        cursor.addRow(usedValues);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        String name = fileForUri(uri).getName();
        int dot = name.lastIndexOf('.');
        if (dot >= 0) {
            String mime = MimeTypeMap.getSingleton()
                    .getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase(Locale.ROOT));
            if (mime != null) {
                return mime;
            }
        }
        return "application/octet-stream";
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(fileForUri(uri), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("No external inserts");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("No external updates");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Deleting always throws here, unlike androidx, which deletes the named file and returns
        // 1, or 0 if it was not deleted.
        throw new UnsupportedOperationException("No external deletes");
    }

    /** The file a URI names; it has to stay inside its root after "..", links and the like. */
    private File fileForUri(Uri uri) {
        List<String> segments = uri.getPathSegments();
        File root = segments.isEmpty() ? null : roots(getContext()).get(segments.get(0));
        if (root == null) {
            throw new IllegalArgumentException("Unable to find configured root for " + uri);
        }
        File file = root;
        for (String segment : segments.subList(1, segments.size())) {
            file = new File(file, segment);
        }
        String rootPath = canonicalPath(root);
        String path = canonicalPath(file);
        if (!path.equals(rootPath) && !path.startsWith(rootPath + "/")) {
            throw new SecurityException("Resolved path jumped beyond configured root");
        }
        return new File(path);
    }

    private static Map<String, File> roots(Context context) {
        Map<String, File> roots = new LinkedHashMap<>();
        roots.put("data", context.getDataDir());
        File externalFiles = context.getExternalFilesDir(null);
        if (externalFiles != null && externalFiles.getParentFile() != null) {
            roots.put("external", externalFiles.getParentFile());
        }
        return roots;
    }

    private static String canonicalPath(File file) {
        try {
            return file.getCanonicalPath();
        } catch (IOException e) {
            throw new IllegalArgumentException("Failed to resolve canonical path for " + file, e);
        }
    }
}
