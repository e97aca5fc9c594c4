/*
 * Copies the device address book into phone_number_table for the current user on a background
 * thread, then fills in encrypted values for rows still marked 'no_data'. syncContacts checks the
 * contacts permission and claims the shared syncRunning flag under the INSTANCE lock. It then
 * derives a dialling prefix, loads the rows already stored, writes every address-book number, and
 * deletes stored rows that were not seen again. encryptStoredNumbers runs after that pass on the
 * same thread. Nothing in this class clears the flag except resetSyncFlag, which must be called
 * before another sync can start.
 */
package app.contacts;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;

import app.db.SqliteWrapper;
import app.storage.Log;
import app.util.AppUtils;


import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.android.permission.PermissionManager;
import com.veldevo.welvorix.core.MainUserData;

import java.util.ArrayList;
import java.util.HashMap;

import net.sqlcipher.database.SQLiteDatabase;

public class ContactSync {
    /**
     * A shared instance whose monitor guards syncRunning; the worker thread also calls its
     * encryptStoredNumbers.
     */
    public static final ContactSync INSTANCE = new ContactSync();
    /**
     * True once a sync has been claimed; syncContacts returns early while it is set.
     */
    public static boolean syncRunning = false;

    /**
     * Clears the flag under the same lock that syncContacts uses to test and set it.
     */
    public static void resetSyncFlag() {
        synchronized (INSTANCE) {
            syncRunning = false;
        }
    }

