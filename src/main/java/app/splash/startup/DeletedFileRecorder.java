/*
 * Runnable that, for the current user, finds chat logs older than the cutoff, drops those already
 * recorded, deletes their stored files and records them in one write transaction. The work runs in
 * three passes that share dataList: a read query builds ChatLogData objects, a per-row existence
 * check filters them, and then file deletion and inserts run over what remains. If the readable
 * database cannot be opened, dataList stays empty, and the later passes only open and commit a
 * transaction with no inserts.
 */
package app.splash.startup;

import android.content.Context;
import android.database.Cursor;

import app.util.AppUtils;
import app.db.SqliteWrapper;
import app.storage.Log;

import com.veldevo.welvorix.android.task.main.user.CommonVariable;
import com.veldevo.welvorix.android.task.splash.SplashActivity;
import com.veldevo.welvorix.core.MainUserData;
import com.veldevo.welvorix.core.data.ChatLogData;
import com.veldevo.welvorix.core.logic.RoomLogic;

import java.util.ArrayList;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Collects the current user's own post_type 29 chat logs older than RoomLogic.threeDaysAgo(), then
 * deletes the stored files of each one that is not yet in deleted_file_data_table and records it in
 * that table.
 */
public class DeletedFileRecorder implements Runnable {

    public final SplashActivity activity;

