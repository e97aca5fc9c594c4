/*
 * Lets the user set the nickname shown for one other user, named by the "target_user_id" extra,
 * and stores it in nick_name_table. onCreate fills the field with the stored nickname, or with the
 * friend's name when none is stored, and limits input to a weighted length of 80 with a live
 * counter. On save the stored value is read again. If a row for this friend and the current local
 * user exists it is updated, otherwise a new row is inserted, and then the screen closes. Rows are
 * matched on user_id plus as_whom, the local user's userId.
 */
package com.veldevo.welvorix.android.task.nickname;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.base.AppBaseActivity;
import app.db.SqliteWrapper;
import app.ui.common.SimpleTextWatcher;
import app.ui.common.WeightedLengthFilter;
import app.util.AppUtils;

import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.core.MainUserData;

import net.sqlcipher.database.SQLiteDatabase;

public class NickNameSettingActivity extends AppBaseActivity {

    /**
     * The user whose nickname is edited; -1 means the extra was absent.
     */
    public long targetUserId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_nick_name_setting);

        targetUserId = getIntent().getLongExtra("target_user_id", -1);
        // With no target id there is nothing to edit, so the app is reset and setup stops before
        // any view uses the id.
        if (targetUserId == -1) {
            resetApplication();
            return;
        }

        setupToolbarWithNavigation(getString(R.string.nick_name_setting_title));

        final TextView limitView = (TextView) findViewById(R.id.nickNameLimit);

        final EditText nickNameEdit = (EditText) findViewById(R.id.nickNameEdit);
        nickNameEdit.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // The counter uses the same weighted measure and the same 80 limit as the filter
                // below, so it shows how much room is left in the units that the filter applies.
                limitView.setText(WeightedLengthFilter.getWeightedLength(s.toString()) + "/80");
            }
        });
        // The filter limits input to a weighted length of 80, which need not be the same as 80
        // characters.
        nickNameEdit.setFilters(new InputFilter[] {
            new WeightedLengthFilter(80),
        });

        //前になんらかのニックネームが設定されていたらそのまま読み込みます
        String currentNickName = SqliteWrapper.getInstance().getNickName(getApplicationContext(), targetUserId, true);
        // An empty stored nickname falls back to the friend's name. Saving without edits then
        // stores that name as an explicit nickname.
        if(currentNickName.isEmpty()) {
            //何も設定されていなければ相手からのDisplayNameを設定します
            currentNickName = SqliteWrapper.getInstance().getFriendName(getApplicationContext(), targetUserId);
        }
        // The watcher is added before the text is set, so the counter is already correct for the
        // prefilled value.
        nickNameEdit.setText(currentNickName);

        final Button saveButton = (Button) findViewById(R.id.saveButton);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is saved as typed, including an empty string.
                String nickNameString = nickNameEdit.getText().toString();

                SqliteWrapper sqliteWrapper = SqliteWrapper.getInstance();
                Context ctx = getApplicationContext();

                //ニックネーム設定用に以前のニックネームを参照します
                final String currentNickName = sqliteWrapper.getNickName(ctx, targetUserId, true);
                // A non-empty stored nickname settles the question at once. Otherwise the table is
                // queried directly, so that a row that exists but yields an empty nickname is
                // updated instead of getting a second row inserted.
                final boolean isExisting = !currentNickName.isEmpty()
                    || hasNickNameRow(sqliteWrapper.openWritableDatabase(ctx));
                if (isExisting) {
                    //既存のものを更新する
                    SQLiteDatabase db = sqliteWrapper.openWritableDatabase(ctx);
                    // With no database nothing is written, but the screen still finishes below.
                    if (db != null) {
                        // Single quotes are doubled to keep the nickname inside the SQL string
                        // literal, e.g. O'Neil is written as 'O''Neil'.
                        final StringBuilder insertSQLBuilder = AppUtils.newBuilderWith("UPDATE nick_name_table SET nick_name = '")
                            .append(nickNameString.replaceAll("'", "''")).append("'")
                            .append(" WHERE user_id = ").append(targetUserId)
                            .append(" AND as_whom = ");
                        // Rows are keyed by both the friend's id and the current user's userId,
                        // so the same friend can carry different nicknames for different local
                        // users.
                        insertSQLBuilder.append(MainUserData.getInstance().userId).append(";");
                        sqliteWrapper.execSql(db, insertSQLBuilder.toString());
                    }
                } else {
                    //新たに追加する
                    SQLiteDatabase db = sqliteWrapper.openWritableDatabase(ctx);
                    if (db != null) {
                        final StringBuilder insertSQLBuilder
                            = AppUtils.newBuilderLongStr("INSERT INTO nick_name_table (user_id, nick_name, as_whom) VALUES ( ", targetUserId, ", '");
                        // The same quote doubling applies here. Values follow the column order
                        // user_id, nick_name, as_whom.
                        insertSQLBuilder.append(nickNameString.replaceAll("'", "''")).append("', ");
                        insertSQLBuilder.append(MainUserData.getInstance().userId).append(");");
                        sqliteWrapper.execSql(db, insertSQLBuilder.toString());
                    }
                }

                // Runs whether or not a write took place.
                finish();
            }
        });
    }

    private boolean hasNickNameRow(SQLiteDatabase db) {
        if (db == null) {
            return false;
        }
        // Uses bound arguments for the friend id and the local userId. Any matching row makes
        // moveToFirst return true.
        Cursor cursor = db.rawQuery("SELECT 1 FROM nick_name_table WHERE user_id = ? AND as_whom = ?",
            new String[] { String.valueOf(targetUserId), String.valueOf(MainUserData.getInstance().userId) });
        try {
            return cursor.moveToFirst();
        } finally {
            // The finally block closes the cursor even when moveToFirst throws.
            cursor.close();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The toolbar's up button closes the screen without saving.
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
