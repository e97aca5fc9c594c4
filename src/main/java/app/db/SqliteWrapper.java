/*
 * Keeps the app's local SQLite store, encrypted through SQLCipher, of rooms, friends, chat posts,
 * stamps, contact numbers, settings and saved file paths, and gives the rest of the app one object
 * with a method per read or write. Callers reach it through getInstance, which first makes sure
 * the static database password is set. Each method then opens a readable or writable handle from
 * the shared DatabaseHelper, runs one or a few statements and turns the rows into app data objects
 * or fixed fallback values. Most statements limit rows to as_whom equal to the current user id
 * from MainUserData, so rows stored under one user id stay out of another's results. Most writes
 * go through execSql, which gives each statement its own transaction and reports failure as false.
 * The chat-post queries share two builders of SQL fragments: one hides expired or deleted posts
 * and one leaves out certain post types.
 */
package app.db;

import android.content.Context;
import android.database.Cursor;

import app.contacts.ContactEntry;
import app.welvorix.data.PlaybackState;
import app.welvorix.data.IdRange;
import app.net.ImageRequest;
import app.net.ApiEndpoints;
import app.net.PostRequest;
import app.net.RequestFactory;
import app.storage.Log;
import app.ui.common.EmptyPlaceholder;
import app.ui.common.LoginDataExceptionListener;
import app.util.AppUtils;


import com.veldevo.welvorix.core.DetailRoomData;
import com.veldevo.welvorix.core.MainUserData;
import com.veldevo.welvorix.core.RoomData;
import com.veldevo.welvorix.core.StampData;
import com.veldevo.welvorix.core.SummaryData;
import com.veldevo.welvorix.core.data.ChatLogData;
import com.veldevo.welvorix.core.data.UserData;
import com.veldevo.welvorix.core.logic.LoginLogic;
import com.veldevo.welvorix.core.logic.SettingRoomLogic;
import com.veldevo.welvorix.core.userdata.LoginInfo;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteDiskIOException;
import net.sqlcipher.database.SQLiteException;
import net.sqlcipher.database.SQLiteOpenHelper;
import net.sqlcipher.database.SQLiteTransactionListener;

public class SqliteWrapper {
    /**
     * Created lazily by getInstance. The class has no instance fields, so this object holds no
     * state of its own; everything it works on lives in the statics and in the database file.
     */
    public static SqliteWrapper instance;
    /**
     * Key passed to SQLCipher on every open. Volatile so the polling loop in getInstance sees a
     * value written by another thread. While it is null or empty, openReadableDatabase and
     * openWritableDatabase return null, and the methods that open the database fall back to their
     * empty or default results.
     */
    public static volatile String sqlitePassword;

