package net.sqlcipher.database;

/**
 * Stand-in for SQLCipher for Android (net.sqlcipher.database): SQLCipher's native libraries do not load on
 * this machine, so its classes hand on to android.database.sqlite. The listener is told when a transaction
 * begins, commits or rolls back.
 */
public interface SQLiteTransactionListener {
    void onBegin();

    void onCommit();

    void onRollback();
}
