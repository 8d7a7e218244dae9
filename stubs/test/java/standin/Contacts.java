/*
 * Stand-in for the phone's contacts, which Robolectric lacks: a provider for the contacts
 * authority that answers the phone lookup (ContactsContract.PhoneLookup) from the entries a test
 * or the start puts in.
 */
package standin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Contacts extends ContentProvider {
    private static final Map<String, String> NAMES = new ConcurrentHashMap<>();

    /** Registers the provider with no entries. */
    public static void install() {
        NAMES.clear();
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
    }

    public static void add(String name, String number) {
        NAMES.put(digits(number), name);
    }

    private static String digits(String number) {
        return number.replaceAll("[^0-9]", "");
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        String[] columns = projection != null ? projection
                : new String[] { ContactsContract.PhoneLookup.DISPLAY_NAME };
        MatrixCursor cursor = new MatrixCursor(columns);
        String name = uri.getPathSegments().size() == 2
                && "phone_lookup".equals(uri.getPathSegments().get(0))
                ? NAMES.get(digits(uri.getLastPathSegment())) : null;
        if (name != null) {
            Object[] row = new Object[columns.length];
            for (int i = 0; i < columns.length; i++)
                if (ContactsContract.PhoneLookup.DISPLAY_NAME.equals(columns[i]))
                    row[i] = name;
            cursor.addRow(row);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
