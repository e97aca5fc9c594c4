/*
 * Lets the user type up to 500 code points and send the text as a JSON packet of the form
 * {"message": text} to the room whose RoomLogic was passed in through a LogicManager id. onCreate
 * takes that RoomLogic out of LogicManager and resets the application if it is missing, then hands
 * this activity to the send button's click listener and the input's key listener.
 * sendQuestionnaire normalizes the text, reads the room's delete settings from the database,
 * checks both room ids and, if they are valid, sends the packet with a callback that gets the
 * network room id.
 */
package com.veldevo.welvorix.android.task.main.tab.rooms.room.questionnaire;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ImageButton;


import app.db.SqliteWrapper;
import app.ui.common.CodePointLengthFilter;
import app.base.AppBaseActivity;
import room.questionnaire.QuestionnaireClickListener;
import room.questionnaire.QuestionnaireDismissTask;
import room.questionnaire.QuestionnaireKeyListener;
import room.questionnaire.QuestionnaireUiCallback;
import app.storage.Log;
import app.welvorix.callback.WelvorixLogic;
import app.welvorix.callback.LogicManager;
import app.welvorix.callback.QuestionnaireSendCallback;
import app.util.AppUtils;

import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.android.task.main.user.CommonVariable;
import com.veldevo.welvorix.core.logic.RoomLogic;

import crypto.text.TextUtils2;

import org.json.JSONException;
import org.json.JSONObject;
import androidx.appcompat.app.AlertDialog;

public class QuestionnaireActivity extends AppBaseActivity {
    /**
     * Set only in onCreate; once onCreate gets past its null check, the other methods can use it
     * without checking.
     */
    public RoomLogic roomLogic = null;

    private static final String TAG = "QuestionnaireActivity";

    public EditText messageInput = null;
    /**
     * Nothing in this file assigns it; onPause dismisses it and clears it when it is set.
     */
    public AlertDialog dialog26 = null;

    public static void sendQuestionnaire(QuestionnaireActivity activity) {
        final String text = TextUtils2.normalizeText(activity.messageInput.getText().toString());
        // If normalization leaves nothing, the method returns without hiding the keyboard or
        // posting the dismiss task.
        if (text.length() > 0) {
            final long roomId = activity.roomLogic.getRoomId();
            // The keyboard is hidden and the dismiss task posted before the id checks, so both
            // happen even when an invalid id stops the send.
            activity.hideKeyboard();
            activity.runOnUiThread(new QuestionnaireDismissTask(activity));

            WelvorixLogic welvorixLogic = WelvorixLogic.getInstance();
            final long netId = activity.roomLogic.getNetworkRoomId();
            // The room's delete timer and delete type are read per room and passed straight
            // through to sendPacket.
            final long deleteTimer = SqliteWrapper.getInstance().getDeleteTimer(activity.getApplicationContext(), roomId);
            final int deleteType = SqliteWrapper.getInstance().getDeleteType(activity.getApplicationContext(), roomId);
            QuestionnaireUiCallback uiCallback = new QuestionnaireUiCallback(activity);

            // both ids must be valid before the packet is sent
            if (netId < 0L) {
                // A net id of 0 is accepted but a room id must be positive: netId=0, roomId=5
                // sends; netId=-1 or roomId=0 only logs.
                if (Log.isEnabled()) {
                    AppUtils.logBuilderLong(
                            AppUtils.newBuilderLongStr("in sendQuestionnairePacket(): netId is invalid. netId=", netId, " roomId="),
                            roomId, "WelvorixLogic");
                }
            } else if (roomId <= 0L) {
                if (Log.isEnabled()) {
                    AppUtils.logBuilderLong(
                            AppUtils.newBuilderLongStr("in sendQuestionnairePacket(): roomId is invalid. roomId=", roomId, " netId="),
                            netId, "WelvorixLogic");
                }
            } else {
                JSONObject object = new JSONObject();
                try {
                    object.put("message", text);
                } catch (JSONException e) {
                    // A failure to build the JSON is rethrown unchecked rather than skipping the
                    // send.
                    throw new RuntimeException(e);
                }
                // The packet is addressed by the local room id, and the network id goes only to
                // the callback.
                welvorixLogic.sendPacket(roomId, 35, object.toString(), RoomLogic.TEXT_SIZE.DEFAULT.getSize(), false,
                        deleteTimer, deleteType, 0L, null, -1L, false,
                        new QuestionnaireSendCallback(welvorixLogic, uiCallback, netId));
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (Log.isEnabled()) {
            Log.log(TAG, "onCreate");
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_questionnaire);

        final Intent intent = getIntent();
        final int logicId = intent.getIntExtra("room_logic", -1);
        if (logicId != -1) {
            // The id is unregistered right after lookup. A failed lookup leaves roomLogic null and
            // triggers the reset below.
            roomLogic = (RoomLogic) LogicManager.instance.getLogic(logicId);
            LogicManager.instance.unregisterLogic(logicId);
        }

        if (roomLogic == null) {
            resetApplication();
            return;
        }

        setupToolbarWithNavigation(getString(R.string.questionnaire_title));
        messageInput = findViewById(R.id.sendPacketContent);
        // The limit counts code points rather than chars, so a surrogate pair counts as one.
        messageInput.setFilters(new InputFilter[]{new CodePointLengthFilter(500)});

        final Drawable drawable = getDrawable(R.drawable.room_send);
        ImageButton roomSendButton = findViewById(R.id.pumpkin_button);
        roomSendButton.setOnClickListener(new QuestionnaireClickListener(this));
        messageInput.setOnKeyListener(new QuestionnaireKeyListener(this));
        roomSendButton.setImageDrawable(drawable);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menu) {
        // The toolbar's up arrow closes the screen.
        if (menu.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(menu);
    }

    @Override
    public void onPause() {
        super.onPause();

        unregisterActivity(this);

        if (dialog26 != null) {
            dialog26.dismiss();
            dialog26 = null;
        }
    }

    public static void unregisterActivity(QuestionnaireActivity activity) {
        CommonVariable.getInstance().dismissProgressDialog(activity);
    }
}
