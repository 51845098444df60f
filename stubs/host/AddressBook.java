package host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;

/**
 * Stand-in for the device's address book (the contacts provider, authority com.android.contacts),
 * which Robolectric does not have: contacts with a display name, and their email and phone rows,
 * in an SQLite database. It answers queries on Contacts.CONTENT_URI, Data.CONTENT_URI and the
 * emails and phones of Data; a row of data has the columns data1 to data15 (the address in data1)
 * and its contact's display name. The host fills
 * it (Host.contact).
 */
public class AddressBook extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT, photo_uri TEXT)");
        StringBuilder columns = new StringBuilder();
        for (int i = 1; i <= 15; i++) {
            columns.append(", data").append(i).append(" TEXT");
        }
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, contact_id INTEGER, mimetype TEXT, is_primary INTEGER DEFAULT 0" + columns + ")");
        db.execSQL("CREATE VIEW data_view AS SELECT data.*, contacts.display_name FROM data JOIN contacts ON contacts._id = data.contact_id");
        return true;
    }

    /** Adds a contact with these addresses (an email has an @, anything else is a phone number); gives its URI. */
    Uri add(String name, String... addresses) {
        ContentValues contact = new ContentValues();
        contact.put("display_name", name);
        long id = db.insert("contacts", null, contact);
        for (String address : addresses) {
            ContentValues row = new ContentValues();
            row.put("contact_id", id);
            row.put("mimetype", address.contains("@") ? Email.CONTENT_ITEM_TYPE : Phone.CONTENT_ITEM_TYPE);
            row.put("data1", address);
            db.insert("data", null, row);
        }
        return Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, String.valueOf(id));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String path = uri.getPath();
        String kind = path.equals("/data/emails") ? Email.CONTENT_ITEM_TYPE : path.equals("/data/phones") ? Phone.CONTENT_ITEM_TYPE : null;
        String where = selection == null ? null : "(" + selection + ")";
        if (kind != null) {
            where = "mimetype = ?" + (where == null ? "" : " AND " + where);
            String[] args = new String[1 + (selectionArgs == null ? 0 : selectionArgs.length)];
            args[0] = kind;
            for (int i = 1; i < args.length; i++) args[i] = selectionArgs[i - 1];
            selectionArgs = args;
        }
        return db.query(path.startsWith("/contacts") ? "contacts" : "data_view", projection, where, selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("the host fills the address book");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("the host fills the address book");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("the host fills the address book");
    }
}
