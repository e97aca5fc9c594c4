package net.sqlcipher.database;

/**
 * Stand-in for SQLCipher for Android (net.sqlcipher.database): the database file could not be read or written.
 * The stand-in turns android.database.sqlite's SQLiteDiskIOException into this one.
 */
public class SQLiteDiskIOException extends SQLiteException {
    public SQLiteDiskIOException(String message, Throwable cause) {
        super(message, cause);
    }
}
