/*
 * Keeps one row per saved key in a SQLite table named keys, holding key name, user id, expiry date
 * text and an encrypted key value. Write methods open a writable database, change it and close it.
 * queryAll and queryById return a live Cursor that the caller must close, while verifyKey closes
 * its own. verifyKey reads the stored value and asks AesCrypto.decrypt whether the PIN hash
 * unlocks it. On a schema upgrade the helper drops and recreates the table, so stored keys are
 * lost.
 */
package com.altatro.paycontrol.sdk.v2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

class KeyDatabase {

    private DatabaseHelper dbHelper;
    /**
     * queryById uses summaryColumns when fullData is false, which leaves key_value out of the
     * cursor.
     */
    private final String[] fullColumns = {"_id", "user_id", "key_name", "date", "key_value"};
    private final String[] summaryColumns = {"_id", "user_id", "key_name", "date"};

    protected KeyDatabase(Context context) {
        dbHelper = new DatabaseHelper(context);
    }

    protected static String formatDate(String dateFromDB) {
        // Only the first ten characters are parsed, as year-month-day, and the result is
        // reformatted as day.month.year with a two-digit day and month. If parsing fails, the
        // truncated text is returned as is.
        String a = dateFromDB.substring(0, Math.min(dateFromDB.length(), 10));
        try {
            SimpleDateFormat sourceFormat = new SimpleDateFormat("yyyy-MM-dd");
            Date formattedDate = sourceFormat.parse(a);
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(formattedDate.getTime());
            return twoDigits(c.get(Calendar.DAY_OF_MONTH)) +
                    "." +
                    twoDigits(c.get(Calendar.MONTH) + 1) +
                    "." +
                    c.get(Calendar.YEAR);
        } catch (ParseException e) {
            return a;
        }
    }

    protected int delete(String id) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Returns the number of rows removed, which is 0 when no row has that id.
        int r = db.delete("keys", "_id = ?", new String[]{String.valueOf(id)});
        db.close();
        return r;
    }

    protected long insertKey(CardSession card, String pin) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues keyConfig = new ContentValues();
        keyConfig.put("key_name", card.getKeyName());
        // Stores whatever CardSession.encryptPayload returns for the PIN, not the PIN itself.
        // insert returns the new row id, or -1 on failure.
        keyConfig.put("key_value", card.encryptPayload(pin));
        keyConfig.put("user_id", card.getUserId());
        keyConfig.put("date", card.getExpDate());
        long insertedId = db.insert("keys", null, keyConfig);
        db.close();
        return insertedId;
    }

    protected boolean isEmpty() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // Loads every row only to count them; a null cursor counts as empty.
        Cursor c = db.rawQuery("SELECT * FROM keys", null);
        if (c == null) {
            return true;
        }
        int count = c.getCount();
        c.close();
        if (count > 0) {
            return false;
        }
        return true;
    }

    protected boolean hasKeyName(String keyName) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor c = db.rawQuery("SELECT * FROM keys WHERE key_name=?", new String[]{String.valueOf(keyName)});
        if (c == null) {
            return false;
        }
        int count = c.getCount();
        c.close();
        if (count > 0) {
            return true;
        }
        return false;
    }

    /**
     * pinHash is used directly as the AES key. Returns true only when the stored key_value
     * decrypts and its embedded digest matches, and false when no row has that id; the cursor is
     * closed on both paths.
     */
    protected boolean verifyKey(byte[] pinHash, String id) {
        Cursor cursor = queryById(id, true);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            String serverKey = cursor.getString(cursor.getColumnIndex("key_value"));
            cursor.close();
            return AesCrypto.decrypt(pinHash, serverKey) != null;
        } else {
            if (cursor != null) cursor.close();
            return false;
        }
    }

    protected long updateKey(CardSession card, String pin) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues keyConfig = new ContentValues();
        keyConfig.put("key_value", card.encryptPayload(pin));
        // Matches by key name rather than id, so every row with that name gets the new value.
        // Returns the number of rows updated.
        long updatedRows = db.update("keys", keyConfig, "key_name = ?", new String[]{card.getKeyName()});
        db.close();
        return updatedRows;
    }

    protected static String twoDigits(int n) {
        // For example, 7 gives "07" and 12 gives "12".
        return (n < 10 ? "0" : "") + n;
    }

    protected Cursor queryAll() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // Rows are ordered by the date column as text, which is string order rather than
        // parsed-date order.
        return db.query("keys", fullColumns, null, null, null, null, "date");
    }

    protected Cursor queryById(String id, boolean fullData) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // The limit " 1" returns at most one row.
        return db.query("keys", fullData ? fullColumns : summaryColumns, "_id = ?", new String[]{String.valueOf(id)}, null, null, null, " 1");
    }

    private class DatabaseHelper extends SQLiteOpenHelper {

        protected DatabaseHelper(Context context) {
            // Opens database file key_information at schema version 2; raising the version
            // triggers onUpgrade.
            super(context, "key_information", null, 2);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // The table is dropped before onCreate runs because CREATE TABLE IF NOT EXISTS would
            // otherwise keep the old table.
            db.execSQL("DROP TABLE IF EXISTS keys");
            this.onCreate(db);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE IF NOT EXISTS keys ( _id integer primary key autoincrement, key_name TEXT, user_id TEXT, key_value TEXT, date TEXT)");
        }
    }
}