    public static void syncContacts(final Context context) {
        // Without the contacts permission nothing runs and the flag is left untouched.
        if (!PermissionManager.hasPermission(context, PermissionManager.PERMISSION.CONTACTS)) {
            return;
        }
        // The test and the set happen under one lock, so two concurrent callers cannot both start
        // a worker.
        synchronized (INSTANCE) {
            if (syncRunning) {
                return;
            }
            syncRunning = true;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                Context appContext = context;
                SqliteWrapper sqliteWrapper = SqliteWrapper.getInstance();
                // An empty SIM country skips the SIM lookup and falls through to the locale lookup
                // below.
                String simCountryIso = ((TelephonyManager) appContext.getSystemService("phone")).getSimCountryIso().toLowerCase();
                // Dialling prefix from R.array.CountryCodes, matched by SIM country first, then by locale
                String countryCode = "";
                if (!simCountryIso.isEmpty()) {
                    String[] countryCodes = appContext.getResources().getStringArray(R.array.CountryCodes);
                    for (String entry : countryCodes) {
                        // Each entry is split on "->", and the part after it is prefixed with "+";
                        // for example, "xx->12" gives "+12".
                        String[] parts = entry.split("->");
                        if (parts[0].trim().equals(simCountryIso.trim())) {
                            countryCode = AppUtils.newBuilderWith("+").append(parts[1]).toString();
                            break;
                        }
                    }
                }
                // If neither the SIM nor the locale matches, countryCode stays empty, and a
                // leading zero is simply dropped below.
                if (countryCode.isEmpty()) {
                    String localeCode = MainUserData.getInstance().locale.getLocaleCode().toLowerCase();
                    String[] countryCodes = appContext.getResources().getStringArray(R.array.CountryCodes);
                    for (String entry : countryCodes) {
                        String[] parts = entry.split("->");
                        if (parts[0].trim().equals(localeCode)) {
                            countryCode = AppUtils.newBuilderWith("+").append(parts[1]).toString();
                            break;
                        }
                    }
                }
                ContentResolver contentResolver = appContext.getContentResolver();
                // The null projection returns all columns; display_name and _id are then looked up
                // by name.
                Cursor contactsCursor = contentResolver.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
                // Starts as every row stored for this user; numbers found again are removed,
                // leaving only those to delete.
                ArrayList<ContactEntry> storedEntries = new ArrayList<>();
                SQLiteDatabase database = sqliteWrapper.openReadableDatabase(appContext);
                if (database != null) {
                    // Rows are filtered by as_whom to the current user id, so other users' numbers
                    // never enter the delete list.
                    Cursor storedCursor = database.rawQuery(AppUtils.appendLongString(AppUtils.newBuilderWith("SELECT name, phone_number, identifier FROM phone_number_table WHERE as_whom = "),
                            MainUserData.getInstance().userId, " ORDER BY updated_at ASC;"), null);
                    if (storedCursor != null) {
                        // moveToFirst returns false on an empty result, so the loop body is
                        // skipped.
                        for (boolean moveToFirst = storedCursor.moveToFirst(); moveToFirst; moveToFirst = storedCursor.moveToNext()) {
                            storedEntries.add(new ContactEntry(storedCursor.getString(0), storedCursor.getString(1), storedCursor.getString(2)));
                        }
                        storedCursor.close();
                    }
                }
                // With a null or empty contacts cursor, nothing is written, deleted or encrypted
                // in this run.
                if (contactsCursor != null && contactsCursor.moveToFirst()) {
                    try {
                        do {
                            String displayName = contactsCursor.getString(contactsCursor.getColumnIndex("display_name"));
                            String contactId = contactsCursor.getString(contactsCursor.getColumnIndex("_id"));
                            // Phone rows are fetched separately for each contact _id, so a contact
                            // with several numbers yields several rows.
                            Cursor phoneCursor = contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, "contact_id = ?", new String[]{contactId}, null);
                            if (phoneCursor != null) {
                                while (phoneCursor.moveToNext()) {
                                    String number = phoneCursor.getString(phoneCursor.getColumnIndex("data1"));
                                    // With prefix "+12", the number "030-55" becomes "+1230-55",
                                    // and the dashes are then removed to give "+123055".
                                    if (number.startsWith("0")) {
                                        number = countryCode + number.substring(1);
                                    }
                                    // Numbers still without a plus, including those given an empty
                                    // prefix, get one, so every number written here starts with
                                    // "+".
                                    if (!number.startsWith("+")) {
                                        number = "+" + number;
                                    }
                                    String normalizedNumber = number.replaceAll("-", "");
                                    // The same normalised value is written and then removed from
                                    // the list, so matching uses the stored form.
                                    sqliteWrapper.addPhoneNumber(appContext, displayName, normalizedNumber, contactId);
                                    // ArrayList.remove drops only the first entry whose name,
                                    // number and id all match.
                                    storedEntries.remove(new ContactEntry(displayName, normalizedNumber, contactId));
                                }
                                phoneCursor.close();
                            }
                        } while (contactsCursor.moveToNext());
                        contactsCursor.close();
                        // Whatever is left was not found in the address book any more
                        sqliteWrapper.deletePhoneNumbers(appContext, storedEntries);
                        // Reached only after a full pass without exceptions, and it runs on this
                        // same worker thread.
                        ContactSync.INSTANCE.encryptStoredNumbers(appContext);
                    } catch (Exception e) {
                        // A failure anywhere in the pass skips both the delete and the encryption
                        // steps.
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    public ContactSync() {
    }

    /**
     * Collects the distinct, non-empty numbers of active rows still marked 'no_data', hashes each
     * one through the native helper, and writes the results back in one transaction.
     */
    public final void encryptStoredNumbers(final Context context) {
        SqliteWrapper sqliteWrapper = SqliteWrapper.getInstance();
        ArrayList<String> phoneNumbers = new ArrayList<>();
        SQLiteDatabase database = sqliteWrapper.openReadableDatabase(context);
        if (database != null) {
            Cursor cursor = database.rawQuery(AppUtils.appendLongString(AppUtils.newBuilderWith("SELECT phone_number FROM phone_number_table WHERE ( deactive = 0 AND encrypted_phone_number = 'no_data' AND as_whom = "),
                    MainUserData.getInstance().userId, " ) ORDER BY name ASC;"), null);
            if (cursor != null) {
                for (boolean moveToFirst = cursor.moveToFirst(); moveToFirst; moveToFirst = cursor.moveToNext()) {
                    String phoneNumber = cursor.getString(0);
                    // The contains check keeps each number once, so duplicate rows share a single
                    // native call; it is a linear scan for each row.
                    if (phoneNumber != null && !phoneNumber.isEmpty() && !phoneNumbers.contains(phoneNumber)) {
                        phoneNumbers.add(phoneNumber);
                    }
                }
                cursor.close();
            }
        }
        if (Log.isEnabled()) {
            Log.warn("PhoneNumberEncrypter", AppUtils.newBuilderWith("getEncryptedPhoneNumber : ").append(phoneNumbers.size()).toString());
        }
        if (!phoneNumbers.isEmpty()) {
            // Keyed by the plain number, so one UPDATE covers every row of this user holding that
            // number.
            HashMap<String, String> encryptedNumbers = new HashMap<>();
            for (String phoneNumber : phoneNumbers) {
                encryptedNumbers.put(phoneNumber, AppUtils.welvorixNative.getHashedTextEncrypter(phoneNumber));
            }
            if (Log.isEnabled()) {
                Log.debug("[DEBUG]", "setEncryptedPhoneNumbers");
            }
            if (!encryptedNumbers.isEmpty()) {
                SQLiteDatabase writableDatabase = sqliteWrapper.openWritableDatabase(context);
                if (writableDatabase != null) {
                    try {
                        // All updates share one transaction; if any statement throws,
                        // setTransactionSuccessful is skipped and endTransaction rolls everything
                        // back.
                        writableDatabase.beginTransactionWithListener(new SqliteWrapper.EmptyTransactionListener());
                        for (String phoneNumber : encryptedNumbers.keySet()) {
                            // Single quotes are doubled inside the literals, so the value a'b is
                            // written as 'a''b'.
                            String sql = "UPDATE phone_number_table SET encrypted_phone_number = '"
                                    + encryptedNumbers.get(phoneNumber).replaceAll("'", "''") + "' WHERE phone_number = '"
                                    + phoneNumber.replaceAll("'", "''") + "' AND as_whom = " + MainUserData.getInstance().userId + ";";
                            if (Log.isEnabled()) {
                                Log.debug("[DEBUG]", "execSQL:" + sql);
                            }
                            writableDatabase.execSQL(sql);
                        }
                        writableDatabase.setTransactionSuccessful();
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        // Runs even after a caught failure, so the transaction is always closed.
                        writableDatabase.endTransaction();
                    }
                }
            }
        }
    }
}