    public DeletedFileRecorder(SplashActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        SqliteWrapper sqliteWrapper = SqliteWrapper.getInstance();
        Context context = activity.getApplicationContext();
        // チャットログテーブルより、期限切れが来ている削除ファイル情報取得
        ArrayList<ChatLogData> dataList = new ArrayList<>();
        // The cutoff is taken once so every row is compared with the same instant; only post_at
        // values below it are selected.
        long _3daysAgo = RoomLogic.threeDaysAgo();
        SQLiteDatabase db = sqliteWrapper.openReadableDatabase(context);
        if (db != null) {
            // The query also requires as_whom to equal the user id and orders rows newest first;
            // the user id and cutoff are numbers appended directly into the SQL text.
            Cursor cursor = db.rawQuery(AppUtils.appendLongString(
                    AppUtils.newBuilderWith("SELECT room_id, post_id, post_type, post_by, post_name, post_at, content, created_at, updated_at, text_size, deletion_reservation_time, deletion_type, source_user_id, source_user_name, deleted, mask FROM chat_log_table WHERE (post_type = 29 AND post_by = ")
                            .append(MainUserData.getInstance().userId).append(" AND post_at < ").append(_3daysAgo).append(" AND as_whom = "),
                    MainUserData.getInstance().userId, ") ORDER BY post_at DESC;"), null);
            if (cursor != null) {
                // moveToFirst returns false on an empty result, so the loop body never runs and
                // dataList stays empty.
                for (boolean hasRow = cursor.moveToFirst(); hasRow; hasRow = cursor.moveToNext()) {
                    // Column indexes follow the order of the SELECT list, so reordering the
                    // query's columns means changing these reads too.
                    long roomId = cursor.getLong(0);
                    int postId = cursor.getInt(1);
                    int postType = cursor.getInt(2);
                    long postBy = cursor.getLong(3);
                    String postName = cursor.getString(4);
                    long postAt = cursor.getLong(5);
                    String content = cursor.getString(6);
                    long createdAt = cursor.getLong(7);
                    long updatedAt = cursor.getLong(8);
                    int textSize = cursor.getInt(9);
                    long deletionReservationTime = cursor.getLong(10);
                    int deletionType = cursor.getInt(11);
                    long sourceUserId = cursor.getLong(12);
                    String sourceUserName = cursor.getString(13);
                    // A stored flag becomes true only for the value 1; any other value, including
                    // 0, gives false.
                    boolean deleted = cursor.getInt(14) == 1;
                    boolean mask = cursor.getInt(15) == 1;
                    ChatLogData chatLogData = ChatLogData.create(roomId, postId, postType, postBy, postName, postAt, content);
                    chatLogData.setCreatedAt(createdAt);
                    chatLogData.setUpdatedAt(updatedAt);
                    chatLogData.setTextSize(textSize);
                    chatLogData.setDeletionReservationTime(deletionReservationTime);
                    chatLogData.setDeletionType(deletionType);
                    chatLogData.setSourceUserId(sourceUserId);
                    // A NULL source name is stored as an empty string.
                    chatLogData.setSourceUserName(sourceUserName == null ? "" : sourceUserName);
                    chatLogData.setDeleted(deleted);
                    chatLogData.setMask(mask);
                    dataList.add(chatLogData);
                }
                cursor.close();
                // すでに追加されているか確認
                ArrayList<ChatLogData> alreadyInList = new ArrayList<>();
                // If this second open fails, no filtering happens and every collected row goes on
                // to file deletion and insert.
                SQLiteDatabase selDb = sqliteWrapper.openReadableDatabase(context);
                if (selDb != null) {
                    // Each collected log gets its own LIMIT 1 lookup keyed by room, post and
                    // as_whom, so the cost grows with the number of rows.
                    for (ChatLogData chatLogData : dataList) {
                        // 削除ファイル情報テーブルに存在するかをチェック
                        final String checkExistSql = AppUtils.appendLongString(
                                AppUtils.newBuilderWith("SELECT room_id FROM deleted_file_data_table" +
                                        " WHERE (room_id = ").append(chatLogData.getRoomId()).append(" AND post_id = ").append(chatLogData.getPostId()).
                                        append(" AND as_whom = "), MainUserData.getInstance().userId, ") LIMIT 1;"
                        );
                        // Try-with-resources closes each lookup cursor; an exception is only
                        // printed and leaves that row in dataList as if it were not yet recorded.
                        try (Cursor existCursor = selDb.rawQuery(checkExistSql, null)) {
                            if (existCursor != null) {
                                if (existCursor.moveToFirst()) {
                                    // 存在する場合は追加対象から除外する
                                    alreadyInList.add(chatLogData);
                                }
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
                // 登録済みのものを除外
                dataList.removeAll(alreadyInList);
            }
        }
        // 削除ファイル追加処理
        for (ChatLogData chatLogData : dataList) {
            // Runs before the table insert, so the files are gone even if the transaction below
            // fails.
            CommonVariable.deleteParamThumbFiles(chatLogData.getRoomId(), chatLogData.getPostId());
        }

        Context context2 = activity.getApplicationContext();
        // ＤＢ登録削除ファイル情報追加
        if (Log.isEnabled()) Log.log("[DEBUG]", "addDeletedFileData");
        // All inserts share one transaction, so either every row is recorded or, after an
        // exception, none is.
        SQLiteDatabase writeDb = sqliteWrapper.openWritableDatabase(context2);
        if (writeDb != null) {
            try {
                // トランザクションスタート
                writeDb.beginTransactionWithListener(
                        new SqliteWrapper.EmptyTransactionListener()
                );
                for (ChatLogData chatLogData : dataList) {
                    // Example: room 7, post 3 for user 100 gives INSERT INTO
                    // deleted_file_data_table (room_id, post_id, as_whom) VALUES ( 7, 3, 100);
                    String sql = "INSERT INTO deleted_file_data_table (room_id, post_id, as_whom) VALUES ( " +
                            chatLogData.getRoomId() + ", " + chatLogData.getPostId() + ", " +
                            MainUserData.getInstance().userId + ");";
                    if (Log.isEnabled()) Log.log("[DEBUG]", "execSQL:" + sql);
                    // An exception on any insert jumps to the catch block, which skips
                    // setTransactionSuccessful.
                    writeDb.execSQL(sql);
                }
                // コミット
                writeDb.setTransactionSuccessful();
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                // Runs in every case; it commits when the transaction was marked successful and
                // rolls back otherwise.
                writeDb.endTransaction();
            }
        }
    }

}
