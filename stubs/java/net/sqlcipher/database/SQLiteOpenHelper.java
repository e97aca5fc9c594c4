package net.sqlcipher.database;

import android.content.Context;

/**
 * Stand-in for SQLCipher for Android (net.sqlcipher.database): opens, creates and upgrades the database through
 * android.database.sqlite.SQLiteOpenHelper (the platform's SQLite), handing each open database to the subclass
 * wrapped as this package's SQLiteDatabase. The key passed to getReadableDatabase/getWritableDatabase is
 * accepted and not used.
 */
public abstract class SQLiteOpenHelper {
    private final android.database.sqlite.SQLiteOpenHelper helper;

    public SQLiteOpenHelper(Context context, String name, android.database.sqlite.SQLiteDatabase.CursorFactory factory,
            int version) {
        helper = new android.database.sqlite.SQLiteOpenHelper(context, name, factory, version) {
            @Override
            public void onCreate(android.database.sqlite.SQLiteDatabase db) {
                SQLiteOpenHelper.this.onCreate(new SQLiteDatabase(db));
            }

            @Override
            public void onUpgrade(android.database.sqlite.SQLiteDatabase db, int oldVersion, int newVersion) {
                SQLiteOpenHelper.this.onUpgrade(new SQLiteDatabase(db), oldVersion, newVersion);
            }

            @Override
            public void onOpen(android.database.sqlite.SQLiteDatabase db) {
                SQLiteOpenHelper.this.onOpen(new SQLiteDatabase(db));
            }
        };
    }

    public abstract void onCreate(SQLiteDatabase database);

    public abstract void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion);

    public abstract void onOpen(SQLiteDatabase database);

    /**
     * Unlike SQLCipher, which opens the file with this password as its encryption key, this stub
     * ignores it and opens an unencrypted file through the platform's SQLite.
     */
    public synchronized SQLiteDatabase getWritableDatabase(String password) {
        try {
            return new SQLiteDatabase(helper.getWritableDatabase());
        } catch (android.database.sqlite.SQLiteException e) {
            throw SQLiteDatabase.translate(e);
        }
    }

    public synchronized SQLiteDatabase getReadableDatabase(String password) {
        try {
            return new SQLiteDatabase(helper.getReadableDatabase());
        } catch (android.database.sqlite.SQLiteException e) {
            throw SQLiteDatabase.translate(e);
        }
    }
}
