// Stand-in for the platform's MediaProvider (authority "media"), which Robolectric lacks: the files
// table (content://media/<volume>/file) and its Downloads view (rows under Download/,
// content://media/<volume>/downloads), rows kept in memory, each row's file written for real under
// Environment.getExternalStorageDirectory() at RELATIVE_PATH/DISPLAY_NAME. Pending rows (IS_PENDING=1)
// are left out of queries unless QUERY_ARG_MATCH_PENDING asks for them. Selections are what the app
// and the shell's `content query` send: `column=?`, `column='text'` or `column=number`, joined by AND.
package standins;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.MediaStore.MediaColumns;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MediaStoreProvider extends ContentProvider {
    private static final String[] COLUMNS = {
        MediaColumns._ID, MediaColumns.DATA, MediaColumns.DISPLAY_NAME, MediaColumns.RELATIVE_PATH,
        MediaColumns.MIME_TYPE, MediaColumns.IS_PENDING, MediaColumns.DATE_ADDED,
    };
    private static final Pattern TERM = Pattern.compile("\\s*(\\w+)\\s*=\\s*(\\?|'((?:[^']|'')*)'|-?\\d+)\\s*");
    private static final Pattern AND = Pattern.compile("(?i)AND\\b");

    private final Map<Long, ContentValues> rows = new LinkedHashMap<>();
    private long nextId = 1;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return query(uri, projection, ContentResolver.createSqlQueryBundle(selection, selectionArgs, sortOrder), null);
    }

    /** Rows in the order they were added. */
    @Override
    public synchronized Cursor query(Uri uri, String[] projection, Bundle args, CancellationSignal signal) {
        Bundle query = args == null ? Bundle.EMPTY : args;
        int pending = query.getInt(MediaStore.QUERY_ARG_MATCH_PENDING, MediaStore.MATCH_EXCLUDE);
        MatrixCursor cursor = new MatrixCursor(projection == null ? COLUMNS : projection);
        for (ContentValues row : select(uri, query.getString(ContentResolver.QUERY_ARG_SQL_SELECTION),
                query.getStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS))) {
            boolean isPending = Integer.valueOf(1).equals(row.getAsInteger(MediaColumns.IS_PENDING));
            if (pending == MediaStore.MATCH_EXCLUDE && isPending || pending == MediaStore.MATCH_ONLY && !isPending) continue;
            MatrixCursor.RowBuilder values = cursor.newRow();
            for (String column : cursor.getColumnNames()) values.add(row.get(column));
        }
        return cursor;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        File root = Environment.getExternalStorageDirectory();
        ContentValues row = new ContentValues(values);
        File file;
        if (table(uri).equals("downloads")) {
            String folder = row.containsKey(MediaColumns.RELATIVE_PATH) ? row.getAsString(MediaColumns.RELATIVE_PATH) : Environment.DIRECTORY_DOWNLOADS;
            folder = folder.endsWith("/") ? folder : folder + "/";
            String name = row.getAsString(MediaColumns.DISPLAY_NAME);
            if (name == null) throw new IllegalArgumentException("Missing _display_name");
            file = new File(root, folder + name);
            // Like MediaProvider, a name already taken on disk gets " (n)" before its extension.
            int dot = name.lastIndexOf('.') > 0 ? name.lastIndexOf('.') : name.length();
            for (int n = 1; file.exists(); n++) {
                file = new File(root, folder + name.substring(0, dot) + " (" + n + ")" + name.substring(dot));
            }
            row.put(MediaColumns.RELATIVE_PATH, folder);
            row.put(MediaColumns.DISPLAY_NAME, file.getName());
        } else {
            // A scanned file: the row names a file that is already there.
            String data = row.getAsString(MediaColumns.DATA);
            if (data == null) throw new IllegalArgumentException("Missing _data");
            file = new File(data);
            String parent = root.toPath().relativize(file.getParentFile().toPath()).toString();
            row.put(MediaColumns.DISPLAY_NAME, file.getName());
            row.put(MediaColumns.RELATIVE_PATH, parent.isEmpty() ? "" : parent + "/");
        }
        try {
            file.getParentFile().mkdirs();
            file.createNewFile();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        long id = nextId++;
        row.put(MediaColumns._ID, id);
        row.put(MediaColumns.DATA, file.getAbsolutePath());
        row.put(MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
        if (!row.containsKey(MediaColumns.IS_PENDING)) row.put(MediaColumns.IS_PENDING, 0);
        rows.put(id, row);
        return ContentUris.withAppendedId(uri, id);
    }

    /** Pending rows are updated and deleted like the others. */
    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        List<ContentValues> matched = select(uri, selection, selectionArgs);
        for (ContentValues row : matched) row.putAll(values);
        return matched.size();
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        List<ContentValues> matched = select(uri, selection, selectionArgs);
        for (ContentValues row : matched) {
            rows.remove(row.getAsLong(MediaColumns._ID));
            new File(row.getAsString(MediaColumns.DATA)).delete();
        }
        return matched.size();
    }

    @Override
    public synchronized String getType(Uri uri) {
        List<ContentValues> matched = uri.getPathSegments().size() > 2 ? select(uri, null, null) : List.of();
        return matched.isEmpty() ? null : matched.get(0).getAsString(MediaColumns.MIME_TYPE);
    }

    @Override
    public synchronized ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        List<ContentValues> matched = uri.getPathSegments().size() > 2 ? select(uri, null, null) : List.of();
        if (matched.isEmpty()) throw new FileNotFoundException("No item at " + uri);
        return ParcelFileDescriptor.open(new File(matched.get(0).getAsString(MediaColumns.DATA)), ParcelFileDescriptor.parseMode(mode));
    }

    private static String table(Uri uri) {
        List<String> path = uri.getPathSegments();
        if (path.size() < 2 || path.size() > 3 || !path.get(1).equals("file") && !path.get(1).equals("downloads")) {
            throw new IllegalArgumentException("Unknown URL " + uri);
        }
        return path.get(1);
    }

    /** The rows of the uri's table (and item) that the selection matches. */
    private List<ContentValues> select(Uri uri, String selection, String[] selectionArgs) {
        boolean downloads = table(uri).equals("downloads");
        String id = uri.getPathSegments().size() > 2 ? uri.getLastPathSegment() : null;
        List<ContentValues> matched = new ArrayList<>();
        for (ContentValues row : rows.values()) {
            if (downloads && !row.getAsString(MediaColumns.RELATIVE_PATH).startsWith(Environment.DIRECTORY_DOWNLOADS + "/")) continue;
            if (id != null && !id.equals(row.getAsString(MediaColumns._ID))) continue;
            if (matches(row, selection, selectionArgs)) matched.add(row);
        }
        return matched;
    }

    private static boolean matches(ContentValues row, String selection, String[] selectionArgs) {
        if (selection == null || selection.isBlank()) return true;
        int position = 0;
        int argument = 0;
        boolean all = true;
        while (true) {
            Matcher term = TERM.matcher(selection).region(position, selection.length());
            if (!term.lookingAt()) throw new IllegalArgumentException("Unsupported selection: " + selection);
            String value = term.group(2).equals("?") ? selectionArgs[argument++]
                    : term.group(3) != null ? term.group(3).replace("''", "'") : term.group(2);
            all &= value.equals(row.getAsString(term.group(1)));
            position = term.end();
            if (position == selection.length()) return all;
            Matcher and = AND.matcher(selection).region(position, selection.length());
            if (!and.lookingAt()) throw new IllegalArgumentException("Unsupported selection: " + selection);
            position = and.end();
        }
    }
}
