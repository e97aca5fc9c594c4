package net.sqlcipher.database;

import android.content.Context;
import android.database.Cursor;

/**
 * Stand-in for SQLCipher for Android (net.sqlcipher.database): SQLCipher's native libraries do not load on
 * this machine, so each call hands on to an android.database.sqlite.SQLiteDatabase (the platform's SQLite).
 * The key given when opening is accepted and not used: the file is written unencrypted.
 */
public class SQLiteDatabase {
    private final android.database.sqlite.SQLiteDatabase database;

    SQLiteDatabase(android.database.sqlite.SQLiteDatabase database) {
        this.database = database;
    }

    /**
     * SQLCipher loads its native libraries here. The platform's SQLite needs no loading: this only checks
     * that it answers, with an in-memory database.
     */
    public static void loadLibs(Context context) {
        // A failure here surfaces as this package's SQLiteException. In SQLCipher, loadLibs loads
        // native libraries with System.loadLibrary, whose failure is an UnsatisfiedLinkError.
        try {
            android.database.sqlite.SQLiteDatabase.create(null).close();
        } catch (android.database.sqlite.SQLiteException e) {
            throw translate(e);
        }
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        try {
            return database.rawQuery(sql, selectionArgs);
        } catch (android.database.sqlite.SQLiteException e) {
            throw translate(e);
        }
    }

    public void execSQL(String sql) {
        try {
            database.execSQL(sql);
        } catch (android.database.sqlite.SQLiteException e) {
            throw translate(e);
        }
    }

    public void execSQL(String sql, Object[] bindArgs) {
        try {
            database.execSQL(sql, bindArgs);
        } catch (android.database.sqlite.SQLiteException e) {
            throw translate(e);
        }
    }

    public void beginTransactionWithListener(final SQLiteTransactionListener listener) {
        database.beginTransactionWithListener(new android.database.sqlite.SQLiteTransactionListener() {
            @Override
            public void onBegin() {
                listener.onBegin();
            }

            @Override
            public void onCommit() {
                listener.onCommit();
            }

            @Override
            public void onRollback() {
                listener.onRollback();
            }
        });
    }

    public void setTransactionSuccessful() {
        database.setTransactionSuccessful();
    }

    public void endTransaction() {
        try {
            database.endTransaction();
        } catch (android.database.sqlite.SQLiteException e) {
            throw translate(e);
        }
    }

    public int getVersion() {
        return database.getVersion();
    }

    /**
     * Only disk I/O errors keep their own type here. Constraint, full-disk and other specific
     * errors all become a plain SQLiteException, where SQLCipher throws its matching subclasses.
     */
    static SQLiteException translate(android.database.sqlite.SQLiteException e) {
        if (e instanceof android.database.sqlite.SQLiteDiskIOException) {
            return new SQLiteDiskIOException(e.getMessage(), e);
        }
        return new SQLiteException(e.getMessage(), e);
    }
}
