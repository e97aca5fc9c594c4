/*
 * The context always comes from BaseApplication.instance, and every method that touches storage
 * returns early when that context is null. Stored icon and curtain paths are read from
 * curtain_path_table by id, PATH_TYPE value and as_whom, the current user id. Posts and settings
 * are written through SqliteWrapper.
 */
package app.chat;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import app.callback.ChatLogListener;
import app.callback.MarkerD;
import app.db.SqliteWrapper;
import app.storage.Log;

import com.veldevo.welvorix.android.BaseApplication;
import com.veldevo.welvorix.android.task.main.user.CommonVariable;
import com.veldevo.welvorix.core.MainUserData;
import com.veldevo.welvorix.core.data.ChatLogData;

import java.util.ArrayList;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * The application's handler of link and content events: it gives the logic the app's context,
 * keeps downloaded icons and their paths, stores posts that arrive for any room and tells the
 * user about files that can no longer be fetched. One instance lives in BaseApplication.
 */
public class ChatEventHandler implements MarkerD, ChatLogListener {

    /**
     * Types of the rows of curtain_path_table: room curtain, room icon, user icon.
     */
    public static final int PATH_TYPE_CURTAIN = 0;
    public static final int PATH_TYPE_ROOM_ICON = 1;
    public static final int PATH_TYPE_USER_ICON = 2;

    /**
     * Kept in memory and starting as true; setNotificationEnabled also writes it to the
     * "Notification" system setting.
     */
    public boolean notificationEnabled = true;

    public Context getContext() {
        return BaseApplication.instance;
    }

    public Context getAppContext() {
        Context context = getContext();
        // Null when the application instance is not set yet, so every caller checks for null
        // before touching storage.
        return context == null ? null : context.getApplicationContext();
    }

    /**
     * Keeps a downloaded icon under the id it belongs to, and the server path it came from, so it
     * is downloaded again only when the path changes. Without bytes nothing is stored.
     */
    public void saveRoomIcon(long id, String path, byte[] bytes) {
        if (bytes == null) {
            return;
        }
        Context context = getAppContext();
        // The path is written only when saveUtilData reports success, a context exists and the
        // path is non-null.
        if (CommonVariable.getInstance().saveUtilData(id, bytes) && context != null && path != null) {
            SqliteWrapper.getInstance().setUserIconPath(context, id, path);
        }
    }

    public String getCachedUserIconPath(long userId) {
        return getStoredPath(userId, PATH_TYPE_USER_ICON);
    }

    public String getCachedRoomIconPath(long roomId) {
        return getStoredPath(roomId, PATH_TYPE_ROOM_ICON);
    }

    public String getCachedCurtainPath(long roomId) {
        return getStoredPath(roomId, PATH_TYPE_CURTAIN);
    }

    private String getStoredPath(long id, int type) {
        Context context = getAppContext();
        if (context == null) {
            return null;
        }
        SQLiteDatabase database = SqliteWrapper.getInstance().openReadableDatabase(context);
        if (database == null) {
            return null;
        }
        // Filtering by as_whom means each account on the device reads only its own paths; LIMIT 1
        // takes the first match.
        Cursor cursor = database.rawQuery("SELECT img_path FROM curtain_path_table WHERE room_id = ? AND type = ?"
                        + " AND as_whom = ? LIMIT 1;",
                new String[]{String.valueOf(id), String.valueOf(type), String.valueOf(MainUserData.getInstance().userId)});
        if (cursor == null) {
            return null;
        }
        try {
            // No row gives null, just like a missing context, database or cursor; the finally
            // block closes the cursor in every case.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * The user's choice to be notified at all, as the server keeps it.
     */
    public void setNotificationEnabled(boolean enabled) {
        notificationEnabled = enabled;
        // The in-memory field is set first, so the value holds for this run even without a
        // context.
        Context context = getAppContext();
        if (context != null) {
            SqliteWrapper.getInstance().setSystemSettingValue(context, "Notification", enabled);
        }
    }

    /**
     * Posts of any room that came over the link are kept in the chat log store.
     */
    @Override
    public void onChatLogsReceived(ArrayList<ChatLogData> chatLogs) {
        Context context = getAppContext();
        if (context == null) {
            return;
        }
        SqliteWrapper store = SqliteWrapper.getInstance();
        for (ChatLogData chatLog : chatLogs) {
            // A post whose room id and post id are already stored is skipped, so a post received
            // twice is kept only once.
            if (store.getChatLog(context, chatLog.getRoomId(), chatLog.getPostId()) == null) {
                store.addChatData(context, chatLog);
            }
        }
    }

    /**
     * A file post's data is gone from every peer: the user is told.
     */
    @Override
    public void notifyFileDataNone(long roomId, int postId, final int messageResId) {
        if (Log.isEnabled()) {
            // Logging comes before the context check, so the warning is written even when no toast
            // can be shown.
            Log.warn("ChatEventHandler", "file data none roomId:" + roomId + " postId:" + postId);
        }
        final Context context = getAppContext();
        if (context == null) {
            return;
        }
        // Posted to the main looper, so the toast is shown on the UI thread whichever thread calls
        // this method.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, messageResId, Toast.LENGTH_LONG).show();
            }
        });
    }
}