    /**
     * Blocks the calling thread until sqlitePassword is non-null. When no stored password is
     * found, it sends a request and then polls every 100 ms. The loop ends when some other code
     * assigns sqlitePassword or the waiting thread is interrupted, so it must not be called on a
     * thread that code needs in order to run.
     */
    public static synchronized SqliteWrapper getInstance() {
        if (instance == null) {
            instance = new SqliteWrapper();
        }

        // Once a non-null password is held, later calls skip this whole block and return at once.
        if (sqlitePassword == null) {
            // Loads the saved login info to read the stored database password from it.
            LoginLogic loginLogic = new LoginLogic(new EmptyPlaceholder(), new LoginDataExceptionListener());
            loginLogic.load();

            LoginInfo loginInfo = loginLogic.getLoginInfo();
            sqlitePassword = (loginInfo != null) ? loginInfo.getSqlitePassword() : null;

            // An empty stored password is handled the same as a missing one: it is reset to null
            // so the loop below waits for a real value.
            if ((sqlitePassword == null) || sqlitePassword.isEmpty()) {
                sqlitePassword = null;
                if (Log.isEnabled()) Log.warn("SQLiteWrapper", "getPass()");
                // パスワードを取得。
                PostRequest request = RequestFactory.createPostRequest(new SqlitePassCallback());
                ImageRequest endpoint = ApiEndpoints.DEFAULT_ENDPOINT;
                // Starts the request whose callback is a SqlitePassCallback. The loop below takes
                // no part in that work; it only watches the field.
                request.execute(endpoint, "no_data");
                // コールバックでパスワードが設定されるまで待つ。
                while (sqlitePassword == null) {
                    try {
                        if (Log.isEnabled()) Log.warn("SQLiteWrapper", "getPass wait...");
                        Thread.sleep(100L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
            }
        }

        return instance;
    }

    /**
     * Looks for the room that the query treats as the one-to-one room with a friend: openness 2,
     * position 0, and a name made of the two user ids joined by a comma in either order. For
     * current user 10 and friend 20 the names tested are '10,20' and '20,10'. Returns -1 when no
     * row matches or the database can't be opened.
     */
    public long findPrivateRoomId(Context context, long friendUserId) {
        SQLiteDatabase database = openReadableDatabase(context);
        if (database == null) return -1L;

        // The ids are numbers written straight into the text, so the quoted name literal is built
        // from them and no escaping is needed.
        StringBuilder query = new StringBuilder("SELECT room_id FROM room_table WHERE ( openness = 2 AND position = 0 AND (name = '");
        query.append(MainUserData.getInstance().userId);
        query.append(",").append(friendUserId).append("' OR name = '");
        query.append(friendUserId).append(",").append(MainUserData.getInstance().userId).append("') ");
        query.append("AND as_whom = ").append(MainUserData.getInstance().userId).append(") LIMIT 1;");

        Cursor cursor = database.rawQuery(query.toString(), null);

        if (cursor == null) return -1L;

        long roomId = cursor.moveToFirst() ? cursor.getLong(0) : -1L;
        cursor.close();

        return roomId;
    }

    /**
     * Reads one room row of the current user into a DetailRoomData. The null result also serves as
     * the "room not stored" test for hasRoomData, getRoomName and the setters that check before
     * they update.
     */
    public DetailRoomData getDetailRoomData(Context context, long roomId) {
        SQLiteDatabase database = openReadableDatabase(context);
        if (database == null) return null;

        String query = "SELECT id_text,name,gist,openness,limit_client,post_id,post_at,position,notify_enabled,hero_notification,hero_mode,high_quality FROM room_table WHERE (room_id = "
                + roomId + " AND as_whom = " + MainUserData.getInstance().userId + ") LIMIT 1;";
        Cursor cursor = database.rawQuery(query, null);

        if (cursor == null) return null;

        // These defaults apply when no row matches. Because the name then stays empty, the method
        // returns null in that case.
        String  idText = "";
        String  name = "";
        String  gist = "";
        int     openness = 0;
        int     limitClient = -1;
        int     postId = 0;
        long    postAt = 0L;
        int     position = 0;
        int     rawNotifyEnabled = 1;
        int     rawHeroNotification = 0;
        boolean heroMode = false;
        boolean highQuality = false;

        if (cursor.moveToFirst()) {
            idText              = cursor.getString(0);
            name                = cursor.getString(1);
            gist                = cursor.getString(2);
            openness            = cursor.getInt(3);
            limitClient         = cursor.getInt(4);
            postId              = cursor.getInt(5);
            postAt              = cursor.getLong(6);
            position            = cursor.getInt(7);
            rawNotifyEnabled    = cursor.getInt(8);
            rawHeroNotification = cursor.getInt(9);
            // hero_mode and high_quality are stored as 0/1 integers; any stored value other than 1
            // reads as false.
            heroMode            = cursor.getInt(10) == 1;
            highQuality         = cursor.getInt(11) == 1;
        }

        cursor.close();

        // A row whose name is null or empty is reported as missing, the same as no row at all.
        if ((name != null) && !name.isEmpty()) {
            // notify_enabled and hero_notification are passed on as the raw integers read from the
            // row. Values not read from the table are filled with fixed zeros, false and empty
            // strings.
            return new DetailRoomData(
                    roomId, idText, name, openness, 0, limitClient, postAt, gist, false, highQuality, heroMode, false, "", "",
                    postId, 0, position, rawNotifyEnabled, rawHeroNotification);
        }

        return null;
    }

    /**
     * Runs the full detail query. Any stored room with a non-empty name counts as present.
     */
    public boolean hasRoomData(Context context, long roomId) {
        return getDetailRoomData(context, roomId) != null;
    }

    /**
     * An unknown room, or one stored without a name, gives an empty string.
     */
    public String getRoomName(Context context, long roomId) {
        DetailRoomData data = getDetailRoomData(context, roomId);
        return (data != null) ? data.getName() : "";
    }

    /**
     * Returns -1 both when the room has no row and when the database can't be opened, so callers
     * can't tell the two apart.
     */
    public int getRoomPosition(Context context, long roomId) {
        SQLiteDatabase database = openReadableDatabase(context);
        if (database == null) return -1;

        String query = "SELECT position FROM room_table WHERE (room_id = " + roomId + " AND as_whom = "
                + MainUserData.getInstance().userId + ") LIMIT 1;";
        Cursor cursor = database.rawQuery(query, null);

        if (cursor == null) return -1;

        int position = cursor.moveToFirst() ? cursor.getInt(0) : -1;
        cursor.close();

        return position;
    }

    /**
     * Counts posts by other users that are still new for userId, across rooms at position 0 or 1.
     * A post counts as new while created_at equals updated_at; markChatLogRead breaks that
     * equality by rewriting updated_at. Blocked posts, expired or deleted posts and post types 34,
     * 36 and 52 are left out.
     */
    public int getUnreadChatCount(Context context, long userId) {
        // Taken once so every time comparison in the query uses the same instant.
        long currentTime = System.currentTimeMillis();

        SQLiteDatabase database = openReadableDatabase(context);
        if (database == null) return 0;

        // The LEFT JOIN picks up the room row of the same owner so the room's position can be
        // tested.
        StringBuilder query = new StringBuilder("SELECT count(*) FROM chat_log_table AS A LEFT JOIN room_table AS B ON A.room_id = B.room_id AND A.as_whom = B.as_whom WHERE A.block = 0 AND (B.position = 0 OR B.position = 1)");
        // The A. prefix is required because room_table also has columns named post_at, post_id,
        // block, mask and as_whom, which would make unprefixed names ambiguous in the join.
        query.append(buildDeletionFilter("A.", currentTime, userId));
        query.append(" AND A.post_by != ").append(userId);
        query.append(buildDefaultChatFilter("A."));
        query.append(" AND A.created_at = A.updated_at AND A.as_whom = ").append(userId).append(" ORDER BY A.post_at DESC;");
        Cursor cursor = database.rawQuery(query.toString(), null);

        if (cursor == null) return 0;

        int count = cursor.moveToFirst() ? cursor.getInt(0) : 0;
        cursor.close();

        return count;
    }

    /**
     * Adds one to the room's enter_count and returns the new value by reading it back. Returns 0
     * when either handle can't be opened or when the room has no row; in that case the UPDATE
     * matches nothing and the read finds no row.
     */
    public int incrementEnterCount(Context context, long roomId) {
        SQLiteDatabase database = openWritableDatabase(context);
        if (database == null) return 0;

        // The result of execSql is not checked; when the UPDATE fails, the read below returns the
        // old count.
        execSql(database, "UPDATE room_table SET enter_count = (enter_count + 1) WHERE (room_id = " + roomId
                + " AND as_whom = " + MainUserData.getInstance().userId + ");");

        // The value is read back rather than computed, so the result is what the row actually
        // holds after the update.
        SQLiteDatabase readableDatabase = openReadableDatabase(context);
        if (readableDatabase == null) return 0;

        String query = "SELECT enter_count FROM room_table WHERE (room_id = " + roomId + " AND as_whom = "
                + MainUserData.getInstance().userId + ") LIMIT 1;";
        Cursor cursor = readableDatabase.rawQuery(query, null);

        if (cursor == null) return 0;

        int enterCount = cursor.moveToFirst() ? cursor.getInt(0) : 0;
        cursor.close();

        return enterCount;
    }

    /**
     * Returns true when the user may be recommended. A friend row with block 1, request 1 or
     * relation 0 rules the user out, and so does a row in recommended_user_table, which
     * addUnshowRecommendedUser fills. With no friend row at all, the first check passes.
     */
    public boolean shouldRecommendUser(Context context, long userId) {
        SQLiteDatabase database = openReadableDatabase(context);
        // A database that can't be opened counts as "recommend". A null cursor on the second
        // query, further down, counts as "don't".
        if (database == null) return true;

        String query = "SELECT block, request, relation FROM friend_table WHERE (user_id = " + userId + " AND as_whom = "
                + MainUserData.getInstance().userId + ") LIMIT 1;";
        Cursor cursor = database.rawQuery(query, null);

        if (cursor == null) return true;

        boolean shouldRecommend = true;

        // getInt is evaluated only after moveToFirst succeeded, because && stops at the first
        // false.
        if (cursor.moveToFirst() && (cursor.getInt(0) == 1 || cursor.getInt(1) == 1 || cursor.getInt(2) == 0)) {
            shouldRecommend = false;
        }

        cursor.close();

        if (!shouldRecommend) return false;

        // user_id is compared with a quoted literal here. Because the column has integer affinity,
        // SQLite converts the text to a number before comparing, so '42' still matches the stored
        // 42.
        query = "SELECT id FROM recommended_user_table WHERE (user_id = '" + userId + "' AND as_whom = "
                + MainUserData.getInstance().userId + ") LIMIT 1;";
        cursor = database.rawQuery(query, null);

        if (cursor == null) return false;

        shouldRecommend = !cursor.moveToFirst();
        cursor.close();

        return shouldRecommend;
    }

    /**
     * curtain_path_table holds several kinds of image path, told apart by type. Type 0 rows belong
     * to the room-curtain methods; types 1, 2 and 3 belong to the room-icon, user-icon and
     * invite-URL methods.
     */
    public final boolean hasRoomCurtainPath(Context context, long roomId) {
        SQLiteDatabase database = openReadableDatabase(context);
        if (database == null) return false;

        String query = "SELECT img_path FROM curtain_path_table WHERE (room_id = " + roomId + " AND type = 0 AND as_whom = "
                + MainUserData.getInstance().userId + ") LIMIT 1;";
        Cursor cursor = database.rawQuery(query, null);

        if (cursor == null) return false;

        boolean hasCurtain = cursor.moveToFirst();
        cursor.close();

        return hasCurtain;
    }

    /**
     * Only checks that a delay_time_table row exists; getDelayTimeState reads its fields. room_id
     * is matched against quoted text, which integer affinity still compares as a number.
     */
    public boolean hasDelayTime(Context context, long roomId) {
        SQLiteDatabase database = openReadableDatabase(context);
        if (database == null) return false;

        String query = "SELECT start_time FROM delay_time_table WHERE (room_id = '" + roomId + "' AND as_whom = "
                + MainUserData.getInstance().userId + ") LIMIT 1;";
        Cursor cursor = database.rawQuery(query, null);

        if (cursor == null) return false;

        boolean hasTable = cursor.moveToFirst();
        cursor.close();

        return hasTable;
    }

    /**
     * Checks for the room's type 1 row, the one setRoomIconPath writes.
     */
    public final boolean hasRoomIconPath(Context context, long roomId) {
        SQLiteDatabase database = openReadableDatabase(context);
        if (database == null) return false;

        String query = "SELECT img_path FROM curtain_path_table WHERE (room_id = " + roomId + " AND type = 1 AND as_whom = "
                + MainUserData.getInstance().userId + ") LIMIT 1;";
        Cursor cursor = database.rawQuery(query, null);

        if (cursor == null) return false;

        boolean hasCurtain = cursor.moveToFirst();
        cursor.close();

        return hasCurtain;
    }

    /**
     * User icons reuse the room_id column to hold the user id, with type 2.
     */
    public final boolean hasUserIconPath(Context context, long userId) {
        SQLiteDatabase database = openReadableDatabase(context);
        if (database == null) return false;

        String query = "SELECT img_path FROM curtain_path_table WHERE (room_id = " + userId + " AND type = 2 AND as_whom = "
                + MainUserData.getInstance().userId + ") LIMIT 1;";
        Cursor cursor = database.rawQuery(query, null);

        if (cursor == null) return false;

        boolean hasCurtain = cursor.moveToFirst();
        cursor.close();

        return hasCurtain;
    }

    /**
     * Returns true when any friend_table row exists for this user; the value stored in the name
     * column is not checked.
     */
    public boolean hasFriendName(Context context, long userId) {
        SQLiteDatabase database = openReadableDatabase(context);
        if (database == null) return false;

        String query = "SELECT name FROM friend_table WHERE (user_id = " + userId + " AND as_whom = "
                + MainUserData.getInstance().userId + ") LIMIT 1;";
        Cursor cursor = database.rawQuery(query, null);

        if (cursor == null) return false;

        boolean hasFriend = cursor.moveToFirst();
        cursor.close();

        return hasFriend;
    }

    /** Whether I have sent this user a friend request (request = 1) myself. */
    public boolean isFriendRequested(Context context, long userId) {
        SQLiteDatabase database = openReadableDatabase(context);
        if (database == null) return false;

        // The ids are bound as strings. Integer affinity on user_id and as_whom turns them back
        // into numbers for the comparison.
        Cursor cursor = database.rawQuery("SELECT request FROM friend_table WHERE (user_id = ? AND as_whom = ?) LIMIT 1;",
                new String[] { String.valueOf(userId), String.valueOf(MainUserData.getInstance().userId) });
        if (cursor == null) return false;

        boolean requested = cursor.moveToFirst() && (cursor.getInt(0) == 1);
        cursor.close();

        return requested;
    }

    /**
     * Stores one chat post for the current user, then runs follow-ups. It marks the post blocked
     * if its poster is blocked. A type 34 post clears the post it names, and any other post is
     * cleared if an earlier type 34 post already names it. Finally the room's latest post id and
     * time move forward. Returns only whether the insert ran; the follow-ups' results are not
     * reported.
     */
    public boolean addChatData(Context context, ChatLogData data) {
        SQLiteDatabase database = openWritableDatabase(context);
        if (database == null) return false;

        long currentTime = System.currentTimeMillis();

        // OR REPLACE is chosen only for a masked post with non-empty content. Such a post
        // overwrites an existing row with the same room, post id and post time (the table's unique
        // key). Any other post leaves an existing row as it is.
        String repl = (data.isMask() && !data.getPostContent().isEmpty()) ? "OR REPLACE " : "OR IGNORE ";

        StringBuilder query = new StringBuilder();
        query.append("INSERT ");
        query.append(repl);
        query.append("INTO ");
        query.append("chat_log_table");
        query.append(" (room_id, post_id, post_type, post_by, post_name, post_at, content, created_at, updated_at, as_whom, text_size, deletion_reservation_time, deletion_type, source_user_id, source_user_name, deleted, mask)");
        query.append(" VALUES ( ");
        query.append(data.getRoomId());
        query.append(", ");
        query.append(data.getPostId());
        query.append(", ");
        query.append(data.getPostType());
        query.append(", ");
        query.append(data.getPostBy());
        query.append(", '");
        // Text values go inside single quotes with each quote doubled, so it's becomes 'it''s' in
        // the SQL.
        query.append(data.getPostUserName().replaceAll("'", "''"));
        query.append("', ");
        query.append(data.getPostAt());
        query.append(", '");
        query.append(data.getPostContent().replaceAll("'", "''"));
        query.append("',");
        // created_at and updated_at start equal. The new-post counts rely on this equality until
        // markChatLogRead changes updated_at.
        query.append(currentTime);
        query.append(",");
        query.append(currentTime);
        query.append(",");
        query.append(MainUserData.getInstance().userId);
        query.append(",");
        query.append(data.getTextSize());
        query.append(", ");
        query.append(data.getDeletionReservationTime());
        query.append(", ");
        query.append(data.getDeletionType());
        query.append(", ");
        query.append(data.getSourceUserId());
        query.append(", '");
        query.append(data.getSourceUserName().replaceAll("'", "''"));
        query.append("', ");
        query.append(data.isDeleted() ? 1 : 0);
        query.append(", ");
        query.append(data.isMask() ? 1 : 0);
        query.append(" );");

        String sql = query.toString();
        if (Log.isEnabled()) Log.debug("SQLiteWrapper", "addChatData: sql:" + sql);
        // With OR IGNORE, a post that is already stored still counts as success, so the follow-ups
        // below also run for a repeated post.
        boolean result = execSql(database, sql);

        if (result) {
            // The blocked check and this UPDATE run in their own transactions, after the insert
            // has been committed.
            if (isFriendBlocked(context, data.getPostBy())) {
                SQLiteDatabase writableDatabase = openWritableDatabase(context);
                if (writableDatabase != null) {
                    execSql(writableDatabase, "UPDATE chat_log_table SET block = 1 WHERE (room_id = " + data.getRoomId()
                            + " AND post_id = " + data.getPostId() + " AND as_whom = " + MainUserData.getInstance().userId + ");");
                }
            }

            // For a type 34 post, clearInviteChatLog parses the content as another post's id and
            // clears that post.
            if (data.getPostType() == 34) {
                clearInviteChatLog(context, data);
            } else if (data.getPostType() != 34) {
                // この投稿を参照する post_type 34 の投稿が既にあれば、内容を消す。
                boolean referenceExists = false;
                SQLiteDatabase db = openReadableDatabase(context);
                if (db != null) {
                    // Looks in the same room for a type 34 post whose content is this post's id.
                    // If one arrived earlier, this post is emptied and marked deleted, the same
                    // change clearInviteChatLog would have made had this post been stored first.
                    Cursor c = db.rawQuery("SELECT created_at FROM chat_log_table WHERE room_id = " + data.getRoomId()
                            + " AND post_type = " + 34 + " AND content = '" + data.getPostId() + "' AND as_whom = "
                            + MainUserData.getInstance().userId + " LIMIT 1;", null);
                    if (c != null) {
                        referenceExists = c.moveToFirst();
                        c.close();
                    }
                }

                if (referenceExists) {
                    db = openWritableDatabase(context);
                    if (db != null) {
                        execSql(db, "UPDATE chat_log_table SET content = '', deleted = 1 WHERE room_id = " + data.getRoomId()
                                + " AND post_id = " + data.getPostId() + " AND as_whom = " + MainUserData.getInstance().userId + ";");
                    }
                }
            }

            // The room's post_id and post_at are moved only to a higher post id, so a post that
            // arrives late can't move them back.
            final long   roomId = data.getRoomId();
            final int    postId = data.getPostId();
            final long   postAt = data.getPostAt();

            SQLiteDatabase db = openReadableDatabase(context);
            if (db != null) {
                // When the room has no row, MAX gives NULL and getInt reads it as 0. Any positive
                // post id then counts as newer, but the UPDATE below matches no row.
                Cursor c = db.rawQuery("SELECT MAX(post_id) FROM room_table WHERE room_id = " + roomId + " AND as_whom = "
                        + MainUserData.getInstance().userId + " LIMIT 1;", null);
                if (c != null) {
                    boolean updated = false;
                    if (c.moveToFirst()) {
                        // Example: with 120 stored, post 121 updates the room, while post 119
                        // leaves it as it is.
                        updated = (postId > c.getInt(0));
                    }
                    c.close();

                    if (updated) {
                        if (Log.isEnabled()) Log.log("SQLiteWrapper", "updateRoomPostInfo: roomId:" + roomId + " postId:" + postId + " postAt:" + postAt);
                        SQLiteDatabase writableDatabase = openWritableDatabase(context);
                        if (writableDatabase != null) {
                            execSql(writableDatabase, "UPDATE room_table SET post_id = " + postId + ", post_at = " + postAt
                                    + " WHERE (room_id = " + roomId + " AND as_whom = " + MainUserData.getInstance().userId + ");");
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Counts posts by other users in one room that are still new (created_at equals updated_at),
     * not blocked, not expired or deleted, and not of types 34, 36 or 52. A positive postAt also
     * limits the count to posts at or before that time; 0 or less sets no upper bound.
     */
    public long countChatLogsBefore(Context context, long roomId, long postAt) {
        long currentTime = System.currentTimeMillis();
        String postAtFilter = postAt > 0L ? " AND post_at <= " + postAt : "";

        SQLiteDatabase database = openReadableDatabase(context);
        if (database == null) return 0L;

        long                        myUserId = MainUserData.getInstance().userId;
        StringBuilder               builder = new StringBuilder();
        builder.append("SELECT count(*) FROM chat_log_table WHERE room_id = ");
        builder.append(roomId);
        builder.append(buildDeletionFilter(currentTime, myUserId));
        builder.append(" AND block = 0 AND post_by != ").append(myUserId);
        builder.append(postAtFilter);
        builder.append(buildDefaultChatFilter());
        // A count query returns a single row, so LIMIT 1 changes nothing here.
        builder.append(" AND created_at = updated_at AND as_whom = ").append(myUserId).append(" LIMIT 1;");
        Cursor cursor = database.rawQuery(builder.toString(), null);

        if (cursor == null) return 0L;

        long count = cursor.moveToFirst() ? cursor.getLong(0) : 0L;
        cursor.close();

        return count;
    }

    /**
     * Collects the authors of the room's type 52 posts whose content equals receptCode. Using a
     * set means a user who posted several times counts once in getPosterCount.
     */
    public HashSet<Long> getPosterIds(Context context, long roomId, int receptCode) {
        HashSet<Long> set = new HashSet<>();

        SQLiteDatabase database = openReadableDatabase(context);
        if (database == null) return set;

        // content is a text column, so the code is compared as text: receptCode 7 matches only the
        // exact content '7'.
        String query = "SELECT post_by FROM chat_log_table WHERE (room_id = " + roomId + " AND content = '" + receptCode
                + "' AND post_type = " + 52 + " AND as_whom = " + MainUserData.getInstance().userId + ");";
        Cursor cursor = database.rawQuery(query, null);

        if (cursor == null) return set;

        boolean result = cursor.moveToFirst();
        while (result) {
            set.add((long) cursor.getInt(0));
            result = cursor.moveToNext();
        }
        cursor.close();

        return set;
    }

    /**
     * Returns null instead of throwing when the password is unset or the open fails, so every
     * caller tests for null and falls back. The first open in a process also runs DatabaseHelper's
     * onCreate or onUpgrade, and its onOpen.
     */
    public final SQLiteDatabase openReadableDatabase(Context context) {
        String password = sqlitePassword;
        SQLiteDatabase database = null;
        if (password != null && !password.isEmpty()) {
            SQLiteOpenHelper helper = DatabaseHelper.getInstance(context);
            try {
                database = helper.getReadableDatabase(sqlitePassword);
            } catch (SQLiteException e) {
                e.printStackTrace();
            }
        }
        return database;
    }

    /**
     * Removes the room's rows whose post_id equals one of ChatLogData's two marker values,
     * POST_ID_BEFORE_SEND and POST_ID_SEND_FAILED_NG; their numbers are defined in that class.
     */
    public boolean deleteUnsentChatLogs(Context context, long roomId) {
        SQLiteDatabase database = openWritableDatabase(context);
        if (database == null) return false;

        StringBuilder query = new StringBuilder("DELETE FROM chat_log_table WHERE room_id = ");
        query.append(roomId);
        query.append(" AND (post_id = ");
        query.append(ChatLogData.POST_ID_BEFORE_SEND);
        query.append(" OR post_id = ");
        query.append(ChatLogData.POST_ID_SEND_FAILED_NG);
        query.append(");");

        return execSql(database, query.toString());
    }

    /**
     * Deletes this user's waiting or failed row of the post sent at postAt, once the server has
     * registered the post.
     */
    public boolean deleteUnsentChatLog(Context context, long roomId, long postAt) {
        // There is no null check here because execSql itself returns false for a null handle.
        SQLiteDatabase database = openWritableDatabase(context);
        // Matches the post by room, time and any negative post_id, rather than by one particular
        // marker value.
        return execSql(database, "DELETE FROM chat_log_table WHERE room_id = ? AND post_at = ? AND post_id < 0 AND as_whom = ?;",
                new Object[] { roomId, postAt, MainUserData.getInstance().userId });
    }

    /**
     * Setting updated_at to now makes it differ from created_at. That removes the post from every
     * count that tests created_at = updated_at. For another user's deletion_type 2 post it also
     * starts the expiry clock from this moment, as buildDeletionFilter shows. Returns the post
     * read again afterwards, or null if it is gone or already expired.
     */
    public ChatLogData markChatLogRead(Context context, long roomId, int postId) {
        if (Log.isEnabled()) Log.warn("SQLiteWrapper", "onCompletionResponse: 既読 roomId:" + roomId + " postId:" + postId);

        SQLiteDatabase database = openWritableDatabase(context);
        if (database == null) return null;

        StringBuilder stringBuilder = new StringBuilder("UPDATE chat_log_table SET updated_at = ");
        stringBuilder.append(System.currentTimeMillis());
        stringBuilder.append(" WHERE (room_id = ");
        stringBuilder.append(roomId);
        stringBuilder.append(" AND post_id = ");
        stringBuilder.append(postId);
        stringBuilder.append(" AND as_whom = ").append(MainUserData.getInstance().userId).append(");");
        execSql(database, stringBuilder.toString());

        return getChatLog(context, roomId, postId);
    }

    /**
     * Same fallbacks as openReadableDatabase: null when the password is unset or the open throws
     * an SQLiteException.
     */
    public final SQLiteDatabase openWritableDatabase(Context context) {
        String password = sqlitePassword;
        SQLiteDatabase database = null;
        if (password != null && !password.isEmpty()) {
            SQLiteOpenHelper helper = DatabaseHelper.getInstance(context);
            try {
                database = helper.getWritableDatabase(sqlitePassword);
            } catch (SQLiteException e) {
                e.printStackTrace();
            }
        }
        return database;
    }

    /**
     * Changes only a room that getDetailRoomData can find, so a room stored without a name is
     * skipped like a missing one.
     */
    public void setNotifyEnabled(Context context, long roomId, boolean enable) {
        if (getDetailRoomData(context, roomId) == null) return;

        SQLiteDatabase database = openWritableDatabase(context);
        if (database == null) return;

        execSql(database, "UPDATE room_table SET notify_enabled = " + (enable ? 1 : 0) + " WHERE (room_id = " + roomId
                + " AND as_whom = " + MainUserData.getInstance().userId + ");");
    }

    /**
     * Skips users with no friend row for the current user. With an empty phone number, getUserData
     * looks the user up by id only.
     */
    public void setFriendRequest(Context context, long userId, boolean requesting) {
        if (getUserData(context, userId, "") == null) return;

        SQLiteDatabase database = openWritableDatabase(context);
        if (database == null) return;

        execSql(database, "UPDATE friend_table SET request = " + (requesting ? 1 : 0) + " WHERE (user_id = " + userId
                + " AND as_whom = " + MainUserData.getInstance().userId + ");");
    }

    /**
     * Writes the requested column, which getRequestedFriendCount counts. The request column
     * written by setFriendRequest is a separate one.
     */
    public void setFriendRequested(Context context, long userId, boolean requested) {
        if (getUserData(context, userId, "") == null) return;

        SQLiteDatabase database = openWritableDatabase(context);
        if (database == null) return;

        execSql(database, "UPDATE friend_table SET requested = " + (requested ? 1 : 0) + " WHERE (user_id = " + userId
                + " AND as_whom = " + MainUserData.getInstance().userId + ");");
    }

    /**
     * Returns 0 for a missing room or database, which is also the column's default.
     */
    public long getDeleteTimer(Context context, long roomId) {
        SQLiteDatabase database = openReadableDatabase(context);
        if (database == null) return 0L;

        String query = "SELECT delete_timer FROM room_table WHERE (room_id = " + roomId + " AND as_whom = "
                + MainUserData.getInstance().userId + ") LIMIT 1;";
        Cursor cursor = database.rawQuery(query, null);

        if (cursor == null) return 0L;

        long deleteTimer = cursor.moveToFirst() ? cursor.getLong(0) : 0L;
        cursor.close();

        return deleteTimer;
    }

    /**
     * Returns 0 for a missing room or database, which is also the column's default.
     */
    public int getDeleteType(Context context, long roomId) {
        SQLiteDatabase database = openReadableDatabase(context);
        if (database == null) return 0;

        String query = "SELECT delete_type FROM room_table WHERE (room_id = " + roomId + " AND as_whom = "
                + MainUserData.getInstance().userId + ") LIMIT 1;";
        Cursor cursor = database.rawQuery(query, null);

        if (cursor == null) return 0;

        int deleteType = cursor.moveToFirst() ? cursor.getInt(0) : 0;
        cursor.close();

        return deleteType;
    }

    /**
     * Only a stored 1 reads as favorite; a missing row reads as false.
     */
    public boolean isRoomFavorite(Context context, long roomId) {
        SQLiteDatabase database = openReadableDatabase(context);
        if (database == null) return false;

        String query = "SELECT favorite FROM room_table WHERE (room_id = " + roomId + " AND as_whom = "
                + MainUserData.getInstance().userId + ") LIMIT 1;";
        Cursor cursor = database.rawQuery(query, null);

        if (cursor == null) return false;

        boolean isFavorite = cursor.moveToFirst() && (cursor.getInt(0) == 1);
        cursor.close();

        return isFavorite;
    }

    public boolean isFriendFavorite(Context context, long userId) {
        SQLiteDatabase database = openReadableDatabase(context);
        if (database == null) return false;

        String query = "SELECT favorite FROM friend_table WHERE (user_id = " + userId + " AND as_whom = "
                + MainUserData.getInstance().userId + ") LIMIT 1;";
        Cursor cursor = database.rawQuery(query, null);

        if (cursor == null) return false;

        boolean isFavorite = cursor.moveToFirst() && (cursor.getInt(0) == 1);
        cursor.close();

        return isFavorite;
    }

    /**
     * Returns the stored friend name without looking at nicknames.
     */
    public String getFriendName(Context context, long userId) {
        return getFriendName(context, userId, false);
    }

    /**
     * Returns -1 when nothing could be read; any stored relation value is returned unchanged.
     */
    public int getFriendRelation(Context context, long userId) {
        SQLiteDatabase database = openReadableDatabase(context);
        if (database == null) return -1;

        String query = "SELECT relation FROM friend_table WHERE (user_id = " + userId + " AND as_whom = "
                + MainUserData.getInstance().userId + ") LIMIT 1;";
        Cursor cursor = database.rawQuery(query, null);

        if (cursor == null) return -1;

        int relation = cursor.moveToFirst() ? cursor.getInt(0) : -1;
        cursor.close();

        return relation;
    }

    /**
     * Only a stored 1 counts as enabled, unlike isRoomNotifyEnabled, which accepts any nonzero
     * value.
     */
    public boolean isHeroNotificationEnabled(Context context, long roomId) {
        SQLiteDatabase database = openReadableDatabase(context);
        if (database == null) return false;

        String query = "SELECT hero_notification FROM room_table WHERE (room_id = " + roomId + " AND as_whom = "
                + MainUserData.getInstance().userId + ") LIMIT 1;";
        Cursor cursor = database.rawQuery(query, null);

        if (cursor == null) return false;

        boolean isHeroEnabled = cursor.moveToFirst() && (cursor.getInt(0) == 1);
        cursor.close();

        return isHeroEnabled;
    }

    /**
     * Only a stored 1 counts as hidden; a missing row reads as not hidden.
     */
    public boolean isFriendHidden(Context context, long userId) {
        SQLiteDatabase database = openReadableDatabase(context);
        if (database == null) return false;

        String query = "SELECT hidden FROM friend_table WHERE (user_id = " + userId + " AND as_whom = "
                + MainUserData.getInstance().userId + ") LIMIT 1;";
        Cursor cursor = database.rawQuery(query, null);

        if (cursor == null) return false;

        boolean isHidden = cursor.moveToFirst() && (cursor.getInt(0) == 1);
        cursor.close();

        return isHidden;
    }

    /**
     * Returns the highest post_id stored for the room, with no filter on deletion, post type or
     * marker ids; -1 when the room has no posts.
     */
    public int getLatestPostId(Context context, long roomId) {
        System.currentTimeMillis();

        SQLiteDatabase database = openReadableDatabase(context);
        if (database == null) return -1;

        String query = "SELECT post_id FROM chat_log_table WHERE room_id = " + roomId + " AND as_whom = "
                + MainUserData.getInstance().userId + " ORDER BY post_id DESC LIMIT 1;";

        Cursor cursor = database.rawQuery(query, null);
        if (cursor == null) return -1;

        int postId = cursor.moveToFirst() ? cursor.getInt(0) : -1;
        cursor.close();

        return postId;
    }

    /**
     * Returns the room_table time that addChatData and updateRoomData keep up to date.
     */
    public long getRoomPostAt(Context context, long roomId) {
        SQLiteDatabase database = openReadableDatabase(context);
        if (database == null) return 0L;

        String query = "SELECT post_at FROM room_table WHERE (room_id = " + roomId + " AND as_whom = "
                + MainUserData.getInstance().userId + ") LIMIT 1;";
        Cursor cursor = database.rawQuery(query, null);

        if (cursor == null) return 0L;

        long postAt = cursor.moveToFirst() ? cursor.getLong(0) : 0L;
        cursor.close();

        return postAt;
    }

    /**
     * Returns the room_table id that addChatData moves forward; -1 when it can't be read.
     */
    public int getRoomPostId(Context context, long roomId) {
        SQLiteDatabase database = openReadableDatabase(context);
        if (database == null) return -1;

        String query = "SELECT post_id FROM room_table WHERE (room_id = " + roomId + " AND as_whom = "
                + MainUserData.getInstance().userId + ") LIMIT 1;";
        Cursor cursor = database.rawQuery(query, null);

        if (cursor == null) return -1;

        int postId = cursor.moveToFirst() ? cursor.getInt(0) : -1;
        cursor.close();

        return postId;
    }

    /**
     * Returns the first friend_table row with relation 2 stored under mainUserId, which the caller
     * passes in instead of it being read from MainUserData. Returns null when there is no such
     * row.
     */
    public UserData getPairedUserData(Context context, long mainUserId) {
        SQLiteDatabase database = openReadableDatabase(context);
        if (database == null) return null;

        String query = "SELECT * FROM friend_table WHERE (relation = 2 AND as_whom = " + mainUserId + ") LIMIT 1;";
        Cursor cursor = database.rawQuery(query, null);

        if (cursor == null) return null;

        long    userId = -1L;
        String  userName = "";
        String  selfIntroduction = "";
        int     relation = 0;
        String  phoneNumber = null;

        if (cursor.moveToFirst()) {
            // Columns are read by position from SELECT *: 1 user_id, 2 name, 3 self_intro, 4
            // relation, 5 phone_number, following CREATE_FRIEND_TABLE. A column placed before
            // these in the table would shift every index.
            userId = cursor.getLong(1);
            userName = cursor.getString(2);
            selfIntroduction = cursor.getString(3);
            relation = cursor.getInt(4);
            phoneNumber = cursor.getString(5);
        }

        cursor.close();
        if (Log.isEnabled()) {
            new StringBuilder().append(userId).append("getMainUserData").toString();
        }

        // A row whose user_id is -1 is reported as no result.
        return (userId != -1L) ? new UserData(userId, userName, phoneNumber, selfIntroduction, relation) : null;
    }

    /**
     * Reads room_table's mask column; only a stored 1 counts as masked.
     */
    public boolean isRoomMasked(Context context, long roomId) {
        SQLiteDatabase database = openReadableDatabase(context);
        if (database == null) return false;

        String query = "SELECT mask FROM room_table WHERE (room_id = " + roomId + " AND as_whom = "
                + MainUserData.getInstance().userId + ") LIMIT 1;";
        Cursor cursor = database.rawQuery(query, null);

        if (cursor == null) return false;

        boolean isMasked = cursor.moveToFirst() && (cursor.getInt(0) == 1);
        cursor.close();

        return isMasked;
    }

    /**
     * Returns only the first line of the nickname, through the fullText = false overload.
     */
    public String getNickName(Context context, long userId) {
        return getNickName(context, userId, false);
    }

    /**
     * Falls back to true whenever the flag can't be read: no database, no cursor or no row.
     */
    public boolean isRoomNotifyEnabled(Context context, long roomId) {
        SQLiteDatabase database = openReadableDatabase(context);
        if (database == null) return true;

        String query = "SELECT notify_enabled FROM room_table WHERE (room_id = " + roomId + " AND as_whom = "
                + MainUserData.getInstance().userId + ") LIMIT 1;";

        Cursor cursor = database.rawQuery(query, null);
        if (cursor == null) return true;

        // Any nonzero stored value counts as enabled, unlike the == 1 tests used for the other
        // room flags.
        boolean result = !cursor.moveToFirst() || (cursor.getInt(0) != 0);
        cursor.close();

        return result;
    }

    public void setDeleteType(Context context, long roomId, int deleteType) {
        if (getDetailRoomData(context, roomId) == null) return;

        SQLiteDatabase database = openWritableDatabase(context);
        if (database == null) return;

        execSql(database, "UPDATE room_table SET delete_type = " + deleteType + " WHERE (room_id = " + roomId
                + " AND as_whom = " + MainUserData.getInstance().userId + ");");
    }

    /**
     * Empties and marks deleted the room's posts whose deletion time has passed, using the same
     * time rules buildDeletionFilter uses to hide them. Rows are updated rather than removed.
     * Example: a type 1 post with post_at 1,000,000 and a reservation of 60,000 is cleared once
     * currentTime exceeds 1,060,000.
     */
    public boolean deleteExpiredChatLogs(Context context, long roomId) {
        long currentTime = System.currentTimeMillis();

        SQLiteDatabase database = openWritableDatabase(context);
        if (database == null) return false;

        long myUserId = MainUserData.getInstance().userId;
        StringBuilder builder = new StringBuilder();
        // Type 1 counts from post_at. Type 2 counts from post_at for the user's own posts and from
        // updated_at for others' posts. Others' posts qualify only once updated_at differs from
        // created_at, so a post markChatLogRead hasn't touched is never cleared here.
        builder.append(" AND ( (deletion_reservation_time <> 0 AND ( (deletion_type = 1 AND (post_at + deletion_reservation_time) < ");
        builder.append(currentTime);
        builder.append(") OR");
        builder.append(" (deletion_type = ");
        builder.append(2);
        builder.append(" AND ( (post_by = ");
        builder.append(myUserId);
        builder.append(" AND (post_at + deletion_reservation_time) < ").append(currentTime).append(") OR");
        builder.append(" (post_by != ").append(myUserId).append(" AND (updated_at != created_at AND (updated_at + deletion_reservation_time) < ");
        builder.append(currentTime);
        // The trailing OR deleted = 1 also matches rows already marked deleted, so their content
        // is emptied again even when no time rule applies.
        builder.append(") ) ) ) ) ) OR deleted = 1)");

        String query = "UPDATE chat_log_table SET content = '', deleted = 1 WHERE room_id = " + roomId + builder.toString();
        query += " AND as_whom = " + myUserId + ";";

        return execSql(database, query);
    }

    /**
     * Only a stored 1 counts as blocked; a user without a friend row reads as not blocked.
     */
    public boolean isFriendBlocked(Context context, long userId) {
        SQLiteDatabase database = openReadableDatabase(context);
        if (database == null) return false;

        String query = "SELECT block FROM friend_table WHERE (user_id = " + userId + " AND as_whom = "
                + MainUserData.getInstance().userId + ") LIMIT 1;";
        Cursor cursor = database.rawQuery(query, null);

        if (cursor == null) return false;

        boolean isBlocked = cursor.moveToFirst() && (cursor.getInt(0) == 1);
        cursor.close();

        return isBlocked;
    }

    /**
     * Returns null both when no type 0 row is stored and when the database can't be opened.
     */
    public String getRoomCurtainPath(Context context, long roomId) {
        SQLiteDatabase database = openReadableDatabase(context);
        if (database == null) return null;

        String query = "SELECT img_path FROM curtain_path_table WHERE (room_id = " + roomId + " AND type = 0 AND as_whom = "
                + MainUserData.getInstance().userId + ") LIMIT 1;";

        Cursor cursor = database.rawQuery(query, null);
        if (cursor == null) return null;

        String curtainPath = cursor.moveToFirst() ? cursor.getString(0) : null;
        cursor.close();

        return curtainPath;
    }

    /**
     * Counts friend rows with requested = 1 that aren't blocked.
     */
    public long getRequestedFriendCount(Context context) {
        SQLiteDatabase database = openReadableDatabase(context);
        if (database == null) return 0L;

        String query = "SELECT count(*) FROM friend_table WHERE requested = 1 AND block = 0 AND as_whom = "
                + MainUserData.getInstance().userId + " LIMIT 1;";

        Cursor cursor = database.rawQuery(query, null);
        if (cursor == null) return 0L;

        long count = cursor.moveToFirst() ? cursor.getLong(0) : 0L;
        cursor.close();

        return count;
    }

    /**
     * Builds a PlaybackState from the room's delay_time_table row: start and end times, repeat
     * read as true only for 1, and the week value passed on unchanged. Returns null when there is
     * no row.
     */
    public PlaybackState getDelayTimeState(Context context, long roomId) {
        SQLiteDatabase database = openReadableDatabase(context);
        if (database == null) return null;

        String query = "SELECT start_time,end_time,repeat,week FROM delay_time_table WHERE (room_id = '" + roomId
                + "' AND as_whom = " + MainUserData.getInstance().userId + ") LIMIT 1;";
        Cursor cursor = database.rawQuery(query, null);

        if (cursor == null) return null;

        PlaybackState playbackState = null;

        if (cursor.moveToFirst()) {
            long startTime = cursor.getLong(0);
            long stopTime = cursor.getLong(1);
            boolean isRepeat = cursor.getInt(2) == 1;
            int playDay = cursor.getInt(3);

            playbackState = new PlaybackState(roomId, startTime, stopTime, isRepeat, playDay);
        }

        cursor.close();

        return playbackState;
    }

    /**
     * Writes the delay_receive column that isTelreVo reads back.
     */
    public void setTelreVo(Context context, long roomId, boolean enable) {
        if (getDetailRoomData(context, roomId) == null) return;

        SQLiteDatabase database = openWritableDatabase(context);
        if (database == null) return;

        execSql(database, "UPDATE room_table SET delay_receive = " + (enable ? 1 : 0) + " WHERE (room_id = " + roomId
                + " AND as_whom = " + MainUserData.getInstance().userId + ");");
    }

    /**
     * Position 3 takes the room out of getRooms, getUnreadChatCount, getNewChatLogs and
     * hasUnreadChatLogs, which all accept only position 0 or 1.
     */
    public void setRoomPositionRemoved(Context context, long roomId) {
        if (getDetailRoomData(context, roomId) == null) return;

        SQLiteDatabase database = openWritableDatabase(context);
        if (database == null) return;

        execSql(database, "UPDATE room_table SET position = 3 WHERE (room_id = " + roomId + " AND as_whom = "
                + MainUserData.getInstance().userId + ");");
    }

    /**
     * The key is bound as a parameter. String.valueOf passes a null key on as the text 'null'.
     */
    public boolean hasSystemSettingKey(Context context, String key) {
        SQLiteDatabase database = openReadableDatabase(context);
        if (database == null) return false;

        String query = "SELECT value FROM system_setting_table WHERE (key = ? AND as_whom = "
                + MainUserData.getInstance().userId + ") LIMIT 1;";
        Cursor cursor = database.rawQuery(query, new String[] { String.valueOf(key) });

        if (cursor == null) return false;

        boolean hasKey = cursor.moveToFirst();
        cursor.close();

        return hasKey;
    }

    /**
     * Deletes the room's stored posts for the current user instead of just emptying them.
     */
    public boolean deleteRoomChatLogs(Context context, long roomId) {
        return deleteChatLogs(context, roomId, false);
    }

    /**
     * Distinct authors, because getPosterIds collects them into a set.
     */
    public int getPosterCount(Context context, long roomId, int receptCode) {
        return getPosterIds(context, roomId, receptCode).size();
    }

    /**
     * Skips users with no friend row, as the other friend setters do.
     */
    public void setFriendHidden(Context context, long userId, boolean hidden) {
        if (getUserData(context, userId, "") == null) return;

        SQLiteDatabase database = openWritableDatabase(context);
        if (database == null) return;

        execSql(database, "UPDATE friend_table SET hidden = " + (hidden ? 1 : 0) + " WHERE (user_id = " + userId
                + " AND as_whom = " + MainUserData.getInstance().userId + ");");
    }

    /**
     * Looks a friend up by user id when one is given, otherwise by phone number. Returns null when
     * both are missing, when no row matches, or when the row has neither an id nor a number.
     */
    public UserData getUserData(Context context, long userId, String phoneNumber) {
        if (userId == -1L && (phoneNumber == null || phoneNumber.isEmpty())) {
            if (Log.isEnabled()) Log.debug("Database", "getUserData invalid data");
            return null;
        }

        SQLiteDatabase database = openReadableDatabase(context);
        if (database == null) return null;

        // The id is numeric and written into the SQL; the phone number is bound as a parameter
        // instead.
        String query = (userId != -1L)
                ? "SELECT * FROM friend_table WHERE (user_id = " + userId + " AND as_whom = " + MainUserData.getInstance().userId + ") LIMIT 1;"
                : "SELECT * FROM friend_table WHERE (phone_number = ? AND as_whom = " + MainUserData.getInstance().userId + ") LIMIT 1;";
        Cursor cursor = database.rawQuery(query, (userId != -1L) ? null : new String[] { phoneNumber });

        if (cursor == null) return null;

        long    id = -1L;
        String  name = "";
        String  selfIntroduction = "";
        int     relation = 0;
        String  number = null;

        if (cursor.moveToFirst()) {
            // Reads the same columns by position as getPairedUserData.
            id = cursor.getLong(1);
            name = cursor.getString(2);
            selfIntroduction = cursor.getString(3);
            relation = cursor.getInt(4);
            number = cursor.getString(5);
        }

        cursor.close();

        // Drops a row with user_id -1 and no phone number, the same shape the input check at the
        // top rejects.
        if (id == -1L && (number == null || number.isEmpty())) return null;

        return new UserData(id, name, number, selfIntroduction, relation);
    }

    /**
     * Searches the room's visible type 0 posts for text anywhere in the content, using LIKE
     * '%text%' with quotes doubled. SQLite's LIKE ignores case only for ASCII letters.
     */
    public boolean hasChatLogContaining(Context context, long roomId, String text) {
        long currentTime = System.currentTimeMillis();

        SQLiteDatabase database = openReadableDatabase(context);
        if (database == null) return false;

        long myUserId = MainUserData.getInstance().userId;
        String escapedText = (text == null) ? null : text.replaceAll("'", "''");
        StringBuilder builder = new StringBuilder();
        builder.append("SELECT post_id FROM chat_log_table WHERE (post_type = 0 AND room_id = ");
        builder.append(roomId);
        builder.append(buildDeletionFilter(currentTime, myUserId));
        builder.append(" AND content LIKE '%").append(escapedText).append("%' AND as_whom = ");
        builder.append(myUserId).append(") ORDER BY post_id DESC LIMIT 1;");
        Cursor cursor = database.rawQuery(builder.toString(), null);

        if (cursor == null) return false;

        boolean hasLog = cursor.moveToFirst();
        cursor.close();

        return hasLog;
    }

    /**
     * Only tests whether the current user has a report_data_table row; getReportDate reads its
     * value.
     */
    public boolean hasReportDate(Context context) {
        SQLiteDatabase database = openReadableDatabase(context);
        if (database == null) return false;

        String query = "SELECT last_time FROM report_data_table WHERE (as_whom = " + MainUserData.getInstance().userId + ") LIMIT 1;";
        Cursor cursor = database.rawQuery(query, null);

        if (cursor == null) return false;

        boolean exists = cursor.moveToFirst();
        cursor.close();

        return exists;
    }

    /**
     * Only a stored 1 counts as on. A missing database, cursor or row reads as off and is logged
     * when logging is enabled.
     */
    public boolean isTelreVo(Context context, long roomId) {
        SQLiteDatabase database = openReadableDatabase(context);
        if (database == null) {
            if (Log.isEnabled()) Log.debug("SQLiteWrapper", "getTelreVo database is null.");
            return false;
        }

        String query = "SELECT delay_receive FROM room_table WHERE (room_id = " + roomId + " AND as_whom = "
                + MainUserData.getInstance().userId + ") LIMIT 1;";

        Cursor cursor = database.rawQuery(query, null);
        if (cursor == null) {
            if (Log.isEnabled()) Log.debug("SQLiteWrapper", "getTelreVo cursor is null.");
            return false;
        }

        boolean result = cursor.moveToFirst() && (cursor.getInt(0) == 1);
        cursor.close();

        if (Log.isEnabled()) Log.log("SQLiteWrapper", "getTelreVo ret:" + result);

        return result;
    }

    /**
     * Returns -1 when no report time is stored or the database can't be opened.
     */
    public long getReportDate(Context context) {
        SQLiteDatabase database = openReadableDatabase(context);
        if (database == null) return -1L;

        String query = "SELECT last_time FROM report_data_table WHERE (as_whom = " + MainUserData.getInstance().userId + ") LIMIT 1;";
        Cursor cursor = database.rawQuery(query, null);

        if (cursor == null) return -1L;

        long reportDate = cursor.moveToFirst() ? cursor.getLong(0) : -1L;
        cursor.close();

        return reportDate;
    }

    /**
     * Lists the current user's rooms at position 0 or 1 that aren't blocked. The query has no
     * ORDER BY, so the order is whatever SQLite returns.
     */
    public ArrayList<RoomData> getRooms(Context context) {
        ArrayList<RoomData> rooms = new ArrayList<>();

        SQLiteDatabase database = openReadableDatabase(context);
        if (database == null) return rooms;

        String query = "SELECT room_id,id_text,name,gist,openness,limit_client,post_at,hero_mode,high_quality FROM room_table WHERE ( (position = 0 OR position = 1) AND block = 0 AND as_whom = "
                + MainUserData.getInstance().userId + " );";
        Cursor cursor = database.rawQuery(query, null);

        if (cursor == null) return rooms;

        for (boolean result = cursor.moveToFirst(); result; result = cursor.moveToNext()) {
            long    roomId = cursor.getLong(0);
            String  idText = cursor.getString(1);
            String  name = cursor.getString(2);
            String  gist = cursor.getString(3);
            int     openness = cursor.getInt(4);
            int     limitClient = cursor.getInt(5);
            long    postAt = cursor.getLong(6);
            boolean heroMode = cursor.getInt(7) == 1;
            boolean highQuality = cursor.getInt(8) == 1;
            // Unlike getDetailRoomData, the RoomData built here carries no post id, position or
            // notification values; those are passed as fixed zeros, false and empty strings.
            RoomData roomData = new RoomData(roomId, idText, name, openness, 0, limitClient, postAt, 0L, gist, false, highQuality, heroMode, false, "", "");

            rooms.add(roomData);
        }

        cursor.close();

        return rooms;
    }

    /**
     * Reads one post by room and post id through the deletion filter, so an expired or deleted
     * post comes back as null.
     */
    public ChatLogData getChatLog(Context context, long roomId, int postId) {
        long currentTime = System.currentTimeMillis();

        SQLiteDatabase database = openReadableDatabase(context);
        if (database == null) return null;

        long myUserId = MainUserData.getInstance().userId;
        StringBuilder query = new StringBuilder("SELECT post_type, post_by, post_name, post_at, content, created_at, updated_at, text_size, deletion_reservation_time, deletion_type, source_user_id, source_user_name, deleted, mask FROM chat_log_table WHERE (room_id = ");
        query.append(roomId).append(" AND post_id = ").append(postId);
        query.append(buildDeletionFilter(currentTime, myUserId));
        query.append(" AND as_whom = ").append(myUserId);
        // The unique key is (room_id, post_id, post_at), so several rows can share a post id with
        // different times; the earliest is returned.
        query.append(") ORDER BY post_at ASC LIMIT 1;");
        Cursor cursor = database.rawQuery(query.toString(), null);

        if (cursor == null) return null;

        int     postType = -1;
        long    postBy = -1L;
        String  postUserName = "";
        long    postAt = 0L;
        String  content = "";
        long    createdAt = 0L;
        long    updatedAt = 0L;
        int     textSize = 0;
        long    deletionReservationTime = 0L;
        int     deletionType = 0;
        long    sourceUserId = 0L;
        String  sourceUserName = "";
        boolean deleted = false;
        boolean mask = false;

        if (cursor.moveToFirst()) {
            postType                = cursor.getInt(0);
            postBy                  = cursor.getLong(1);
            postUserName            = cursor.getString(2);
            postAt                  = cursor.getLong(3);
            content                 = cursor.getString(4);
            createdAt               = cursor.getLong(5);
            updatedAt               = cursor.getLong(6);
            textSize                = cursor.getInt(7);
            deletionReservationTime = cursor.getLong(8);
            deletionType            = cursor.getInt(9);
            sourceUserId            = cursor.getLong(10);
            sourceUserName          = cursor.getString(11);
            deleted                 = cursor.getInt(12) == 1;
            mask                    = cursor.getInt(13) == 1;
        }

        cursor.close();

        // postType stays -1 when no row matched, and that is what this test detects.
        if (postType != -1) {
            ChatLogData chatLogData = ChatLogData.create(roomId, postId, postType, postBy, postUserName, postAt, content);

            chatLogData.setCreatedAt(createdAt);
            chatLogData.setUpdatedAt(updatedAt);
            chatLogData.setTextSize(textSize);
            chatLogData.setDeletionReservationTime(deletionReservationTime);
            chatLogData.setDeletionType(deletionType);
            chatLogData.setSourceUserId(sourceUserId);
            chatLogData.setSourceUserName(sourceUserName);
            chatLogData.setDeleted(deleted);
            chatLogData.setMask(mask);

            return chatLogData;
        }

        return null;
    }

    /**
     * Keeps one row per stamp id and number for the current user. The first use inserts use_count
     * 1; each later use adds one and refreshes last_used_at. The existence check and the write run
     * in separate transactions.
     */
    public void updateStampUseLog(Context context, long stampId, int stampNum) {
        SQLiteDatabase database = openReadableDatabase(context);

        boolean exists = false;
        if (database != null) {
            Cursor cursor = database.rawQuery("SELECT id FROM stamp_use_log WHERE stamp_id=" + stampId + " AND stamp_num=" + stampNum
                    + " AND (as_whom = " + MainUserData.getInstance().userId + ") LIMIT 1;", null);
            if (cursor != null) {
                exists = cursor.moveToFirst();
                cursor.close();
            }
        }

        if (!exists) {
            SQLiteDatabase writableDatabase = openWritableDatabase(context);
            if (writableDatabase != null) {
                if (Log.isEnabled()) Log.log("SQLiteWrapper", "updateStampUseLog stamp_id:" + stampId + " stamp_num:" + stampNum);
                // The table's unique (stamp_id, stamp_num, as_whom) key makes a second insert of
                // the same pair fail; execSql then returns false.
                execSql(writableDatabase, "INSERT INTO stamp_use_log (stamp_id, stamp_num, last_used_at, use_count, as_whom) VALUES ("
                        + stampId + "," + stampNum + "," + System.currentTimeMillis() + ",1," + MainUserData.getInstance().userId + ")  ;");
            }
            return;
        }

        SQLiteDatabase writableDatabase = openWritableDatabase(context);
        if (writableDatabase == null) return;

        if (Log.isEnabled()) Log.log("SQLiteWrapper", "updateStampUseLog stamp_id:" + stampId + " stamp_num:" + stampNum);
        execSql(writableDatabase, "UPDATE stamp_use_log SET last_used_at = " + System.currentTimeMillis()
                + ", use_count = use_count + 1 WHERE stamp_id = " + stampId + " AND stamp_num = " + stampNum
                + " AND as_whom = " + MainUserData.getInstance().userId + ";");
    }

    /**
     * Records a user once in recommended_user_table; shouldRecommendUser returns false for any
     * user recorded here.
     */
    public void addUnshowRecommendedUser(Context context, long userId) {
        SQLiteDatabase database = openReadableDatabase(context);

        boolean exists = false;
        if (database != null) {
            String query = "SELECT id FROM recommended_user_table WHERE (user_id = '" + userId + "' AND as_whom = "
                    + MainUserData.getInstance().userId + ") LIMIT 1;";

            Cursor cursor = database.rawQuery(query, null);

            if (cursor != null) {
                exists = cursor.moveToFirst();
                cursor.close();
            }
        }

        // 登録済みの場合は更新しない。
        if (exists) return;

        if (Log.isEnabled()) Log.debug("SQLiteWrapper", "addUnshowRecommendedUser userId:" + userId);

        SQLiteDatabase writableDatabase = openWritableDatabase(context);
        if (writableDatabase == null) return;

        execSql(writableDatabase, "INSERT INTO recommended_user_table (user_id, as_whom) VALUES ( " + userId + ","
                + MainUserData.getInstance().userId + ");");
    }

    /**
     * Sets or clears block in three places: the friend row (clearing favorite in both cases),
     * every post by that user, and the one-to-one room. The room is matched by the comma-joined id
     * pair as in findPrivateRoomId, but here without the position condition.
     */
    public void setBlockFlag(Context context, long userId, boolean blocked) {
        if (getUserData(context, userId, "") == null) return;

        SQLiteDatabase database = openWritableDatabase(context);
        if (database == null) return;

        // The post rows are updated whether or not a room is found below.
        execSql(database, "UPDATE friend_table SET block = " + (blocked ? 1 : 0) + ", favorite = 0 WHERE (user_id = " + userId
                + " AND as_whom = " + MainUserData.getInstance().userId + ");");
        execSql(database, "UPDATE chat_log_table SET block = " + (blocked ? 1 : 0) + " WHERE (post_by = " + userId
                + " AND as_whom = " + MainUserData.getInstance().userId + ");");

        long    roomId = -1L;

        // 1対1ルームのidを取得
        SQLiteDatabase readableDatabase = openReadableDatabase(context);
        if (readableDatabase != null) {
            StringBuilder query = new StringBuilder("SELECT room_id FROM room_table WHERE ( openness = 2 AND (name = '");
            query.append(MainUserData.getInstance().userId);
            query.append(",").append(userId).append("' OR name = '");
            query.append(userId).append(",").append(MainUserData.getInstance().userId).append("') ");
            query.append("AND as_whom = ").append(MainUserData.getInstance().userId).append(") LIMIT 1;");

            Cursor cursor = readableDatabase.rawQuery(query.toString(), null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    roomId = cursor.getLong(0);
                }
                cursor.close();
            }
        }

        // With no matching room, only the friend row and the post rows change.
        if (roomId == -1L) return;

        if (Log.isEnabled()) Log.debug("Database", "setBlockFlag roomId:" + roomId);

        execSql(database, "UPDATE room_table SET block = " + (blocked ? 1 : 0) + " WHERE (room_id = " + roomId
                + " AND as_whom = " + MainUserData.getInstance().userId + ");");
    }

    /**
     * Sets position 2, which lies outside the 0 or 1 that the room list and new-post queries
     * accept. Unless isForce is set, a room whose openness equals the index of SettingRoomLogic's
     * HOMELESS value is left unchanged.
     */
    public void setRoomPositionInvited(Context context, long roomId, boolean isForce) {
        RoomData roomData = getDetailRoomData(context, roomId);
        if (roomData == null) return;
        if (!isForce && roomData.getOpenness() == SettingRoomLogic.CLIENT_TYPE.HOMELESS.getIndex()) return;

        SQLiteDatabase database = openWritableDatabase(context);
        if (database == null) return;

        execSql(database, "UPDATE room_table SET position = 2 WHERE (room_id = " + roomId + " AND as_whom = "
                + MainUserData.getInstance().userId + ");");
    }

    /**
     * Updates the user's type 2 row when one exists, otherwise inserts it, binding the path as a
     * parameter. Returns whether the statement ran; it is false when the database can't be opened.
     */
    public boolean setUserIconPath(Context context, long userId, String curtainPath) {
        boolean result = false;
        if (hasUserIconPath(context, userId)) {
            if (hasUserIconPath(context, userId)) {
                if (Log.isEnabled()) Log.debug("SQLiteWrapper", "updateCurtainPath userId:" + userId + ", img_path:" + curtainPath);
                SQLiteDatabase database = openWritableDatabase(context);
                if (database != null) {
                    StringBuilder stringBuilder = new StringBuilder();
                    stringBuilder.append("UPDATE curtain_path_table SET img_path = ?");
                    stringBuilder.append(" WHERE (room_id = ");
                    stringBuilder.append(userId);
                    stringBuilder.append(" AND type = 2 AND as_whom = ").append(MainUserData.getInstance().userId).append(");");
                    result = execSql(database, stringBuilder.toString(), new Object[] { String.valueOf(curtainPath) });
                }
            }
            return result;
        }

        if (Log.isEnabled()) Log.debug("SQLiteWrapper", "addUserIconPath userId:" + userId + ", img_path:" + curtainPath);
        SQLiteDatabase database = openWritableDatabase(context);
        if (database == null) return false;

        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("INSERT INTO curtain_path_table (room_id, img_path, type, as_whom) VALUES ( ");
        stringBuilder.append(userId);
        stringBuilder.append(", ?, 2, ");
        stringBuilder.append(MainUserData.getInstance().userId).append(");");

        return execSql(database, stringBuilder.toString(), new Object[] { String.valueOf(curtainPath) });
    }

    /**
     * Skips rooms getDetailRoomData can't find; only the values 1 and 0 are written.
     */
    public void setRoomFavorite(Context context, long roomId, boolean setOn) {
        if (getDetailRoomData(context, roomId) == null) return;

        SQLiteDatabase database = openWritableDatabase(context);
        if (database == null) return;

        execSql(database, "UPDATE room_table SET favorite = " + (setOn ? 1 : 0) + " WHERE (room_id = " + roomId
                + " AND as_whom = " + MainUserData.getInstance().userId + ");");
    }

    /**
     * Stores remainingTime as given; getDeleteTimer returns it unchanged.
     */
    public void setDeleteTimer(Context context, long roomId, long remainingTime) {
        if (getDetailRoomData(context, roomId) == null) return;

        SQLiteDatabase database = openWritableDatabase(context);
        if (database == null) return;

        execSql(database, "UPDATE room_table SET delete_timer = " + remainingTime + " WHERE (room_id = " + roomId
                + " AND as_whom = " + MainUserData.getInstance().userId + ");");
    }

    /**
     * Lists active contact rows as UserData with id -1, the contact identifier in the phone number
     * slot and relation 4. updateFriendData treats relation 4 as "leave relation unchanged".
     */
    public ArrayList<UserData> getPhoneNumberUsers(Context context) {
        ArrayList<UserData> users = new ArrayList<>();

        SQLiteDatabase database = openReadableDatabase(context);
        if (database == null) return users;

        String query = "SELECT name, phone_number, identifier FROM phone_number_table WHERE ( deactive = 0 AND as_whom = "
                + MainUserData.getInstance().userId + " ) ORDER BY name ASC;";
        Cursor cursor = database.rawQuery(query, null);

        if (cursor == null) return users;

        String preName = null;
        String preIdentifier = null;
        for (boolean result = cursor.moveToFirst(); result; result = cursor.moveToNext()) {
            String name = cursor.getString(0);
            cursor.getString(1);
            String identifier = cursor.getString(2);

            // 名前と識別子が直前の行と同じものは飛ばす。
            if (preName != null && preName.equals(name) && preIdentifier != null && preIdentifier.equals(identifier)) continue;

            users.add(new UserData(-1L, name, identifier, "", 4));
            preIdentifier = identifier;
            preName = name;
        }

        cursor.close();

        return users;
    }

    /**
     * For a type 34 post, parses its content as a post id, empties that post and marks it deleted,
     * then marks the type 34 post itself read. Returns the parsed id, or -1 when the post isn't
     * type 34, the content isn't a positive integer or the database can't be opened. Example:
     * content "57" clears post 57 and returns 57, even if that UPDATE matched no row.
     */
    public int clearInviteChatLog(Context context, ChatLogData data) {
        if (data.getPostType() != 34) return -1;

        int postId = -1;
        try {
            postId = Integer.parseInt(data.getPostContent());
        } catch (NumberFormatException ignore) {
        }

        // Covers both a failed parse, which leaves -1, and a parsed zero or negative number.
        if (postId <= 0) return -1;

        SQLiteDatabase database = openWritableDatabase(context);
        if (database == null) return -1;

        StringBuilder query = new StringBuilder("UPDATE chat_log_table SET content = '', deleted = 1 WHERE room_id = ");
        query.append(data.getRoomId());
        query.append(" AND post_id = ");
        query.append(postId);
        query.append(" AND as_whom = ").append(MainUserData.getInstance().userId).append(";");

        if (execSql(database, query.toString())) {
            // markChatLogRead returns the post read again, but the value isn't used here; only its
            // updated_at change matters.
            markChatLogRead(context, data.getRoomId(), data.getPostId());
        }

        return postId;
    }

    /**
     * The URL is kept in curtain_path_table's img_path under room_id -1 and type 3.
     */
    public String getInviteUrl(Context context) {
        SQLiteDatabase database = openReadableDatabase(context);
        if (database == null) return null;

        String query = "SELECT img_path FROM curtain_path_table WHERE (room_id = -1 AND type = 3 AND as_whom = "
                + MainUserData.getInstance().userId + ") LIMIT 1;";

        Cursor cursor = database.rawQuery(query, null);
        if (cursor == null) return null;

        String url = cursor.moveToFirst() ? cursor.getString(0) : null;
        cursor.close();

        return url;
    }

    /**
     * Writes the URL only when none is stored yet; a later call with a different URL leaves the
     * first one in place.
     */
    public void saveInviteUrl(Context context, String url) {
        if (Log.isEnabled()) Log.debug("SQLiteWrapper", "saveInviteUrl inviteUrl:" + url);

        boolean hasUrl = false;

        SQLiteDatabase db = openReadableDatabase(context);
        if (db != null) {
            String query = "SELECT img_path FROM curtain_path_table WHERE (room_id = -1 AND type = 3 AND as_whom = "
                    + MainUserData.getInstance().userId + ") LIMIT 1;";
            Cursor cursor = db.rawQuery(query, null);
            if (cursor != null) {
                hasUrl = cursor.moveToFirst();
                cursor.close();
            }
        }

        // 登録済みの場合は更新しない。
        if (hasUrl) return;

        SQLiteDatabase database = openWritableDatabase(context);
        if (database == null) return;

        execSql(database, "INSERT INTO curtain_path_table (room_id, img_path, type, as_whom) VALUES ( -1, ?, 3, "
                + MainUserData.getInstance().userId + ");", new Object[] { String.valueOf(url) });
    }

    /**
     * Fetches the room's posts whose ids are in postIds, ordered by id with the lowest first,
     * without the deletion or post-type filters; created_at and updated_at aren't copied. postIds
     * must not be empty: with no ids, substring(0, -1) throws StringIndexOutOfBoundsException
     * before the database is opened.
     */
    public ArrayList<ChatLogData> getChatLogsByPostIds(Context context, long roomId, Collection<Integer> postIds) {
        ArrayList<ChatLogData> logs = new ArrayList<>();

        StringBuilder stringBuilder = new StringBuilder();
        for (Integer postId : postIds) {
            stringBuilder.append(postId);
            stringBuilder.append(",");
        }
        // Drops the trailing comma, so ids 5 and 9 give '5,9,' and then '5,9'.
        String inStatement = stringBuilder.substring(0, stringBuilder.length() - 1);

        System.currentTimeMillis();

        SQLiteDatabase database = openReadableDatabase(context);
        if (database == null) return logs;

        StringBuilder builder = new StringBuilder("SELECT post_id, post_type, post_by, post_name, post_at, content, text_size, deletion_reservation_time, deletion_type, source_user_id, source_user_name, deleted, mask FROM chat_log_table WHERE room_id = ");
        builder.append(roomId);
        builder.append(" AND post_id IN (").append(inStatement).append(")");
        builder.append(" AND as_whom = ").append(MainUserData.getInstance().userId).append(" ORDER BY post_id ASC;");
        Cursor cursor = database.rawQuery(builder.toString(), null);

        if (cursor == null) return logs;

        for (boolean result = cursor.moveToFirst(); result; result = cursor.moveToNext()) {
            int     postId = cursor.getInt(0);
            int     postType = cursor.getInt(1);
            long    postBy = cursor.getLong(2);
            String  postUserName = cursor.getString(3);
            long    postAt = cursor.getLong(4);
            String  content = cursor.getString(5);
            int     textSize = cursor.getInt(6);
            long    deletionReservationTime = cursor.getLong(7);
            int     deletionType = cursor.getInt(8);
            long    sourceUserId = cursor.getLong(9);
            String  sourceUserName = cursor.getString(10);
            boolean deleted = cursor.getInt(11) == 1;
            boolean mask = cursor.getInt(12) == 1;

            // A masked post with empty content is left out. A masked post with content, and every
            // unmasked post, is kept.
            if (!mask || !content.isEmpty()) {
                ChatLogData chatLogData = ChatLogData.create(roomId, postId, postType, postBy, postUserName, postAt, content);

                chatLogData.setTextSize(textSize);
                chatLogData.setDeletionReservationTime(deletionReservationTime);
                chatLogData.setDeletionType(deletionType);
                chatLogData.setSourceUserId(sourceUserId);
                chatLogData.setSourceUserName(sourceUserName);
                chatLogData.setDeleted(deleted);
                chatLogData.setMask(mask);

                logs.add(chatLogData);
            }
        }

        cursor.close();

        return logs;
    }

    /**
     * Applies the same rules as getUnreadChatCount but returns the matching posts, newest first. A
     * positive roomId limits the result to one room. userId serves both as the author to leave out
     * and as the as_whom owner.
     */
    public ArrayList<ChatLogData> getNewChatLogs(Context context, long userId, long roomId) {
        ArrayList<ChatLogData> logs = new ArrayList<>();

        long currentTime = System.currentTimeMillis();

        SQLiteDatabase database = openReadableDatabase(context);
        if (database == null) return logs;

        StringBuilder query = new StringBuilder("SELECT A.room_id, A.post_id, A.post_type, A.post_by, A.post_name, A.post_at, A.content, A.created_at, A.updated_at, A.mask FROM chat_log_table AS A LEFT JOIN room_table AS B ON A.room_id = B.room_id AND A.as_whom = B.as_whom WHERE");
        // With roomId 0 or below no room clause is added, and the WHERE starts directly with
        // A.block.
        query.append((roomId > 0L) ? (" A.room_id = " + roomId + " AND") : "");
        query.append(" A.block = 0 AND (B.position = 0 OR B.position = 1)");
        query.append(buildDeletionFilter("A.", currentTime, userId));
        query.append(" AND A.post_by != ").append(userId);
        query.append(buildDefaultChatFilter("A."));
        query.append(" AND A.created_at = A.updated_at AND A.as_whom = ").append(userId).append(" ORDER BY A.post_at DESC;");
        Cursor cursor = database.rawQuery(query.toString(), null);

        if (cursor == null) return logs;

        for (boolean result = cursor.moveToFirst(); result; result = cursor.moveToNext()) {
            long    logRoomId = cursor.getLong(0);
            int     postId = cursor.getInt(1);
            int     postType = cursor.getInt(2);
            long    postBy = cursor.getLong(3);
            String  postUserName = cursor.getString(4);
            long    postAt = cursor.getLong(5);
            String  content = cursor.getString(6);
            long    createdAt = cursor.getLong(7);
            long    updatedAt = cursor.getLong(8);
            boolean mask = cursor.getInt(9) == 1;

            // Only the columns selected above are set; text size, deletion fields and source user
            // stay at ChatLogData's own defaults.
            ChatLogData chatLogData = ChatLogData.create(logRoomId, postId, postType, postBy, postUserName, postAt, content);
            chatLogData.setCreatedAt(createdAt);
            chatLogData.setUpdatedAt(updatedAt);
            chatLogData.setMask(mask);

            logs.add(chatLogData);
        }

        cursor.close();

        return logs;
    }

    /**
     * Returns the path saveDownloadedFilePath stored for the post, or null when there is none.
     */
    public String getDownloadedFilePath(Context context, long roomId, int postId) {
        SQLiteDatabase database = openReadableDatabase(context);
        if (database == null) return null;

        String query = "SELECT file_path FROM downloaded_file_path_table WHERE (room_id = " + roomId + " AND post_id = " + postId
                + " AND as_whom = " + MainUserData.getInstance().userId + ") LIMIT 1;";
        Cursor cursor = database.rawQuery(query, null);

        if (cursor == null) return null;

        String filePath = cursor.moveToFirst() ? cursor.getString(0) : null;
        cursor.close();

        return filePath;
    }

    /**
     * Matches encrypted_phone_number exactly after doubling quotes. Rows from addPhoneNumber hold
     * the fixed text 'no_data' in this column until something else rewrites it.
     */
    public boolean hasEncryptedPhoneNumber(Context context, String encryptedPhoneNumber) {
        SQLiteDatabase database = openReadableDatabase(context);
        if (database == null) return false;

        String query = "SELECT name FROM phone_number_table WHERE ( encrypted_phone_number = '"
                + encryptedPhoneNumber.replaceAll("'", "''") + "'" + " AND as_whom = " + MainUserData.getInstance().userId
                + " ) LIMIT 1;";
        Cursor cursor = database.rawQuery(query, null);

        if (cursor == null) return false;

        boolean exists = cursor.moveToFirst();
        cursor.close();

        return exists;
    }

    /**
     * Returns the first stored nickname row, or an empty string when there is none. With fullText
     * false only the text before the first newline is kept, so "Al\nnote" gives "Al".
     */
    public String getNickName(Context context, long userId, boolean fullText) {
        SQLiteDatabase database = openReadableDatabase(context);
        if (database == null) return "";

        String query = "SELECT nick_name FROM nick_name_table WHERE (user_id = " + userId + " AND as_whom = "
                + MainUserData.getInstance().userId + ");";
        Cursor cursor = database.rawQuery(query, null);

        if (cursor == null) return "";

        String nickName;
        if (cursor.moveToFirst()) {
            nickName = cursor.getString(0);
            // 1行目だけを使う。
            if (!fullText) {
                nickName = nickName.split("\n")[0];
            }
        } else {
            nickName = "";
        }

        cursor.close();

        return nickName != null ? nickName : "";
    }

    /**
     * Updates the friend row that matches data's id or phone number, and only when
     * UserData.isUpdate reports a change. getUserData searches by id whenever data has one, so the
     * first branch below serves data with an id and the second serves data known only by phone
     * number. Returns false when nothing was written.
     */
    public boolean updateFriendData(Context context, UserData data) {
        UserData current = getUserData(context, data.getId(), data.getPhoneNumber());
        if (current != null && current.isUpdate(data)) {
            // A stored row that has both an id and a phone number is left alone by data that lacks
            // either one.
            if (current.getId() != -1L && current.getPhoneNumber() != null && !current.getPhoneNumber().isEmpty()
                    && (data.getId() == -1L || data.getPhoneNumber() == null || data.getPhoneNumber().isEmpty())) {
                return false;
            }

            String relation;
            // 4 is the relation getPhoneNumberUsers gives contact entries; for it the relation
            // column is left out of the SET.
            if (data.getRelation() != 4) {
                relation = ", relation = " + data.getRelation();
            } else {
                relation = "";
            }

            if (data.getRelation() == 0 && Log.isEnabled()) {
                Log.debug("Database", "getUserData relation = 0 id =" + data.getName());
            }

            SQLiteDatabase database = openWritableDatabase(context);
            if (database == null) return false;

            String query;
            Object[] bindArgs;
            // Here current was found by data's own id, so the row is keyed by that id and takes
            // data's phone number.
            if (current.getId() != -1L) {
                query = "UPDATE friend_table SET name = '" + data.getName().replaceAll("'", "''")
                        + "', self_intro = '" + data.getSelfIntro().replaceAll("'", "''") + "'" + relation
                        + ", phone_number = ?, updated_at = " + System.currentTimeMillis()
                        + " WHERE (user_id = " + current.getId() + " AND as_whom = " + MainUserData.getInstance().userId + ");";
                bindArgs = new Object[] { String.valueOf(data.getPhoneNumber()) };
            } else {
                // Keyed by the stored phone number. user_id is written from data, which on this
                // path is -1 because data had no id.
                query = "UPDATE friend_table SET user_id = " + data.getId()
                        + ", name = '" + data.getName().replaceAll("'", "''")
                        + "', self_intro = '" + data.getSelfIntro().replaceAll("'", "''") + "'" + relation
                        + ", updated_at = " + System.currentTimeMillis()
                        + " WHERE (phone_number = ? AND as_whom = " + MainUserData.getInstance().userId + ");";
                bindArgs = new Object[] { String.valueOf(current.getPhoneNumber()) };
            }

            return execSql(database, query, bindArgs);
        }

        return false;
    }

    /**
     * Returns the room's posts oldest first. With limit > 0, a first query finds the post_at of
     * the limit-th newest visible post in the range and makes it the lower bound. The second query
     * then returns every row from that time onward without the deletion and post-type filters, so
     * hidden posts inside the window come too and the list can hold more than limit posts.
     */
    public ArrayList<ChatLogData> getChatLogs(Context context, long roomId, long limit, long fromPostAt, long toPostAt) {
        ArrayList<ChatLogData> logs = new ArrayList<>();

        if (limit > 0L) {
            // 件数制限内で最も古い post_at を下限にする。
            long currentTime = System.currentTimeMillis();
            long myUserId = MainUserData.getInstance().userId;
            String filter = buildDeletionFilter(currentTime, myUserId) + buildDefaultChatFilter();
            String limitClause = " LIMIT " + limit;
            if (fromPostAt > 0L) {
                filter = filter + " AND post_at >= " + fromPostAt;
            }
            if (toPostAt > 0L) {
                filter = filter + " AND post_at < " + toPostAt;
            }

            SQLiteDatabase database = openReadableDatabase(context);
            if (database != null) {
                Cursor cursor = database.rawQuery("SELECT post_at FROM chat_log_table WHERE (room_id = " + roomId + filter
                        + " AND as_whom = " + myUserId + ") ORDER BY post_at DESC" + limitClause + ";", null);
                if (cursor != null) {
                    for (boolean result = cursor.moveToFirst(); result; result = cursor.moveToNext()) {
                        // Rows arrive newest first, so after the loop fromPostAt holds the oldest
                        // of at most limit times. Example: limit 3 over visible times 10, 20, 30,
                        // 40 leaves 20. With no visible rows it keeps its earlier value.
                        fromPostAt = cursor.getLong(0);
                    }
                    cursor.close();
                }
            }
        }

        String filter;
        if (fromPostAt > 0L) {
            filter = " AND post_at >= " + fromPostAt;
        } else {
            filter = "";
        }
        // The upper bound is exclusive here, unlike getMyChatLogs, which uses <=.
        if (toPostAt > 0L) {
            filter = filter + " AND post_at < " + toPostAt;
        }

        SQLiteDatabase database = openReadableDatabase(context);
        if (database == null) return logs;

        Cursor cursor = database.rawQuery("SELECT post_id, post_type, post_by, post_name, post_at, content, created_at, updated_at, text_size, deletion_reservation_time, deletion_type, source_user_id, source_user_name, deleted, mask FROM chat_log_table WHERE (room_id = "
                + roomId + filter + " AND as_whom = " + MainUserData.getInstance().userId + ") ORDER BY post_at DESC;", null);

        if (cursor == null) return logs;

        for (boolean result = cursor.moveToFirst(); result; result = cursor.moveToNext()) {
            int     postId = cursor.getInt(0);
            int     postType = cursor.getInt(1);
            long    postBy = cursor.getLong(2);
            String  postUserName = cursor.getString(3);
            long    postAt = cursor.getLong(4);
            String  content = cursor.getString(5);
            long    createdAt = cursor.getLong(6);
            long    updatedAt = cursor.getLong(7);
            int     textSize = cursor.getInt(8);
            long    deletionReservationTime = cursor.getLong(9);
            int     deletionType = cursor.getInt(10);
            long    sourceUserId = cursor.getLong(11);
            String  sourceUserName = cursor.getString(12);
            boolean deleted = cursor.getInt(13) == 1;
            boolean mask = cursor.getInt(14) == 1;

            ChatLogData chatLogData = ChatLogData.create(roomId, postId, postType, postBy, postUserName, postAt, content);
            chatLogData.setCreatedAt(createdAt);
            chatLogData.setUpdatedAt(updatedAt);
            chatLogData.setTextSize(textSize);
            chatLogData.setDeletionReservationTime(deletionReservationTime);
            chatLogData.setDeletionType(deletionType);
            chatLogData.setSourceUserId(sourceUserId);
            chatLogData.setDeleted(deleted);
            chatLogData.setMask(mask);
            chatLogData.setSourceUserName(sourceUserName == null ? "" : sourceUserName);

            logs.add(chatLogData);
        }

        cursor.close();
        // Reversed so the list runs oldest first.
        Collections.reverse(logs);

        return logs;
    }

    /**
     * Returns the ids of non-blocked friends with relation 0. Rows with user_id -1, such as those
     * addFriendData stores from a phone number alone, are skipped.
     */
    public ArrayList<Long> getUserIds(Context context) {
        ArrayList<Long> userIds = new ArrayList<>();

        SQLiteDatabase database = openReadableDatabase(context);
        if (database == null) return userIds;

        String query = "SELECT user_id FROM friend_table WHERE (relation = 0 AND block = 0 AND as_whom = "
                + MainUserData.getInstance().userId + ");";
        Cursor cursor = database.rawQuery(query, null);

        if (cursor == null) return userIds;

        for (boolean result = cursor.moveToFirst(); result; result = cursor.moveToNext()) {
            long userId = cursor.getLong(0);
            if (userId != -1L) {
                userIds.add(Long.valueOf(userId));
            }
            if (Log.isEnabled()) Log.debug("Database", "getUserIds user_id:" + userId);
        }

        cursor.close();

        return userIds;
    }

    /**
     * The users the current user has blocked (block = 1), for the blocked-users list.
     */
    public ArrayList<Long> getBlockedUserIds(Context context) {
        ArrayList<Long> userIds = new ArrayList<>();

        SQLiteDatabase database = openReadableDatabase(context);
        if (database == null) return userIds;

        Cursor cursor = database.rawQuery("SELECT user_id FROM friend_table WHERE (block = 1 AND as_whom = ?);",
                new String[] { String.valueOf(MainUserData.getInstance().userId) });
        if (cursor == null) return userIds;

        for (boolean result = cursor.moveToFirst(); result; result = cursor.moveToNext()) {
            userIds.add(cursor.getLong(0));
        }
        cursor.close();

        return userIds;
    }

    /**
     * Rewrites the stored room from data when DetailRoomData.isUpdate reports a change. The WHERE
     * also requires id_text to match, so data with a different id_text updates nothing.
     * notify_enabled and hero_notification are written only when data's value isn't -1.
     */
    public boolean updateRoomData(Context context, DetailRoomData data) {
        DetailRoomData current = getDetailRoomData(context, data.getId());
        if (current != null && current.isUpdate(data)) {
            String notifyColumns = "";
            if (data.getNotifyEnabled() != -1) {
                notifyColumns = "" + ", notify_enabled = " + data.getNotifyEnabled();
            }
            if (data.getHeroNotification() != -1) {
                notifyColumns = notifyColumns + ", hero_notification = " + data.getHeroNotification();
            }
            // post_id and post_at are taken from data as given, without the "only if newer" test
            // that addChatData applies.
            String postColumns = ", post_id = " + data.getPostId() + ", post_at = " + data.getPostAt();

            SQLiteDatabase database = openWritableDatabase(context);
            if (database == null) return false;

            StringBuilder query = new StringBuilder("UPDATE room_table SET name = '");
            query.append(data.getName().replaceAll("'", "''")).append("', gist = '");
            query.append(data.getGist().replaceAll("'", "''")).append("', openness = ").append(data.getOpenness());
            query.append(", limit_client = ").append(data.getCapacity()).append(postColumns).append(", position = ");
            query.append(data.getPosition()).append(", hero_mode = ").append(data.isHeroMode() ? 1 : 0);
            query.append(", high_quality = ").append(data.isHighQualityMode() ? 1 : 0).append(notifyColumns);
            query.append(" WHERE (room_id = ").append(data.getId()).append(" AND id_text = ?");
            query.append(" AND as_whom = ").append(MainUserData.getInstance().userId).append(");");

            return execSql(database, query.toString(), new Object[] { String.valueOf(data.getIdText()) });
        }

        return false;
    }

    /**
     * Updates an existing key only; setSystemSettingValue chooses between this method and an
     * insert.
     */
    public boolean updateSystemSettingValue(Context context, String key, long value) {
        if (!hasSystemSettingKey(context, key)) return false;

        if (Log.isEnabled()) Log.debug("SQLiteWrapper", "updateSystemSettingValue key:" + key + ", value:" + value);

        SQLiteDatabase database = openWritableDatabase(context);
        if (database == null) return false;

        return execSql(database, "UPDATE system_setting_table SET value = " + value + " WHERE (key = ?"
                + " AND as_whom = " + MainUserData.getInstance().userId + ");", new Object[] { String.valueOf(key) });
    }

    /**
     * Returns 0 when the key or the database is missing. isSystemSettingEnabled avoids reading a
     * missing key by registering it first.
     */
    public long getSystemSettingValue(Context context, String key) {
        SQLiteDatabase database = openReadableDatabase(context);
        if (database == null) return 0L;

        String query = "SELECT value FROM system_setting_table WHERE (key = ? AND as_whom = "
                + MainUserData.getInstance().userId + ") LIMIT 1;";
        Cursor cursor = database.rawQuery(query, new String[] { String.valueOf(key) });

        if (cursor == null) return 0L;

        long value = cursor.moveToFirst() ? cursor.getInt(0) : 0L;
        cursor.close();

        return value;
    }

    /**
     * Returns the current user's own posts from every room, oldest first. includeExpired drops the
     * deletion filter; both time bounds are inclusive. With limit > 0, the newest limit rows are
     * taken before the list is reversed.
     */
    public ArrayList<ChatLogData> getMyChatLogs(Context context, boolean includeExpired, long limit, long fromPostAt, long toPostAt) {
        ArrayList<ChatLogData> logs = new ArrayList<>();

        long currentTime = System.currentTimeMillis();
        long myUserId = MainUserData.getInstance().userId;

        String filter;
        if (!includeExpired) {
            filter = buildDeletionFilter(currentTime, myUserId);
        } else {
            filter = "";
        }
        // Example: limit 2 over the user's posts at times 5, 6 and 7 selects 7 and 6, and the
        // result is [6, 7].
        String limitClause = limit > 0L ? " LIMIT " + limit : "";
        if (fromPostAt > 0L) {
            filter = filter + " AND post_at >= " + fromPostAt;
        }
        if (toPostAt > 0L) {
            filter = filter + " AND post_at <= " + toPostAt;
        }

        SQLiteDatabase database = openReadableDatabase(context);
        if (database == null) return logs;

        Cursor cursor = database.rawQuery("SELECT room_id, post_id, post_type, post_by, post_name, post_at, content, created_at, updated_at, text_size, deletion_reservation_time, deletion_type, source_user_id, source_user_name, deleted, mask FROM chat_log_table WHERE (post_by = "
                + myUserId + filter + " AND as_whom = " + myUserId + ") ORDER BY post_at DESC" + limitClause + ";", null);

        if (cursor == null) return logs;

        for (boolean result = cursor.moveToFirst(); result; result = cursor.moveToNext()) {
            long    roomId = cursor.getLong(0);
            int     postId = cursor.getInt(1);
            int     postType = cursor.getInt(2);
            long    postBy = cursor.getLong(3);
            String  postUserName = cursor.getString(4);
            long    postAt = cursor.getLong(5);
            String  content = cursor.getString(6);
            long    createdAt = cursor.getLong(7);
            long    updatedAt = cursor.getLong(8);
            int     textSize = cursor.getInt(9);
            long    deletionReservationTime = cursor.getLong(10);
            int     deletionType = cursor.getInt(11);
            long    sourceUserId = cursor.getLong(12);
            String  sourceUserName = cursor.getString(13);
            boolean deleted = cursor.getInt(14) == 1;
            boolean mask = cursor.getInt(15) == 1;

            ChatLogData chatLogData = ChatLogData.create(roomId, postId, postType, postBy, postUserName, postAt, content);
            chatLogData.setCreatedAt(createdAt);
            chatLogData.setUpdatedAt(updatedAt);
            chatLogData.setTextSize(textSize);
            chatLogData.setDeletionReservationTime(deletionReservationTime);
            chatLogData.setDeletionType(deletionType);
            chatLogData.setSourceUserId(sourceUserId);
            chatLogData.setSourceUserName(sourceUserName == null ? "" : sourceUserName);
            chatLogData.setDeleted(deleted);
            chatLogData.setMask(mask);

            logs.add(chatLogData);
        }

        cursor.close();
        Collections.reverse(logs);

        return logs;
    }

    /**
     * Updates the room's type 1 row when one exists, otherwise inserts it. Returns whether the
     * statement ran.
     */
    public boolean setRoomIconPath(Context context, long roomId, String iconPath) {
        boolean result = false;
        if (hasRoomIconPath(context, roomId)) {
            if (hasRoomIconPath(context, roomId)) {
                if (Log.isEnabled()) Log.debug("SQLiteWrapper", "updateRoomIconPath roomId:" + roomId + ", img_path:" + iconPath);
                SQLiteDatabase database = openWritableDatabase(context);
                if (database != null) {
                    result = execSql(database, "UPDATE curtain_path_table SET img_path = ? WHERE (room_id = "
                            + roomId + " AND type = 1 AND as_whom = " + MainUserData.getInstance().userId + ");",
                            new Object[] { String.valueOf(iconPath) });
                }
            }
            return result;
        }

        if (Log.isEnabled()) Log.debug("SQLiteWrapper", "addRoomIconPath roomId:" + roomId + ", img_path:" + iconPath);
        SQLiteDatabase database = openWritableDatabase(context);
        if (database == null) return false;

        return execSql(database, "INSERT INTO curtain_path_table (room_id, img_path, type, as_whom) VALUES ( " + roomId
                + ", ?, 1, " + MainUserData.getInstance().userId + ");", new Object[] { String.valueOf(iconPath) });
    }

    /**
     * Removes download records for one path, or with isDirectory for every path under that
     * directory, and returns the affected posts as "roomId_postId" keys. Returns an empty set when
     * nothing matched or the DELETE failed. Example: /d with isDirectory matches /d/a.jpg but
     * neither /d2/a.jpg nor /d itself.
     */
    public Set<String> deleteDownloadedFilePaths(Context context, String path, boolean isDirectory) {
        HashSet<String> set = new HashSet<>();
        String escapedPath = (path == null) ? null : path.replaceAll("'", "''");

        String condition;
        if (isDirectory) {
            condition = "file_path LIKE '" + escapedPath + "/%'";
        } else {
            condition = "file_path = '" + escapedPath + "'";
        }

        SQLiteDatabase database = openReadableDatabase(context);
        if (database != null) {
            Cursor cursor = database.rawQuery("SELECT room_id,post_id FROM downloaded_file_path_table WHERE (" + condition
                    + " AND as_whom = " + MainUserData.getInstance().userId + ");", null);
            if (cursor != null) {
                for (boolean result = cursor.moveToFirst(); result; result = cursor.moveToNext()) {
                    set.add(cursor.getLong(0) + "_" + cursor.getInt(1));
                }
                cursor.close();
            }
        }

        // Nothing matched, so no DELETE is run.
        if (set.isEmpty()) return set;

        String deleteCondition = isDirectory ? "file_path LIKE '" + escapedPath + "/%'" : "file_path = '" + escapedPath + "'";

        SQLiteDatabase writableDatabase = openWritableDatabase(context);
        // A fresh empty set is returned, so the keys found above aren't reported when no delete
        // could be attempted.
        if (writableDatabase == null) return new HashSet<>();

        if (!execSql(writableDatabase, "DELETE FROM downloaded_file_path_table WHERE (" + deleteCondition + " AND as_whom = "
                + MainUserData.getInstance().userId + ");")) {
            set.clear();
        }

        return set;
    }

    /**
     * Counts the room's posts whose content is exactly "<postId>_1" and "<postId>_0", each up to
     * postAt when postAt is positive, and returns both counts in an IdRange. For post 42 the texts
     * are '42_1' and '42_0'.
     */
    public IdRange getReplyCounts(Context context, long roomId, int postId, long postAt) {
        String postAtFilter = "";
        if (postAt > 0L) {
            postAtFilter = " AND post_at <= " + postAt;
        }

        SQLiteDatabase database = openReadableDatabase(context);
        if (database == null) return null;

        Cursor cursor = database.rawQuery("SELECT count(*) FROM chat_log_table WHERE room_id = " + roomId + " AND content = '"
                + postId + "_1" + "'" + postAtFilter + " AND as_whom = " + MainUserData.getInstance().userId + " LIMIT 1;", null);

        if (cursor == null) return null;

        long countOne = cursor.moveToFirst() ? cursor.getLong(0) : 0L;
        cursor.close();

        Cursor cursor1 = database.rawQuery("SELECT count(*) FROM chat_log_table WHERE room_id = " + roomId + " AND content = '"
                + postId + "_0" + "'" + postAtFilter + " AND as_whom = " + MainUserData.getInstance().userId + " LIMIT 1;", null);

        // If the second query yields no cursor, the method returns null even though the first
        // count succeeded.
        if (cursor1 == null) return null;

        long countZero = cursor1.moveToFirst() ? cursor1.getLong(0) : 0L;
        cursor1.close();

        return new IdRange(roomId, postId, countOne, countZero);
    }

    /**
     * Adds a row with request_type 0 for the user on every call; there is no check for an existing
     * one.
     */
    public void addResendFriendRequest(Context context, long userId) {
        if (Log.isEnabled()) Log.debug("SQLiteWrapper", "addResendFriendRequest user_id:" + userId);

        SQLiteDatabase database = openWritableDatabase(context);
        if (database == null) return;

        execSql(database, "INSERT INTO resend_request_table (target_id, request_type, as_whom) VALUES ( " + userId + ", " + 0
                + ", " + MainUserData.getInstance().userId + ");");
    }

    /**
     * With preferNickName, a non-empty first-line nickname is returned. Otherwise the friend_table
     * name is returned, or the empty string when no friend row can be read.
     */
    public String getFriendName(Context context, long userId, boolean preferNickName) {
        String name;
        if (preferNickName) {
            name = getNickName(context, userId, false);
            if (!name.isEmpty()) return name;
        } else {
            name = "";
        }

        SQLiteDatabase database = openReadableDatabase(context);
        if (database == null) return name;

        String query = "SELECT name FROM friend_table WHERE (user_id = " + userId + " AND as_whom = "
                + MainUserData.getInstance().userId + ") LIMIT 1;";
        Cursor cursor = database.rawQuery(query, null);

        if (cursor == null) return name;

        String friendName = cursor.moveToFirst() ? cursor.getString(0) : name;
        cursor.close();

        return friendName;
    }

    /**
     * Applies the same new-post rules as countChatLogsBefore across a set of rooms. An empty set
     * returns 0 before any SQL is built, which also keeps the IN list from being empty. Example:
     * rooms {3, 7} give "room_id in (3,7)".
     */
    public long countUnreadChatLogs(Context context, Set<Long> roomIds) {
        if (roomIds.size() <= 0) return 0L;

        long currentTime = System.currentTimeMillis();

        StringBuilder stringBuilder = new StringBuilder();
        for (Long roomId : roomIds) {
            stringBuilder.append(roomId.longValue());
            stringBuilder.append(",");
        }
        String inStatement = stringBuilder.substring(0, stringBuilder.length() - 1);

        SQLiteDatabase database = openReadableDatabase(context);
        if (database == null) return 0L;

        long myUserId = MainUserData.getInstance().userId;
        StringBuilder builder = new StringBuilder("SELECT count(*) FROM chat_log_table WHERE room_id in (");
        builder.append(inStatement).append(") ");
        builder.append(buildDeletionFilter(currentTime, myUserId));
        builder.append(" AND block = 0 AND post_by != ").append(myUserId);
        builder.append(buildDefaultChatFilter()).append(" AND created_at = updated_at AND as_whom = ");
        builder.append(myUserId).append(" LIMIT 1;");
        Cursor cursor = database.rawQuery(builder.toString(), null);

        if (cursor == null) return 0L;

        long count = cursor.moveToFirst() ? cursor.getLong(0) : 0L;
        cursor.close();

        return count;
    }

    /**
     * Removes active rows matching each entry's phone number and identifier in one transaction. If
     * any delete throws, setTransactionSuccessful is never reached and none of the deletes are
     * kept. Rows with deactive = 1 stay.
     */
    public void deletePhoneNumbers(Context context, ArrayList<ContactEntry> entries) {
        if (Log.isEnabled()) Log.log("[DEBUG]", "deletePhoneNumbers");

        if (entries.isEmpty()) return;

        SQLiteDatabase database = openWritableDatabase(context);
        if (database == null) return;

        try {
            database.beginTransactionWithListener(new EmptyTransactionListener());
            for (ContactEntry entry : entries) {
                String sql = "DELETE FROM phone_number_table WHERE phone_number = ? AND identifier = '"
                        + entry.identifier.replaceAll("'", "''") + "' AND deactive = 0 AND as_whom = "
                        + MainUserData.getInstance().userId + ";";
                if (Log.isEnabled()) Log.log("[DEBUG]", "execSQL:" + sql);
                database.execSQL(sql, new Object[] { String.valueOf(entry.phoneNumber) });
            }
            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Returns the newest visible post of the room at or before postAt, or at any time when postAt
     * is 0 or less.
     */
    public ChatLogData getLatestChatLog(Context context, long roomId, long postAt) {
        return getBoundaryChatLog(context, roomId, true, postAt);
    }

    /**
     * Returns the room's newest or oldest visible post by post_id: newest takes the highest id,
     * otherwise the lowest. Only ids above 0 count, and type 12 is left out along with types 34,
     * 36 and 52. Returns null when no post qualifies.
     */
    public ChatLogData getBoundaryChatLog(Context context, long roomId, boolean newest, long postAt) {
        long currentTime = System.currentTimeMillis();
        long createdAt = 0L;
        String postAtFilter = postAt > 0L ? " AND post_at <= " + postAt : "";
        String order = newest ? "DESC" : "ASC";

        SQLiteDatabase database = openReadableDatabase(context);
        if (database == null) return null;

        long myUserId = MainUserData.getInstance().userId;
        StringBuilder query = new StringBuilder("SELECT post_id, post_type, post_by, post_name, post_at, content, created_at, updated_at, mask FROM chat_log_table WHERE (room_id = ");
        query.append(roomId).append(" AND post_id > 0 AND post_type <> ").append(12);
        query.append(buildDefaultChatFilter()).append(buildDeletionFilter(currentTime, myUserId)).append(postAtFilter);
        query.append(" AND as_whom = ").append(myUserId).append(") ORDER BY post_id ").append(order).append(" LIMIT 1;");
        Cursor cursor = database.rawQuery(query.toString(), null);

        if (cursor == null) return null;

        int     postId = -1;
        int     postType = -1;
        long    postBy = -1L;
        String  postUserName = "";
        long    logPostAt = 0L;
        String  content = "";
        long    updatedAt = 0L;
        boolean mask = false;

        if (cursor.moveToFirst()) {
            postId       = cursor.getInt(0);
            postType     = cursor.getInt(1);
            postBy       = cursor.getLong(2);
            postUserName = cursor.getString(3);
            logPostAt    = cursor.getLong(4);
            content      = cursor.getString(5);
            createdAt    = cursor.getLong(6);
            updatedAt    = cursor.getLong(7);
            mask         = cursor.getInt(8) == 1;
        }

        cursor.close();

        if (postType != -1) {
            ChatLogData chatLogData = ChatLogData.create(roomId, postId, postType, postBy, postUserName, logPostAt, content);
            chatLogData.setCreatedAt(createdAt);
            chatLogData.setUpdatedAt(updatedAt);
            chatLogData.setMask(mask);
            return chatLogData;
        }

        return null;
    }

    /**
     * With allRooms, every post stored for the current user is deleted and roomId is ignored.
     * Otherwise, for room 5, the SQL reads "DELETE FROM chat_log_table WHERE room_id = 5 AND
     * as_whom = …".
     */
    public final boolean deleteChatLogs(Context context, long roomId, boolean allRooms) {
        SQLiteDatabase database = openWritableDatabase(context);
        if (database == null) return false;

        return execSql(database, "DELETE FROM chat_log_table WHERE" + (allRooms ? "" : " room_id = " + roomId + " AND")
                + " as_whom = " + MainUserData.getInstance().userId + ";");
    }

    /**
     * Same filter without a table prefix, for queries on chat_log_table alone.
     */
    public final String buildDefaultChatFilter() {
        return buildDefaultChatFilter("");
    }

    /**
     * Leaves out post types 34, 36 and 52. The fragment starts with " AND ", so it must follow an
     * existing condition. Prefix "A." gives " AND A.post_type != 34 AND A.post_type != 36 AND
     * A.post_type != 52".
     */
    public final String buildDefaultChatFilter(String prefix) {
        return " AND " + prefix + "post_type != 34 AND " + prefix + "post_type != 36 AND " + prefix + "post_type != 52";
    }

    /**
     * Same filter without a table prefix.
     */
    public final String buildDeletionFilter(long currentTime, long myUserId) {
        return buildDeletionFilter("", currentTime, myUserId);
    }

    // 削除予約時間を過ぎていない、かつ削除済みでない投稿だけに絞る条件。
    public final String buildDeletionFilter(String prefix, long currentTime, long myUserId) {
        // The fragment reads: no reservation; or type 1 with post_at plus the reservation still in
        // the future; or type 2, where own posts count from post_at and others' posts stay visible
        // while untouched (updated_at = created_at) or until updated_at plus the reservation. In
        // every case deleted must be 0. A reserved post of any other deletion_type fails every
        // branch and is hidden. Example: another user's type 2 post with reservation 30,000,
        // marked read at 500,000, stays visible until currentTime passes 530,000.
        StringBuilder builder = new StringBuilder();
        builder.append(" AND (");
        builder.append(prefix);
        builder.append("deletion_reservation_time = 0 OR (");
        builder.append(prefix);
        builder.append("deletion_type = ");
        builder.append(1);
        builder.append(" AND (");
        builder.append(prefix);
        builder.append("post_at + ");
        builder.append(prefix).append("deletion_reservation_time) > ").append(currentTime);
        builder.append(") OR").append(" (").append(prefix).append("deletion_type = ");
        builder.append(2);
        builder.append(" AND ( (");
        builder.append(prefix);
        builder.append("post_by = ");
        builder.append(myUserId);
        builder.append(" AND (");
        builder.append(prefix);
        builder.append("post_at + ");
        builder.append(prefix);
        builder.append("deletion_reservation_time) > ");
        builder.append(currentTime);
        builder.append(") OR");
        builder.append(" (");
        builder.append(prefix).append("post_by != ").append(myUserId);
        builder.append(" AND (").append(prefix).append("updated_at = ").append(prefix);
        builder.append("created_at OR (").append(prefix).append("updated_at + ").append(prefix);
        builder.append("deletion_reservation_time) > ").append(currentTime).append(") ) ) ) ) AND ");
        return builder.append(prefix).append("deleted = 0").toString();
    }

    /**
     * Adds a friend row, or passes to updateFriendData when getUserData already finds one. Rejects
     * data with neither an id nor a phone number, and data with an id but an empty name. The three
     * inserts cover phone number only (user_id stays at its -1 default), id with phone number, and
     * id without one.
     */
    public boolean addFriendData(Context context, UserData data) {
        if (data.getId() == -1L && (data.getPhoneNumber() == null || data.getPhoneNumber().isEmpty())) {
            if (Log.isEnabled()) Log.debug("Database", "addFriendData invalid data");
            return false;
        }

        if (data.getId() != -1L && data.getName().isEmpty()) {
            if (Log.isEnabled()) Log.debug("Database", "addFriendData invalid data");
            return false;
        }

        if (getUserData(context, data.getId(), data.getPhoneNumber()) != null) {
            return updateFriendData(context, data);
        }

        SQLiteDatabase database = openWritableDatabase(context);
        if (database == null) return false;

        String query;
        Object[] bindArgs;
        if (data.getId() == -1L) {
            query = "INSERT INTO friend_table (name, self_intro, relation, phone_number, created_at, updated_at, as_whom) VALUES ( '"
                    + data.getName().replaceAll("'", "''") + "', '" + data.getSelfIntro().replaceAll("'", "''") + "', "
                    + data.getRelation() + ", ?, " + System.currentTimeMillis() + ", "
                    + System.currentTimeMillis() + ", " + MainUserData.getInstance().userId + ");";
            bindArgs = new Object[] { data.getPhoneNumber() };
        } else if (data.getPhoneNumber() != null && !data.getPhoneNumber().isEmpty()) {
            query = "INSERT INTO friend_table (user_id, name, self_intro, relation, phone_number, created_at, updated_at, as_whom) VALUES ( "
                    + data.getId() + ", '" + data.getName().replaceAll("'", "''") + "', '"
                    + data.getSelfIntro().replaceAll("'", "''") + "', " + data.getRelation() + ", ?"
                    + ", " + System.currentTimeMillis() + ", " + System.currentTimeMillis() + ", "
                    + MainUserData.getInstance().userId + ");";
            bindArgs = new Object[] { data.getPhoneNumber() };
        } else {
            query = "INSERT INTO friend_table (user_id, name, self_intro, relation, created_at, updated_at, as_whom) VALUES ( "
                    + data.getId() + ", '" + data.getName().replaceAll("'", "''") + "', '"
                    + data.getSelfIntro().replaceAll("'", "''") + "', " + data.getRelation() + ", "
                    + System.currentTimeMillis() + ", " + System.currentTimeMillis() + ", "
                    + MainUserData.getInstance().userId + ");";
            bindArgs = new Object[0];
        }

        return execSql(database, query, bindArgs);
    }

    /**
     * Inserts a room, or updates it through updateRoomData when getDetailRoomData already finds
     * it. Data with an empty name is rejected.
     */
    public boolean addRoomData(Context context, DetailRoomData data) {
        int notifyEnabled = 0;
        if (data.getName().isEmpty()) {
            if (Log.isEnabled()) Log.debug("Database", "addRoomData invalid data");
            return false;
        }

        if (getDetailRoomData(context, data.getId()) != null) {
            return updateRoomData(context, data);
        }

        if (Log.isEnabled()) Log.debug("SQLiteWrapper", "addRoomData Id:" + data.getId() + ", post_id(join_at):" + data.getPostId());

        SQLiteDatabase database = openWritableDatabase(context);
        if (database == null) return false;

        // 未指定なら公開範囲に応じて決める。
        if (data.getNotifyEnabled() == -1) {
            if (data.getOpenness() != 0) {
                notifyEnabled = 1;
            }
        } else {
            notifyEnabled = data.getNotifyEnabled();
        }

        StringBuilder query = new StringBuilder("INSERT INTO room_table (room_id, id_text, name, gist, openness, limit_client, post_id, post_at, join_at, position, notify_enabled, high_quality, hero_mode, as_whom) VALUES ( ");
        query.append(data.getId()).append(", ?, '");
        query.append(data.getName().replaceAll("'", "''")).append("', '");
        query.append(data.getGist().replaceAll("'", "''")).append("', ").append(data.getOpenness()).append(", ");
        query.append(data.getCapacity()).append(", ").append(data.getPostId()).append(", ").append(data.getPostAt());
        // join_at takes data's post id, so the post id at insert time stays on record after
        // post_id has been moved forward by later posts.
        query.append(", ").append(data.getPostId()).append(", ").append(data.getPosition()).append(", ").append(notifyEnabled);
        query.append(", ").append(data.isHighQualityMode() ? 1 : 0).append(", ").append(data.isHeroMode() ? 1 : 0);
        query.append(", ").append(MainUserData.getInstance().userId).append(");");
        String sql = query.toString();

        if (Log.isEnabled()) Log.debug("SQLiteWrapper", "addRoomData Id:" + data.getId() + ", sql:" + sql);

        boolean result = execSql(database, sql, new Object[] { String.valueOf(data.getIdText()) });
        // A room with RoomData.OPENNESS.PRIVATE's index whose opponent is blocked is stored
        // already blocked, the same flag setBlockFlag sets on an existing room.
        if (result && data.getOpenness() == RoomData.OPENNESS.PRIVATE.getIndex() && isFriendBlocked(context, data.getOpponentUserId())) {
            execSql(database, "UPDATE room_table SET block = 1 WHERE (room_id = " + data.getId() + " AND as_whom = "
                    + MainUserData.getInstance().userId + ");");
        }

        return result;
    }

    /**
     * privateRooms selects rooms with openness 2 at position 0. Otherwise it selects other rooms
     * at position 0 or 1, only favorites when favoriteOnly is set; favoriteOnly is ignored with
     * privateRooms. It then checks for any new post in those rooms under the same rules as
     * countUnreadChatLogs. Returns false when no room qualifies.
     */
    public boolean hasUnreadChatLogs(Context context, boolean privateRooms, boolean favoriteOnly) {
        ArrayList<Long> roomIds;
        if (privateRooms) {
            roomIds = new ArrayList<>();
            SQLiteDatabase database = openReadableDatabase(context);
            if (database != null) {
                Cursor cursor = database.rawQuery("SELECT room_id FROM room_table WHERE ( openness = 2 AND position = 0 AND as_whom = "
                        + MainUserData.getInstance().userId + ");", null);
                if (cursor != null) {
                    for (boolean result = cursor.moveToFirst(); result; result = cursor.moveToNext()) {
                        long roomId = cursor.getLong(0);
                        if (roomId != -1L) {
                            roomIds.add(Long.valueOf(roomId));
                        }
                    }
                    cursor.close();
                }
            }
        } else {
            roomIds = new ArrayList<>();
            SQLiteDatabase database = openReadableDatabase(context);
            if (database != null) {
                Cursor cursor = database.rawQuery("SELECT room_id FROM room_table WHERE ( openness != 2 AND (position = 0 OR position = 1) "
                        + (favoriteOnly ? "AND favorite = 1" : "") + " AND as_whom = " + MainUserData.getInstance().userId + ");", null);
                if (cursor != null) {
                    for (boolean result = cursor.moveToFirst(); result; result = cursor.moveToNext()) {
                        long roomId = cursor.getLong(0);
                        if (roomId != -1L) {
                            roomIds.add(Long.valueOf(roomId));
                        }
                    }
                    cursor.close();
                }
            }
        }

        if (roomIds.isEmpty()) return false;

        StringBuilder stringBuilder = new StringBuilder();
        Iterator<Long> iterator = roomIds.iterator();
        while (iterator.hasNext()) {
            stringBuilder.append(iterator.next());
            stringBuilder.append(",");
        }
        // Removes the trailing comma; the list can't be empty here because of the check above.
        String inStatement = stringBuilder.substring(0, stringBuilder.length() - 1);

        long currentTime = System.currentTimeMillis();

        SQLiteDatabase database = openReadableDatabase(context);
        if (database == null) return false;

        long myUserId = MainUserData.getInstance().userId;
        StringBuilder builder = new StringBuilder("SELECT count(*) FROM chat_log_table WHERE room_id in (");
        builder.append(inStatement).append(")");
        builder.append(buildDeletionFilter(currentTime, myUserId));
        builder.append(" AND block = 0 AND post_by != ").append(myUserId);
        builder.append(buildDefaultChatFilter()).append(" AND created_at = updated_at AND as_whom = ");
        builder.append(myUserId).append(" LIMIT 1;");
        Cursor cursor = database.rawQuery(builder.toString(), null);

        if (cursor == null) return false;

        boolean hasUnread = cursor.moveToFirst() && cursor.getInt(0) != 0;
        cursor.close();

        return hasUnread;
    }

    /**
     * Stores true as 1 and false as 0.
     */
    public boolean setSystemSettingValue(Context context, String key, boolean value) {
        return setSystemSettingValue(context, key, value ? 1L : 0L);
    }

    public boolean isSystemSettingEnabled(Context context, String key) {
        // 未登録なら有効として登録する。
        if (!hasSystemSettingKey(context, key)) {
            setSystemSettingValue(context, key, 1L);
            return true;
        }

        // Any nonzero stored value counts as enabled. Because of the insert above, reading a
        // setting can write to the database.
        return getSystemSettingValue(context, key) != 0L;
    }

    /**
     * Inserts the key when it isn't stored, otherwise updates it. The key is bound as a parameter
     * and the value written as a number.
     */
    public boolean setSystemSettingValue(Context context, String key, long value) {
        if (hasSystemSettingKey(context, key)) {
            return updateSystemSettingValue(context, key, value);
        }

        if (Log.isEnabled()) Log.debug("SQLiteWrapper", "setSystemSettingValue key:" + key + ", value:" + value);

        SQLiteDatabase database = openWritableDatabase(context);
        if (database == null) return false;

        return execSql(database, "INSERT INTO system_setting_table (key, value, as_whom) VALUES ( ?, " + value + ","
                + MainUserData.getInstance().userId + ");", new Object[] { String.valueOf(key) });
    }

    /**
     * Reads the summary_table row saved for one post. Returns null when there is none.
     */
    public SummaryData getSummaryData(Context context, long roomId, int postId) {
        SQLiteDatabase database = openReadableDatabase(context);
        if (database == null) return null;

        String query = "SELECT id,url,title,description,created_at,updated_at FROM summary_table WHERE room_id = " + roomId
                + " AND post_id = " + postId + " AND as_whom = " + MainUserData.getInstance().userId + ";";
        Cursor cursor = database.rawQuery(query, null);

        if (cursor == null) return null;

        SummaryData summaryData = null;
        if (cursor.moveToFirst()) {
            long id = cursor.getLong(0);
            String url = cursor.getString(1);
            String title = cursor.getString(2);
            String description = cursor.getString(3);
            summaryData = new SummaryData(id, roomId, postId, url, title, description);
            summaryData.setCreatedAt(cursor.getLong(4));
            summaryData.setUpdatedAt(cursor.getLong(5));
        }

        cursor.close();

        return summaryData;
    }

    /**
     * REPLACE works on the unique (room_id, post_id) key. Saving again for the same post deletes
     * the old row and inserts a new one with a new id and a fresh created_at. Posts with id 0 or
     * below are not saved, and null text fields are stored as empty strings.
     */
    public boolean saveSummaryData(Context context, long roomId, int postId, String url, String title, String description) {
        if (postId <= 0) return false;

        long currentTime = System.currentTimeMillis();

        SQLiteDatabase database = openWritableDatabase(context);
        if (database == null) return false;

        StringBuilder builder = new StringBuilder("REPLACE INTO summary_table (room_id, post_id, url, title, description, as_whom, updated_at, created_at) VALUES ( ");
        builder.append(roomId).append(",").append(postId);
        builder.append(",'");
        builder.append(url != null ? url.replaceAll("'", "''") : "");
        builder.append("','");
        builder.append(title != null ? title.replaceAll("'", "''") : "");
        builder.append("','");
        builder.append(description != null ? description.replaceAll("'", "''") : "");
        builder.append("',");
        builder.append(MainUserData.getInstance().userId);
        builder.append(",").append(currentTime).append(",");
        builder.append(currentTime).append(" );");

        return execSql(database, builder.toString());
    }

    /**
     * Updates the room's type 0 row when one exists, otherwise inserts it. Returns whether the
     * statement ran.
     */
    public boolean setRoomCurtainPath(Context context, long roomId, String curtainPath) {
        boolean result = false;
        if (hasRoomCurtainPath(context, roomId)) {
            if (hasRoomCurtainPath(context, roomId)) {
                if (Log.isEnabled()) Log.debug("SQLiteWrapper", "updateCurtainPath roomId:" + roomId + ", img_path:" + curtainPath);
                SQLiteDatabase database = openWritableDatabase(context);
                if (database != null) {
                    result = execSql(database, "UPDATE curtain_path_table SET img_path = ? WHERE (room_id = "
                            + roomId + " AND type = 0 AND as_whom = " + MainUserData.getInstance().userId + ");",
                            new Object[] { String.valueOf(curtainPath) });
                }
            }
            return result;
        }

        if (Log.isEnabled()) Log.debug("SQLiteWrapper", "addCurtainPath roomId:" + roomId + ", img_path:" + curtainPath);
        SQLiteDatabase database = openWritableDatabase(context);
        if (database == null) return false;

        return execSql(database, "INSERT INTO curtain_path_table (room_id, img_path, type, as_whom) VALUES ( " + roomId
                + ", ?, 0, " + MainUserData.getInstance().userId + ");", new Object[] { String.valueOf(curtainPath) });
    }

    /**
     * Keeps one report time per user: updates last_time when a row exists, otherwise inserts one.
     * Returns whether the statement ran.
     */
    public boolean setReportDate(Context context, long lastTime) {
        boolean result = false;
        if (hasReportDate(context)) {
            if (hasReportDate(context)) {
                if (Log.isEnabled()) Log.debug("SQLiteWrapper", "updateReportDate last_time:" + lastTime);
                SQLiteDatabase database = openWritableDatabase(context);
                if (database != null) {
                    result = execSql(database, "UPDATE report_data_table SET last_time = " + lastTime + " WHERE (as_whom = "
                            + MainUserData.getInstance().userId + ");");
                }
            }
            return result;
        }

        if (Log.isEnabled()) Log.debug("SQLiteWrapper", "addReportDate last_time:" + lastTime);
        SQLiteDatabase database = openWritableDatabase(context);
        if (database == null) return false;

        return execSql(database, "INSERT INTO report_data_table (last_time, as_whom) VALUES ( " + lastTime + ", "
                + MainUserData.getInstance().userId + ");");
    }

    public void saveDownloadedFilePath(Context context, long roomId, int postId, String filePath) {
        // A null path is ignored, so no record is removed or added.
        if (filePath == null) return;

        // 同じパスの古い登録を消してから登録する。
        deleteDownloadedFilePaths(context, filePath, false);

        SQLiteDatabase database = openWritableDatabase(context);
        if (database == null) return;

        // INSERT OR REPLACE uses the unique (room_id, post_id, as_whom) key, so a post keeps at
        // most one path; a new path for the same post replaces the old row.
        execSql(database, "INSERT OR REPLACE INTO downloaded_file_path_table (room_id, post_id, file_path, as_whom) VALUES ( "
                + roomId + ", " + postId + ", '" + filePath.replaceAll("'", "''") + "', " + MainUserData.getInstance().userId + ");");
    }

    /**
     * For a directory both prefixes end in '/'. Example: /a renamed to /b gives '/a/' and '/b/'.
     * Then '/a/x.jpg' matches LIKE '/a/%' and becomes '/b/' || SUBSTR('/a/x.jpg', 4, …) =
     * '/b/x.jpg'.
     */
    public void renameDownloadedFilePath(Context context, String oldPath, String newPath, boolean isDirectory) {
        String oldPrefix = new StringBuilder(oldPath).append(isDirectory ? "/" : "").toString();
        String newPrefix = new StringBuilder(newPath).append(!isDirectory ? "" : "/").toString();

        SQLiteDatabase database = openWritableDatabase(context);
        if (database == null) return;

        // 先頭の旧パス部分を新パスに置き換える。
        execSql(database, "UPDATE downloaded_file_path_table SET file_path = '" + newPrefix.replaceAll("'", "''")
                + "' || SUBSTR(file_path," + (oldPrefix.length() + 1) + ",LENGTH(file_path)) WHERE (file_path LIKE '"
                + oldPrefix.replaceAll("'", "''") + "%' AND as_whom = " + MainUserData.getInstance().userId + ");");
    }

    /**
     * INSERT OR IGNORE uses the unique (phone_number, identifier, as_whom) key. A row already
     * present for the same number and contact, even one marked deactive, is left unchanged.
     */
    public void addPhoneNumber(Context context, String name, String phoneNumber, String identifier) {
        SQLiteDatabase database = openWritableDatabase(context);
        if (database == null) return;

        execSql(database, "INSERT OR IGNORE INTO phone_number_table (name, phone_number, encrypted_phone_number, identifier, deactive, updated_at, as_whom) VALUES ( '"
                + name.replaceAll("'", "''") + "', ?, 'no_data', '" + identifier.replaceAll("'", "''")
                + "', 0, " + System.currentTimeMillis() + ", " + MainUserData.getInstance().userId + ");",
                new Object[] { String.valueOf(phoneNumber) });
    }

    /**
     * Marks rows inactive by their encrypted number. Each value is quoted with its quotes doubled,
     * so [x, y'z] gives the list 'x','y''z'. An empty list returns early, which keeps the IN list
     * from being empty.
     */
    public void deactivatePhoneNumbers(Context context, ArrayList<String> encryptedPhoneNumbers) {
        if (Log.isEnabled()) Log.debug("SQLiteWrapper", "deactivePhoneNumber size:" + encryptedPhoneNumbers.size());

        if (encryptedPhoneNumbers.size() <= 0) return;

        StringBuilder builder = new StringBuilder();
        Iterator<String> iterator = encryptedPhoneNumbers.iterator();
        while (iterator.hasNext()) {
            builder.append(String.format("'%s',", String.valueOf(iterator.next()).replaceAll("'", "''")));
        }
        String inStatement = builder.substring(0, builder.length() - 1);

        SQLiteDatabase database = openWritableDatabase(context);
        if (database == null) return;

        execSql(database, "UPDATE phone_number_table SET deactive = 1 WHERE encrypted_phone_number in (" + inStatement
                + ") AND as_whom = " + MainUserData.getInstance().userId + ";");
    }

    /**
     * Takes a handle the caller has already opened, unlike the other methods; a null handle is
     * ignored after the log line.
     */
    public final void updateStampData(SQLiteDatabase database, StampData data) {
        if (Log.isEnabled()) Log.debug("SQLiteWrapper", "updateStampData stamp_id:" + data.getId());

        if (database == null) return;

        execSql(database, "UPDATE stamp_data_table SET name = '" + data.getName().replaceAll("'", "''") + "', size = "
                + data.getSize() + ", region_lang = '" + data.getRegionLang().replaceAll("'", "''") + "', "
                + " released = " + (data.isReleased() ? 1 : 0) + ", img_version = " + data.getImgVersion()
                + " WHERE stamp_id = " + data.getId() + " AND as_whom = " + MainUserData.getInstance().userId + ";");
    }

    /**
     * Adds the stamp's row, or updates it when this user has the stamp already.
     */
    public void saveStampData(Context context, StampData data) {
        SQLiteDatabase database = openWritableDatabase(context);
        if (database == null) return;

        String myUserId = String.valueOf(MainUserData.getInstance().userId);
        // stamp_id is bound as text; integer affinity turns it back into a number for the
        // comparison.
        Cursor cursor = database.rawQuery("SELECT id FROM stamp_data_table WHERE ( stamp_id = ? AND as_whom = ? ) LIMIT 1;",
                new String[] { String.valueOf(data.getId()), myUserId });
        boolean exists = cursor != null && cursor.moveToFirst();
        if (cursor != null) cursor.close();

        // The same seven values serve both statements, in the order the SET list and WHERE of the
        // UPDATE, and the column list of the INSERT, expect them.
        Object[] values = new Object[] { data.getName(), data.getSize(), data.getRegionLang(), data.isReleased() ? 1 : 0,
                data.getImgVersion(), data.getId(), myUserId };
        if (exists) {
            execSql(database, "UPDATE stamp_data_table SET name = ?, size = ?, region_lang = ?, released = ?, img_version = ?"
                    + " WHERE stamp_id = ? AND as_whom = ?;", values);
        } else {
            execSql(database, "INSERT INTO stamp_data_table (name, size, region_lang, released, img_version, stamp_id, as_whom)"
                    + " VALUES (?, ?, ?, ?, ?, ?, ?);", values);
        }
    }

    /**
     * The active phone numbers stored for one contact.
     */
    public ArrayList<String> getPhoneNumbers(Context context, String identifier) {
        ArrayList<String> numbers = new ArrayList<>();

        SQLiteDatabase database = openReadableDatabase(context);
        if (database == null) return numbers;

        Cursor cursor = database.rawQuery("SELECT phone_number FROM phone_number_table WHERE ( identifier = ? AND deactive = 0 AND as_whom = ? ) ORDER BY phone_number ASC;",
                new String[] { identifier, String.valueOf(MainUserData.getInstance().userId) });
        if (cursor == null) return numbers;

        for (boolean result = cursor.moveToFirst(); result; result = cursor.moveToNext()) {
            numbers.add(cursor.getString(0));
        }
        cursor.close();

        return numbers;
    }

    /**
     * Lists the current user's stamps sorted by name. Fields not stored in the table are passed as
     * 0 and empty strings.
     */
    public ArrayList<StampData> getStampDataList(Context context) {
        ArrayList<StampData> stamps = new ArrayList<>();

        SQLiteDatabase database = openReadableDatabase(context);
        if (database == null) return stamps;

        String query = "SELECT stamp_id, name, size, region_lang, released, img_version FROM stamp_data_table WHERE (as_whom = "
                + MainUserData.getInstance().userId + ") ORDER BY name ASC;";
        Cursor cursor = database.rawQuery(query, null);

        if (cursor == null) return stamps;

        for (boolean result = cursor.moveToFirst(); result; result = cursor.moveToNext()) {
            long    stampId = cursor.getLong(0);
            String  name = cursor.getString(1);
            int     size = cursor.getInt(2);
            String  regionLang = cursor.getString(3);
            boolean released = cursor.getInt(4) == 1;
            int     imgVersion = cursor.getInt(5);

            StampData stampData = new StampData(stampId, name, size, 0, "", "");
            stampData.setRegionLangAndReleased(regionLang, released);
            stampData.setImgVersion(imgVersion);
            stamps.add(stampData);
        }

        cursor.close();

        return stamps;
    }

    /**
     * Runs one statement in its own transaction and returns true when it ran. Any exception from
     * the statement is printed and gives false, and the transaction rolls back because
     * setTransactionSuccessful was never reached. A disk I/O error while ending the transaction
     * goes to Crashlytics; any other exception from endTransaction is thrown to the caller.
     */
    public final boolean execSql(SQLiteDatabase database, String sql) {
        if (Log.isEnabled()) Log.log("[DEBUG]", "execSQL(SL):" + sql);

        boolean result = false;
        if (database == null) return false;

        try {
            // The listener's callbacks are empty, so it adds nothing to the transaction.
            database.beginTransactionWithListener(new EmptyTransactionListener());
            database.execSQL(sql);
            database.setTransactionSuccessful();
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                database.endTransaction();
            } catch (SQLiteDiskIOException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }

        return result;
    }

    /**
     * Same as the two-argument execSql, but binds bindArgs to the ? placeholders in order.
     */
    private boolean execSql(SQLiteDatabase database, String sql, Object[] bindArgs) {
        if (Log.isEnabled()) Log.log("[DEBUG]", "execSQL(SL):" + sql);

        boolean result = false;
        if (database == null) return false;

        try {
            database.beginTransactionWithListener(new EmptyTransactionListener());
            database.execSQL(sql, bindArgs);
            database.setTransactionSuccessful();
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                database.endTransaction();
            } catch (SQLiteDiskIOException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }

        return result;
    }

    /**
     * No-op callbacks for beginTransactionWithListener.
     */
    public static class EmptyTransactionListener implements SQLiteTransactionListener {
        @Override
        public void onBegin() {}

        @Override
        public void onCommit() {}

        @Override
        public void onRollback() {}
    }

    /**
     * Opens the SQLCipher file at DATABASE_PATH with schema version 28. It builds every table on a
     * fresh file, upgrades older files step by step, and vacuums on each open.
     */
    public static class DatabaseHelper extends SQLiteOpenHelper {
        /**
         * Shared by every call to getInstance, so all readers and writers use one helper.
         */
        public static DatabaseHelper instance;
        /**
         * Built from AppUtils.getBaseDir(); onOpen also reads this path to measure the file size.
         */
        public static final String DATABASE_PATH = AppUtils.getBaseDir() + "welvorix.db";
        /**
         * Each CREATE statement writes in the current user id as as_whom's default, read once when
         * this class is initialized. The insert methods above still write as_whom themselves.
         */
        public static final String CREATE_CHAT_LOG_TABLE = "create table chat_log_table ( id integer primary key autoincrement, room_id integer not null, post_id integer not null, post_type integer not null, post_by integer not null, post_name text, post_at integer not null, content text not null, created_at integer not null, updated_at integer not null, as_whom integer default "
                + MainUserData.getInstance().userId
                + ", text_size integer default 0, deletion_reservation_time integer default 0, deletion_type integer default 0, block integer default 0, source_user_id integer default 0, source_user_name text, deleted integer default 0, mask integer default 0, unique(room_id, post_id, post_at) );";
        public static final String CREATE_FRIEND_TABLE = "create table friend_table ( id integer primary key autoincrement, user_id integer default -1, name text, self_intro text, relation integer, phone_number text, created_at integer not null, updated_at integer not null, as_whom integer default "
                + MainUserData.getInstance().userId
                + ", request integer default 0, requested integer default 0, block integer default 0, hidden integer default 0, invite integer default 0, favorite integer default 0 );";
        public static final String CREATE_ROOM_TABLE = "create table room_table ( id integer primary key autoincrement, room_id integer not null, id_text text not null, name text not null, gist text, openness integer not null, limit_client integer default -1, post_id integer not null, post_at integer not null, join_at integer not null, position integer not null, notify_enabled integer default 1, favorite integer default 0, mask integer default 0, delete_timer integer default 0, delete_type integer default 0, block integer default 0, as_whom integer default "
                + MainUserData.getInstance().userId + ", "
                + "hero_notification integer default 0, delay_receive integer default 0, high_quality integer default 0, enter_count integer default 0, hero_mode integer default 0 );";
        public static final String CREATE_SYSTEM_SETTING_TABLE = "create table system_setting_table ( id integer primary key autoincrement, key text not null, value integer not null, as_whom integer default "
                + MainUserData.getInstance().userId + "  );";
        public static final String CREATE_SUMMARY_TABLE = "create table summary_table ( id integer primary key autoincrement, room_id integer not null, post_id integer not null, url text, title text, description text, created_at integer not null, updated_at integer not null, as_whom integer default "
                + MainUserData.getInstance().userId + ", unique(room_id, post_id) );";
        public static final String CREATE_RECOMMENDED_USER_TABLE = "create table recommended_user_table ( id integer primary key autoincrement, user_id integer not null, as_whom integer default "
                + MainUserData.getInstance().userId + "  );";
        public static final String CREATE_DELAY_TIME_TABLE = "create table delay_time_table ( id integer primary key autoincrement, room_id integer not null, start_time integer not null, end_time integer not null, repeat integer default 0, week integer default 0, as_whom integer default "
                + MainUserData.getInstance().userId + "  );";
        public static final String CREATE_CURTAIN_PATH_TABLE = "create table curtain_path_table ( id integer primary key autoincrement, room_id integer not null, img_path text not null, type integer default 0, as_whom integer default "
                + MainUserData.getInstance().userId + "  );";
        public static final String CREATE_REPORT_DATA_TABLE = "create table report_data_table ( id integer primary key autoincrement, last_time integer not null, as_whom integer default "
                + MainUserData.getInstance().userId + "  );";
        public static final String CREATE_RESEND_REQUEST_TABLE = "create table resend_request_table ( id integer primary key autoincrement, target_id integer not null, request_type integer not null, as_whom integer default "
                + MainUserData.getInstance().userId + "  );";
        public static final String CREATE_NICK_NAME_TABLE = "create table nick_name_table ( id integer primary key autoincrement, user_id integer not null, nick_name text not null, as_whom integer default "
                + MainUserData.getInstance().userId + "  );";
        /**
         * Earlier phone_number_table layout. Only onUpgrade uses it, for files at version 12 or
         * lower; step 18 then drops that table and creates the current layout.
         */
        public static final String CREATE_OLD_PHONE_NUMBER_TABLE = "create table phone_number_table ( id integer primary key autoincrement, name text not null, phone_number text not null, deactive integer default 0, updated_at integer not null, as_whom integer default "
                + MainUserData.getInstance().userId + " , unique(phone_number, as_whom) );";
        public static final String CREATE_PHONE_NUMBER_TABLE = "create table phone_number_table ( id integer primary key autoincrement, name text not null, phone_number text not null, encrypted_phone_number text default 'no_data', identifier text not null, deactive integer default 0, updated_at integer not null, as_whom integer default "
                + MainUserData.getInstance().userId + " , unique(phone_number, identifier, as_whom) );";
        public static final String CREATE_STAMP_DATA_TABLE = "create table stamp_data_table ( id integer primary key autoincrement, stamp_id integer not null, name text not null, size integer not null, region_lang text not null, released integer default 0, img_version integer default 0, last_used_at integer default 0, as_whom integer default "
                + MainUserData.getInstance().userId + " , unique(stamp_id, as_whom) );";
        public static final String CREATE_ROOM_TAG_DATA_TABLE = "create table room_tag_data_table ( id integer primary key autoincrement, tag_id integer not null, lang text not null, content text not null, category_level integer not null, tag_version integer not null, enable integer not null, as_whom integer default "
                + MainUserData.getInstance().userId + " , unique(tag_id, as_whom) );";
        public static final String CREATE_DELETED_FILE_DATA_TABLE = "create table deleted_file_data_table ( id integer primary key autoincrement, room_id integer not null, post_id integer not null, as_whom integer default "
                + MainUserData.getInstance().userId + ");";
        /**
         * Used only in the upgrade chain: step 21 creates this table and step 22 drops it again.
         */
        public static final String CREATE_DOWNLOADED_FILE_DATA_TABLE = "create table downloaded_file_data_table ( id integer primary key autoincrement, room_id integer not null, post_id integer not null, as_whom integer default "
                + MainUserData.getInstance().userId + ");";
        public static final String CREATE_DOWNLOADED_FILE_PATH_TABLE = "create table downloaded_file_path_table ( id integer primary key autoincrement, room_id integer not null, post_id integer not null, file_path text not null, as_whom integer default "
                + MainUserData.getInstance().userId + ", unique(room_id, post_id, as_whom));";
        public static final String CREATE_STAMP_USE_LOG = "create table stamp_use_log ( id integer primary key autoincrement, stamp_id integer not null, stamp_num integer not null, use_count default 0, last_used_at integer not null, as_whom integer default "
                + MainUserData.getInstance().userId + ", unique(stamp_id, stamp_num, as_whom));";

        public DatabaseHelper(Context context) {
            // 28 is the last case that onUpgrade's switch handles.
            super(context, DATABASE_PATH, null, 28);
        }

        /**
         * The helper is built from the application context, so it does not hold on to an Activity.
         */
        public static synchronized DatabaseHelper getInstance(Context context) {
            if (instance == null) {
                if (Log.isEnabled()) Log.debug("Database", "new DatabaseHelper()");
                // Built from the application context, so one helper serves every caller, whichever
                // Context it passes.
                instance = new DatabaseHelper(context.getApplicationContext());
            }
            return instance;
        }

        @Override
        public void onCreate(SQLiteDatabase database) {
            database.execSQL(CREATE_CHAT_LOG_TABLE);
            database.execSQL(CREATE_FRIEND_TABLE);
            database.execSQL(CREATE_ROOM_TABLE);
            database.execSQL(CREATE_SYSTEM_SETTING_TABLE);
            database.execSQL(CREATE_SUMMARY_TABLE);
            database.execSQL(CREATE_RECOMMENDED_USER_TABLE);
            database.execSQL(CREATE_DELAY_TIME_TABLE);
            database.execSQL(CREATE_CURTAIN_PATH_TABLE);
            database.execSQL(CREATE_RESEND_REQUEST_TABLE);
            database.execSQL(CREATE_NICK_NAME_TABLE);
            database.execSQL(CREATE_PHONE_NUMBER_TABLE);
            database.execSQL(CREATE_STAMP_DATA_TABLE);
            database.execSQL(CREATE_ROOM_TAG_DATA_TABLE);
            database.execSQL(CREATE_REPORT_DATA_TABLE);
            database.execSQL(CREATE_DELETED_FILE_DATA_TABLE);
            database.execSQL(CREATE_DOWNLOADED_FILE_PATH_TABLE);
            database.execSQL(CREATE_STAMP_USE_LOG);
            database.execSQL("create table system_master ( id integer primary key autoincrement, name text not null, value integer not null);");
            if (Log.isEnabled()) Log.debug("Database", "createTable");
        }

        @Override
        public void onOpen(SQLiteDatabase database) {
            if (Log.isEnabled()) Log.warn("SQLite", "onOpen:" + database.getVersion());

            File file = new File(DATABASE_PATH);
            long sizeBefore = file.length();
            database.execSQL("vacuum");
            long sizeAfter = file.length();

            if (Log.isEnabled()) Log.warn("SQLite", "onOpen: exec vacuum. db fileSize:" + sizeBefore + " -> " + sizeAfter + " [bytes]");
        }

        @Override
        public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
            if (Log.isEnabled()) Log.debug("Database", "onUpgrade: " + oldVersion + " \u2192 " + newVersion);

            // 古いバージョンから順に全ての変更を適用する（フォールスルー）。
            switch (oldVersion) {
                case 1:
                case 2:
                    // Versions 1 and 2 share this first step.
                    database.execSQL("alter table room_table add column hero_mode integer default 0;");
                case 3:
                    database.execSQL(CREATE_RECOMMENDED_USER_TABLE);
                case 4:
                    database.execSQL(CREATE_DELAY_TIME_TABLE);
                    database.execSQL("alter table room_table add column delay_receive integer default 0;");
                case 5:
                    database.execSQL("alter table room_table add column high_quality integer default 0;");
                case 6:
                    // Dropping and recreating discards any delay_time_table rows stored so far.
                    database.execSQL("drop table delay_time_table;");
                    database.execSQL(CREATE_DELAY_TIME_TABLE);
                case 7:
                    database.execSQL("alter table room_table add column delete_type integer default 0;");
                    database.execSQL("alter table chat_log_table add column deletion_type integer default 0;");
                case 8:
                    database.execSQL(CREATE_CURTAIN_PATH_TABLE);
                case 9:
                    database.execSQL(CREATE_REPORT_DATA_TABLE);
                case 10:
                    database.execSQL("alter table chat_log_table add column deleted integer default 0;");
                case 11:
                    database.execSQL(CREATE_RESEND_REQUEST_TABLE);
                case 12:
                    database.execSQL(CREATE_NICK_NAME_TABLE);
                    database.execSQL(CREATE_OLD_PHONE_NUMBER_TABLE);
                case 13:
                    database.execSQL(CREATE_STAMP_DATA_TABLE);
                case 14:
                    // Files older than 14 got stamp_data_table at case 13 with img_version already
                    // included, so only a version 14 file needs the column added.
                    if (oldVersion > 13) {
                        database.execSQL("alter table stamp_data_table add column img_version integer default 0;");
                    }
                case 15:
                    database.execSQL(CREATE_ROOM_TAG_DATA_TABLE);
                case 16:
                    database.execSQL("alter table friend_table add column favorite integer default 0;");
                case 17:
                    // Only versions 9 to 17 had curtain_path_table without type; for version 8 or
                    // lower, case 8 created it with type already in place.
                    if (oldVersion > 8) {
                        database.execSQL("alter table curtain_path_table add column type integer default 0;");
                    }
                case 18:
                    // Drops every stored contact number; the rows aren't copied into the new
                    // layout.
                    database.execSQL("drop table phone_number_table;");
                    database.execSQL(CREATE_PHONE_NUMBER_TABLE);
                case 19:
                    database.execSQL(CREATE_DELETED_FILE_DATA_TABLE);
                case 20:
                    database.execSQL(CREATE_DOWNLOADED_FILE_PATH_TABLE);
                case 21:
                    database.execSQL("drop table downloaded_file_path_table;");
                    database.execSQL(CREATE_DOWNLOADED_FILE_DATA_TABLE);
                case 22:
                    database.execSQL("drop table downloaded_file_data_table;");
                    database.execSQL(CREATE_DOWNLOADED_FILE_PATH_TABLE);
                case 23:
                    // Only a version 23 file rebuilds the table here; older files already got the
                    // current layout at case 22.
                    if (oldVersion > 22) {
                        database.execSQL("drop table downloaded_file_path_table;");
                        database.execSQL(CREATE_DOWNLOADED_FILE_PATH_TABLE);
                    }
                case 24:
                    database.execSQL("alter table chat_log_table add column mask integer default 0;");
                case 25:
                    database.execSQL(CREATE_STAMP_USE_LOG);
                case 26:
                    if (Log.isEnabled()) Log.warn("Database", "onUpgrade: -> 26");
                    database.execSQL("create table system_master ( id integer primary key autoincrement, name text not null, value integer not null);");
                case 27:
                    if (Log.isEnabled()) Log.warn("Database", "onUpgrade: -> 27");
                    // Files at version 6 or lower recreated delay_time_table at case 6 with repeat
                    // and week already included; later files need the two columns added.
                    if (oldVersion > 6) {
                        database.execSQL("alter table delay_time_table add column repeat integer default 0;");
                        database.execSQL("alter table delay_time_table add column week integer default 0;");
                    }
                case 28:
                    if (Log.isEnabled()) Log.warn("Database", "onUpgrade: -> 28");
                    break;
                default:
                    break;
            }
        }
    }
}
