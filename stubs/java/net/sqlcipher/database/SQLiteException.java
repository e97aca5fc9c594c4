package net.sqlcipher.database;

import android.database.SQLException;

/**
 * Stand-in for SQLCipher for Android (net.sqlcipher.database): thrown when opening or using a database fails.
 * The stand-in turns android.database.sqlite's SQLiteException into this one.
 */
public class SQLiteException extends SQLException {
    public SQLiteException(String message) {
        super(message);
    }

    public SQLiteException(String message, Throwable cause) {
        super(message, cause);
    }
}
