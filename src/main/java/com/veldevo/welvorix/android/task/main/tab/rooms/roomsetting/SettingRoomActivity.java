/*
 * Runs the screen that creates a new room or edits an existing one, acting as the view side of a
 * SettingRoomLogic that it wires to itself in onCreate. onCreate takes the RoomLogic and
 * MainTabLogic handed over as LogicManager ids in the intent, picks create or edit mode by whether
 * the current room id is -1, and builds every widget with its listener. In edit mode it then asks
 * the server for the room's tags and, if NG words are on, its NG words, and copies the room's
 * values into fields and widgets. The logic reports back through the SettingRoomListener methods,
 * which post their UI work with runOnUiThread so they can be called from any thread. Sub-screens
 * are started for results under request codes that moveToScene and onActivityResult must agree on,
 * and three change flags on the logic decide whether leaving asks for confirmation.
 */
package com.veldevo.welvorix.android.task.main.tab.rooms.roomsetting;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;


import com.veldevo.welvorix.android.BaseApplication;
import com.veldevo.welvorix.android.R;
import app.db.SqliteWrapper;
import app.base.AppBaseActivity;
import com.veldevo.welvorix.android.task.main.tab.rooms.room.RoomActivity;
import com.veldevo.welvorix.android.task.main.tab.rooms.roomsetting.addclient.SettingRoomClientActivity;
import com.veldevo.welvorix.android.task.main.tab.rooms.roomsetting.memberlist.MemberListActivity;
import com.veldevo.welvorix.android.task.main.tab.rooms.roomsetting.presetIcon.SelectIconActivity;
import com.veldevo.welvorix.android.task.main.user.CommonVariable;
import app.ui.common.CodePointLengthFilter;
import app.ui.common.ShapeMaskRenderer;
import app.ui.common.WeightedLengthFilter;
import com.veldevo.welvorix.core.DetailRoomData;
import com.veldevo.welvorix.core.RoomData;
import app.callback.SettingRoomListener;
import app.welvorix.callback.LogicManager;
import app.welvorix.callback.SettingRoomMemberCallback;
import app.welvorix.callback.SettingRoomTagCallback;
import com.veldevo.welvorix.core.data.UserData;
import app.storage.Log;
import com.veldevo.welvorix.core.logic.MainTabLogic;
import com.veldevo.welvorix.core.logic.RoomLogic;
import com.veldevo.welvorix.core.logic.SettingRoomLogic;
import app.net.RequestFactory;
import app.net.ApiEndpoints;
import app.net.PostRequest;
import app.net.AsyncPostRequest;
import app.model.VersionCheckListenerManager;
import app.util.AppUtils;
import app.room.setting.listener.AddBeastClickListener;
import app.room.setting.listener.AddGuestListener;
import app.room.setting.listener.AddHostListener;
import app.room.setting.listener.BackConfirmRunnable;
import app.room.setting.listener.ChangeIconClickListener;
import app.room.setting.listener.CheckBoxToggleListener;
import app.room.setting.listener.ClearDialogClickListener;
import app.room.setting.listener.HeroModeClickListener;
import app.room.setting.listener.HighQualityClickListener;
import app.room.setting.listener.LimitPasswordCheckedListener;
import app.room.setting.listener.LimitPasswordClickListener;
import app.room.setting.listener.NgWordsClickListener;
import app.room.setting.listener.OpenMemberListListener;
import app.room.setting.listener.OpennessConfirmListener;
import app.room.setting.listener.OpennessToggleListener;
import app.room.setting.listener.P2pOpennessToggleListener;
import app.room.setting.listener.PermissionToggleListener;
import app.room.setting.listener.RoomCommentWatcher;
import app.room.setting.listener.RoomItemSelectedListener;
import app.room.setting.listener.RoomPasswordHintTextWatcher;
import app.room.setting.listener.RoomPasswordTextWatcher;
import app.room.setting.listener.RoomTitleTextWatcher;
import app.room.setting.listener.SaveRoomClickListener;
import app.room.setting.listener.SettingChangeWatcher;
import app.room.setting.listener.SettingRoomTextWatcher;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements SettingRoomListener so settingLogic can push loaded room data, results and errors
 * back here. Each listener object below is given this activity in its constructor, and the public
 * fields hold the room values copied in onSettingRoomDelete, which the error dialog later checks.
 */
public class SettingRoomActivity extends AppBaseActivity implements SettingRoomListener {
    /**
     * Created with the activity. onCreate sets its roomLogic, recentRoomTracker and view, and
     * onDestroy clears the view again.
     */
    public final SettingRoomLogic settingLogic = new SettingRoomLogic();
    /**
     * Either the RoomLogic handed over by id in the intent or, when no id is given, a new
     * RoomLogic built with false.
     */
    public RoomLogic roomLogic = null;
    /**
     * Stays null when the intent has no main_tab_logic id. moveToScene's first case writes the
     * selected room into it and hands it on to RoomActivity.
     */
    public MainTabLogic mainTabLogic = null;

    /**
     * Remains -1 until onSettingRoomDelete copies a room's id in. showSettingRoom treats -1 as a
     * newly created room and marks it as a favorite.
     */
    public long 	roomId = -1;
    public String 	roomIdText = "";
    public String 	roomName = "";
    /**
     * Only the values 0 and 3 are compared. With 0 the openness switch is on and the p2p controls
     * are disabled, and with 3 the p2p switch is on.
     */
    public int openness = 0;
    /**
     * When true, the missing-input error also checks that greeting is not blank.
     */
    public boolean limitPassword = false;
    /**
     * Text shown in the password edit box. The missing-input error counts it as blank once
     * full-width spaces become plain spaces and trimming leaves nothing.
     */
    public String greeting = "";
    public String	hint = "";
    public ArrayList<String>	tags = new ArrayList<String>();
    public String	comment = "";
    public long 	createdTime = 0;
    public long 	updatedTime = 0;
    public int		postId = 0;

    public boolean 	denyGuest = false;
    public boolean		heroMode = false;
    public boolean 	highQualityMode = false;
    public boolean 	ngWordEnabled = false;
    /**
     * Replaced by a fresh copy each time showRoomTags runs.
     */
    public ArrayList<String>	ngWordList = new ArrayList<String>();

    /**
     * Matches the spinner items "1" to "10". onSettingRoomDelete turns a stored value of zero or
     * less into 10.
     */
    public int		capacity = 10;
    /**
     * Owned by this activity. It is replaced by the preset or stored icon in onCreate and by the
     * picked icon on result 3, and it is recycled in onDestroy.
     */
    public Bitmap	iconBitmap = null;

    public boolean stateChanged = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_setting_room);

        Intent intent = getIntent();
        // A logic object arrives as an int id from LogicManager.registerLogic. It is unregistered
        // right after lookup, so each id can be taken only once.
        int logic_id = intent.getIntExtra("room_logic", -1);
        if (logic_id != -1) {
            roomLogic = (RoomLogic) LogicManager.instance.getLogic(logic_id);
            LogicManager.instance.unregisterLogic(logic_id);
            // A missing logic means there is nothing to edit, so the app is reset and the rest of
            // onCreate is skipped.
            if (roomLogic == null) {
                resetApplication();
                return;
            }

            // Edit path: the room comes from the handed-over RoomLogic, and the host, guest and
            // beast lists start empty before anything is picked on this screen.
            settingLogic.currentRoom = roomLogic.roomData;
            settingLogic.hosts.clear();
            settingLogic.guests.clear();
            settingLogic.beasts.clear();
        }
        else {
            // No currentRoom is set on this path.
            roomLogic = new RoomLogic(false);
        }

        // Must be set before setView and before any request below uses the logic.
        settingLogic.roomLogic = roomLogic;

        int main_tab_logic_id = intent.getIntExtra("main_tab_logic", -1);
        if (main_tab_logic_id != -1) {
            mainTabLogic = (MainTabLogic) LogicManager.instance.getLogic(main_tab_logic_id);
            LogicManager.instance.unregisterLogic(main_tab_logic_id);
            if (mainTabLogic == null) {
                resetApplication();
                return;
            }

            // The main tab's list state is handed to the setting logic as its recent-room tracker.
            settingLogic.recentRoomTracker = mainTabLogic.listState;
        }

        // Must run before the final block, which only loads room data when settingLogic.view is
        // set.
        settingLogic.setView(this);

        // A current room id of -1 means no room exists yet. This flag chooses the toolbar title
        // and which sections are shown.
        final boolean isCreate = (settingLogic.getCurrentRoomId() == -1);
        if (!isCreate) {
            setupToolbarWithNavigation(getString(R.string.room_setting_title_setting));
        }
        else {
            setupToolbarWithNavigation(getString(R.string.room_setting_title_create));
        }

        {
            EditText editText = (EditText) findViewById(R.id.roomTitle);
            editText.addTextChangedListener(new RoomTitleTextWatcher(this));
            // Both the watcher and the length filter act on every edit. The limit for the title is
            // 20.
            editText.setFilters(new InputFilter[]{new CodePointLengthFilter(20)});
        }

        {
            iconBitmap = null;

            long id = settingLogic.getCurrentRoomId();
            if (id != -1) {
                // Edit mode first tries the icon stored under the room id, and this may return
                // null.
                iconBitmap = CommonVariable.getInstance().loadRootBitmap(id);
            }

            // With no stored icon (always the case when creating), a random preset icon is decoded
            // and cut to a circle.
            if (iconBitmap == null) {
                int resid = SelectIconActivity.randomPresetIcon();
                Bitmap bm = BitmapFactory.decodeResource(getResources(), resid);

                int w = bm.getWidth();
                int h = bm.getHeight();
                ShapeMaskRenderer renderer = new ShapeMaskRenderer(w, h);
                renderer.paint.setAntiAlias(true);
                // The circle is centred on the image with radius half the width. For a 120x120
                // preset that is centre (60,60) and radius 60, touching all four edges.
                renderer.setCircle(w / 2, h / 2, w / 2);

                Canvas dstCanvas = renderer.canvas;
                dstCanvas.drawBitmap(bm, 0, 0, null);

                // Only the masked copy is kept, and the decoded preset bitmap is not stored
                // anywhere.
                iconBitmap = renderer.createMaskedBitmap();
            }

            ImageView icon = (ImageView) findViewById(R.id.roomIcon);
            icon.setImageBitmap(iconBitmap);
            icon.setOnClickListener(new ChangeIconClickListener(this));
        }

        {
            RelativeLayout layout = (RelativeLayout) findViewById(R.id.memberListLayout);

            // The member list button exists only for a room that already exists.
            if (!isCreate) {
                layout.setVisibility(View.VISIBLE);

                Button button = (Button) findViewById(R.id.memberListButton);
                button.setOnClickListener(new OpenMemberListListener(this));
            }
            else {
                layout.setVisibility(View.GONE);
            }
        }
        {
            FrameLayout roomIdLayout = (FrameLayout) findViewById(R.id.roomIdLayout);
            FrameLayout favoriteLayout = (FrameLayout) findViewById(R.id.favoriteLayout);
            FrameLayout reservationLayout = (FrameLayout) findViewById(R.id.reservationLayout);

            // Same test as !isCreate. The room id, favorite count and reservation count rows only
            // make sense for an existing room.
            if (settingLogic.getCurrentRoomId() != -1) {
                roomIdLayout.setVisibility(View.VISIBLE);
                favoriteLayout.setVisibility(View.VISIBLE);
                reservationLayout.setVisibility(View.VISIBLE);
            }
            else {
                roomIdLayout.setVisibility(View.GONE);
                favoriteLayout.setVisibility(View.GONE);
                reservationLayout.setVisibility(View.GONE);
            }
        }
        {
            Drawable icon = getDrawable(R.drawable.room_set_icon);
            ImageView imageEdit = (ImageView) findViewById(R.id.editIcon);
            imageEdit.setImageDrawable(icon);
        }
        // These three colors are passed to the openness and hero toggles so they can gray out or
        // restore dependent labels.
        int colorEnabled = ContextCompat.getColor(getApplicationContext(), R.color.text_black);
        int colorEnableLabel = ContextCompat.getColor(getApplicationContext(), R.color.text_gray);
        int colorDisabled = ContextCompat.getColor(getApplicationContext(), R.color.text_grayout);
        {
            LinearLayout hostListLayout = (LinearLayout) findViewById(R.id.hostLayout);
            LinearLayout bodListLayout = (LinearLayout) findViewById(R.id.guestLayout);
            HorizontalScrollView selectedHostView = (HorizontalScrollView) findViewById(R.id.selectedHostView);
            HorizontalScrollView selectedGuestView = (HorizontalScrollView) findViewById(R.id.selectedGuestView);

            ImageView hostButton = (ImageView) findViewById(R.id.hostAddButton);
            ImageView guestButton = (ImageView) findViewById(R.id.guestAddButton);

            // The host and guest pickers appear only when creating, which is the inverse of the
            // member-list section above.
            if (!isCreate) {
                hostListLayout.setVisibility(View.GONE);
                bodListLayout.setVisibility(View.GONE);
                selectedHostView.setVisibility(View.GONE);
                selectedGuestView.setVisibility(View.GONE);
            }
            else {
                hostListLayout.setVisibility(View.VISIBLE);
                bodListLayout.setVisibility(View.VISIBLE);
                selectedHostView.setVisibility(View.VISIBLE);
                selectedGuestView.setVisibility(View.VISIBLE);

                hostButton.setOnClickListener(new AddHostListener(this));
                guestButton.setOnClickListener(new AddGuestListener(this));
            }
        }
        {
            EditText editText = (EditText) findViewById(R.id.roomComment);
            editText.addTextChangedListener(new RoomCommentWatcher(this));
            // The comment field uses a WeightedLengthFilter with limit 40, while the tags field
            // below gets a watcher but no length filter.
            editText.setFilters(new InputFilter[]{new WeightedLengthFilter(40)});

            EditText editTags = (EditText) findViewById(R.id.roomTags);
            editTags.addTextChangedListener(new SettingChangeWatcher(this));
        }
        {
            Button button = (Button) findViewById(R.id.opennessButton);
            button.setOnClickListener(new OpennessToggleListener(this, colorDisabled, colorEnabled, colorEnableLabel));
        }
        {
            Button button = (Button) findViewById(R.id.p2pOpennessButton);
            button.setOnClickListener(new P2pOpennessToggleListener(this));
        }
        {
            Button button = (Button) findViewById(R.id.permissionButton);
            button.setOnClickListener(new PermissionToggleListener(this));
        }
        {
            final Spinner capacitySpinner = (Spinner) findViewById(R.id.capacitySpinner);
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.cast_capacity_spinner_item);
            // Ten items, "1" to "10". Index 9 selects "10", which matches the default capacity of
            // 10.
            final int unlimited = 10;
            for (int index = 1; index <= unlimited; ++index) {
                adapter.add(index + "");
            }
            capacitySpinner.setAdapter(adapter);
            capacitySpinner.setSelection(unlimited - 1);
            capacitySpinner.setOnItemSelectedListener(new RoomItemSelectedListener(this));
        }
        {
            Button switchButton = (Button) findViewById(R.id.heroButton);
            switchButton.setOnClickListener(new HeroModeClickListener(this, colorDisabled, colorEnabled, colorEnableLabel));
        }
        {
            Button switchButton = (Button)findViewById(R.id.highQualityButton);
            switchButton.setOnClickListener(new HighQualityClickListener(this));
        }
        {
            Button button = (Button) findViewById(R.id.limitPasswordButton);
            button.setOnClickListener(new LimitPasswordClickListener(this));
        }
        {
            SwitchCompat checkBox = (SwitchCompat) findViewById(R.id.limitPasswordCheckBox);
            checkBox.setOnCheckedChangeListener(new LimitPasswordCheckedListener(this));
        }
        {
            EditText editText = (EditText) findViewById(R.id.limitPasswordEdit);
            editText.addTextChangedListener(new RoomPasswordTextWatcher(this));
            editText.setFilters(new InputFilter[]{new CodePointLengthFilter(20)});
        }
        {
            EditText editText = (EditText) findViewById(R.id.limitPasswordHintEdit);
            editText.addTextChangedListener(new RoomPasswordHintTextWatcher(this));
            editText.setFilters(new InputFilter[]{new CodePointLengthFilter(64)});
        }
        {
            EditText editText = (EditText) findViewById(R.id.ngWords);
            editText.addTextChangedListener(new SettingRoomTextWatcher(this));
        }
        {
            Button button = (Button) findViewById(R.id.ngButton);
            button.setOnClickListener(new NgWordsClickListener(this));
        }
        {
            ImageView addButton = (ImageView) findViewById(R.id.limitClientAddButton);
            addButton.setOnClickListener(new AddBeastClickListener(this));

            Drawable icon = getDrawable(R.drawable.room_add_members);
            // One tinted Drawable instance is set on all three add buttons, so the gray filter
            // applies to each of them.
            icon.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.gray), PorterDuff.Mode.SRC_ATOP);

            ((ImageView) findViewById(R.id.hostAddButton)).setImageDrawable(icon);
            ((ImageView) findViewById(R.id.guestAddButton)).setImageDrawable(icon);
            ((ImageView)findViewById(R.id.limitClientAddButton)).setImageDrawable(icon);
        }
        {
            Button button = (Button) findViewById(R.id.decisionButton);
            button.setOnClickListener(new SaveRoomClickListener(this));
        }
        {
            // Clears the three change flags before loading, so a fresh screen counts as unchanged.
            settingLogic.roomLoaded = false;
            settingLogic.iconChanged = false;
            settingLogic.iconUploaded = false;

            // Only runs in edit mode with a current room. A new room has nothing to load.
            if (settingLogic.view != null && settingLogic.currentRoom != null) {
                // The tag list comes back through SettingRoomTagCallback, and the request runs
                // asynchronously.
                PostRequest tagRequest = RequestFactory.createPostRequest(new SettingRoomTagCallback(settingLogic));
                JSONObject params = new JSONObject();
                try {
                    params.put("room_id", settingLogic.currentRoom.getId());
                    params.put("res_code", 1);
                    VersionCheckListenerManager.addCommonParams(params);
                    params.put("tag_type", 0);
                } catch (JSONException e) {
                    // A JSONException is rethrown unchecked, which ends onCreate with a crash
                    // instead of sending a partial request.
                    throw new RuntimeException(e);
                }
                ((AsyncPostRequest) tagRequest).execute(ApiEndpoints.ROOM_TAGS, params.toString());

                // NG words are fetched only when the room has them enabled. The answer goes to
                // SettingRoomMemberCallback.
                if (settingLogic.currentRoom.isNgWord()) {
                    PostRequest ngRequest = RequestFactory.createPostRequest(new SettingRoomMemberCallback(settingLogic));
                    JSONObject ngParams = new JSONObject();
                    try {
                        ngParams.put("room_id", settingLogic.currentRoom.getId());
                        ngParams.put("res_code", 1);
                        VersionCheckListenerManager.addCommonParams(ngParams);
                    } catch (JSONException e) {
                        throw new RuntimeException(e);
                    }
                    ((AsyncPostRequest) ngRequest).execute(ApiEndpoints.NG_WORDS, ngParams.toString());
                }

                // Called directly, so the fields are filled on this thread and the widget updates
                // are posted. The two requests' answers arrive later through their callbacks.
                settingLogic.view.onSettingRoomDelete(settingLogic.currentRoom);
            }
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Back is consumed on key-down and sent to the logic, which decides whether to confirm or
        // finish (see onSettingRoomBack). The key-up event still goes to super.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            // Any key other than back falls through to super below.
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_BACK: {
                    settingLogic.refreshView();
                } return true;
                default: {
                } break;
            }
        }

        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onDestroy() {
        // Recycling is left to onDestroy because the icon ImageView keeps drawing this bitmap
        // while the activity lives.
        if (iconBitmap != null) {
            iconBitmap.recycle();
        }
        // Clears the logic's view reference before the activity is torn down.
        settingLogic.setView(null);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar's up arrow takes the same route as the hardware back key.
        if (id == android.R.id.home) {
            settingLogic.refreshView();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Holds the dialog currently shown by this class, or null. Each show method returns early
     * while it is set, and each click handler resets it to null.
     */
    public AlertDialog dialog = null;

    @Override
    public void onPause() {
        super.onPause();

        // Both the progress dialog and any tracked dialog are closed when the screen leaves the
        // foreground. Nulling the field lets the next show call proceed.
        CommonVariable.getInstance().dismissProgressDialog(SettingRoomActivity.this);
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resets the logic's sending flag each time the screen returns to the foreground.
        settingLogic.sending = false;
    }

    /**
     * Ensures the height matching in onWindowFocusChanged runs only once per activity instance.
     */
    public boolean buttonHeightsSet = false;

    @Override
    public void onWindowFocusChanged (boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);

        // Row heights are 0 before layout, so the buttons are sized on the first focus change,
        // once the rows have been measured. Each button then covers its whole row.
        if (!buttonHeightsSet)
        {
            {
                RelativeLayout opennessLayout = (RelativeLayout)findViewById(R.id.opennessLayout);
                Button opennessButton = (Button)findViewById(R.id.opennessButton);
                opennessButton.setHeight(opennessLayout.getHeight());
            }
            {
                RelativeLayout p2pOpennessLayout = (RelativeLayout)findViewById(R.id.p2pOpennessLayout);
                Button p2pOpennessButton = (Button)findViewById(R.id.p2pOpennessButton);
                p2pOpennessButton.setHeight(p2pOpennessLayout.getHeight());
            }
            {
                RelativeLayout permissionLayout = (RelativeLayout)findViewById(R.id.permissionLayout);
                Button permissionButton = (Button)findViewById(R.id.permissionButton);
                permissionButton.setHeight(permissionLayout.getHeight());
            }
            {
                RelativeLayout heroLayout	= (RelativeLayout)findViewById(R.id.heroLayout);
                Button heroButton			= (Button)		  findViewById(R.id.heroButton);
                heroButton.setHeight(heroLayout.getHeight());
            }
            {
                fitPasswordButtonHeight();
            }
            {
                RelativeLayout highQualityLayout	= (RelativeLayout)findViewById(R.id.highQualityLayout);
                Button highQualityButton			= (Button)		  findViewById(R.id.highQualityButton);
                highQualityButton.setHeight(highQualityLayout.getHeight());
            }
            {
                // The password detail section is hidden here after the first layout when the
                // password switch starts unchecked.
                SwitchCompat limitPasswordCheckBox = (SwitchCompat) findViewById(R.id.limitPasswordCheckBox);
                if (!limitPasswordCheckBox.isChecked()) {
                    LinearLayout layout = (LinearLayout) findViewById(R.id.limitPasswordSetLayout);
                    layout.setVisibility(View.GONE);
                }
            }
            {
                RelativeLayout ngLayout = (RelativeLayout) findViewById(R.id.ngLayout);
                Button ngButton = (Button) findViewById(R.id.ngButton);
                ngButton.setHeight(ngLayout.getHeight());
            }
            buttonHeightsSet = true;
        }

        // Rebinds the icon on every focus change, not only the first.
        if (iconBitmap != null) {
            ImageView icon = (ImageView) findViewById(R.id.roomIcon);
            icon.setImageBitmap(iconBitmap);
        }
    }

    /**
     * Matches the password button's height to its row's current height. Called before layout, it
     * would set a height of 0.
     */
    public final void fitPasswordButtonHeight()
    {
        RelativeLayout limitPasswordLayout	= (RelativeLayout)findViewById(R.id.limitPasswordLayout);
        Button limitPasswordButton			= (Button)		  findViewById(R.id.limitPasswordButton);
        limitPasswordButton.setHeight(limitPasswordLayout.getHeight());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled results change nothing, so the member strips and icon keep their earlier
        // state.
        if (resultCode != RESULT_OK) {
            return;
        }

        switch(requestCode) {
            // Result of SelectIconActivity, started by moveToScene with request code 3.
            case 3: {
                BaseApplication application = (BaseApplication) getApplication();
                // The picked bitmap is passed through the application object, not the result
                // intent, and is cut to a circle the same way as the preset icon in onCreate.
                Bitmap bitmap = application.takePendingBitmap();

                int w = bitmap.getWidth();
                int h = bitmap.getHeight();
                ShapeMaskRenderer renderer = new ShapeMaskRenderer(w, h);
                renderer.paint.setAntiAlias(true);
                renderer.setCircle(w / 2, h / 2, w / 2);

                Canvas dstCanvas = renderer.canvas;
                dstCanvas.drawBitmap(bitmap, 0, 0, null);
                iconBitmap = renderer.createMaskedBitmap();
                ImageView icon = (ImageView)findViewById(R.id.roomIcon);
                icon.setImageBitmap(iconBitmap);
                {
                    // Marks the icon as changed, so leaving now asks for confirmation in
                    // onSettingRoomBack.
                    settingLogic.iconChanged = true;
                }
            } break;
            // Codes 0, 1 and 2 come from SettingRoomClientActivity and 6 from MemberListActivity.
            // Each of them redraws all three member strips from settingLogic.
            case 0:
            case 1:
            case 2:
			case 6: {
                LinearLayout hostListLayout = (LinearLayout) findViewById(R.id.selectedHostList);
                // The strip is emptied first, so it shows the current list instead of growing on
                // each result.
                hostListLayout.removeAllViews();
                ArrayList<UserData> selectedHostList = settingLogic.getMembers(SettingRoomLogic.CLIENT_TYPE.HOST);
                for (final UserData userData : selectedHostList) {
                    LayoutInflater inflater = getLayoutInflater();
                    View selectedClientImage = inflater.inflate(R.layout.selected_client_image, null);

                    {
                        ImageView selectedClientIcon = (ImageView) selectedClientImage.findViewById(R.id.selectedClientIcon);
                        // Falls back to a generated colored icon built from the user's id and name
                        // when no stored bitmap exists.
                        Bitmap bitmap            = CommonVariable.getInstance().loadUtilBitmap(userData.getId());
                        if (bitmap == null) {
                            bitmap = CommonVariable.getInstance().createColorIcon(userData.getId(), userData.getName());
                        }
                        selectedClientIcon.setImageBitmap(bitmap);
                    }
                    {
                        TextView selectedClientName = (TextView) selectedClientImage.findViewById(R.id.selectedClientName);
                        // Names are hidden, so each strip shows icons only.
                        selectedClientName.setVisibility(View.GONE);
                    }
                    hostListLayout.addView(selectedClientImage);
                }

                LinearLayout guestListLayout = (LinearLayout) findViewById(R.id.selectedGuestList);
                guestListLayout.removeAllViews();
                ArrayList<UserData> selectedGuestList = settingLogic.getMembers(SettingRoomLogic.CLIENT_TYPE.GUEST);
                for (final UserData userData : selectedGuestList) {
                    LayoutInflater inflater = getLayoutInflater();
                    View selectedClientImage = inflater.inflate(R.layout.selected_client_image, null);

                    {
                        ImageView selectedClientIcon = (ImageView) selectedClientImage.findViewById(R.id.selectedClientIcon);
                        Bitmap bitmap            = CommonVariable.getInstance().loadUtilBitmap(userData.getId());
                        if (bitmap == null) {
                            bitmap = CommonVariable.getInstance().createColorIcon(userData.getId(), userData.getName());
                        }
                        selectedClientIcon.setImageBitmap(bitmap);
                    }
                    {
                        TextView selectedClientName = (TextView) selectedClientImage.findViewById(R.id.selectedClientName);
                        selectedClientName.setVisibility(View.GONE);
                    }
                    guestListLayout.addView(selectedClientImage);
                }

                LinearLayout beastListLayout = (LinearLayout) findViewById(R.id.selectedBeastList);
                beastListLayout.removeAllViews();
                ArrayList<UserData> selectedLimitClientList = settingLogic.getMembers(SettingRoomLogic.CLIENT_TYPE.BEAST);
                for (final UserData userData : selectedLimitClientList) {
                    LayoutInflater inflater = getLayoutInflater();
                    View selectedClientImage = inflater.inflate(R.layout.selected_client_image, null);

                    {
                        ImageView selectedClientIcon = (ImageView) selectedClientImage.findViewById(R.id.selectedClientIcon);
                        Bitmap bitmap            = CommonVariable.getInstance().loadUtilBitmap(userData.getId());
                        if (bitmap == null) {
                            bitmap = CommonVariable.getInstance().createColorIcon(userData.getId(), userData.getName());
                        }
                        selectedClientIcon.setImageBitmap(bitmap);
                    }
                    {
                        TextView selectedClientName = (TextView) selectedClientImage.findViewById(R.id.selectedClientName);
                        selectedClientName.setVisibility(View.GONE);
                    }
                    beastListLayout.addView(selectedClientImage);
                }

                // Any picked member sets iconUploaded, so back asks for confirmation. Empty lists
                // leave the flag unchanged and do not clear it.
                if (!selectedHostList.isEmpty() || !selectedGuestList.isEmpty() || !selectedLimitClientList.isEmpty()) {
                    {
                        settingLogic.iconUploaded = true;
                    }
                }
                if (Log.isEnabled()) {
                    Log.warn("SettingRoomActivity", "setSelectedMember " +
                            "host:" + selectedHostList.size() +
                            " guest:" + selectedGuestList.size() +
                            " beast:" + selectedLimitClientList.size());
                }
            } break;
            default: {
            } break;
        }
    }

    @Override
    public byte[] getIcon() {
        if (iconBitmap != null) {
            return AppUtils.bitmapToBytes(iconBitmap);
        }
        return null;
    }

    @Override
    public void onSettingRoomBack() {
        // If any of the three change flags is set, the confirmation runs on the UI thread. With
        // none set, the screen simply closes.
        if (settingLogic.roomLoaded || settingLogic.iconChanged || settingLogic.iconUploaded) {
            runOnUiThread(new BackConfirmRunnable(this));
        }
        else {
            finish();
        }
    }

    @Override
    public void moveToScene(SettingRoomLogic.NEXT_SCENE next) {
        // scenes are matched by their declaration order in NEXT_SCENE
        switch (next.ordinal()) {
            case 0: {
                {
                    Intent intent = new Intent(this, RoomActivity.class);
                    {
                        // The selected room is stored on mainTabLogic before it is registered, so
                        // RoomActivity finds it through the id.
                        mainTabLogic.selectedRoom = roomLogic.roomData;
                        intent.putExtra("main_tab_logic", LogicManager.instance.registerLogic(mainTabLogic));
                    }

                    startActivity(intent);
                }
                finish();
            } break;
            case 1: {
                Intent intent = new Intent(this, SettingRoomClientActivity.class);
                {
                    intent.putExtra("clientType", 1);
                    // Each call registers the logic again under a new id, which the started screen
                    // looks up.
                    intent.putExtra("setting_room_logic", LogicManager.instance.registerLogic(settingLogic));
                }
                startActivityForResult(intent, 1);
            } break;
            case 2: {
                Intent intent = new Intent(this, SettingRoomClientActivity.class);
                {
                    intent.putExtra("clientType", 0);
                    intent.putExtra("setting_room_logic", LogicManager.instance.registerLogic(settingLogic));
                }
                startActivityForResult(intent, 0);
            } break;
            case 3: {
                Intent intent = new Intent(this, SettingRoomClientActivity.class);
                intent.putExtra("clientType", 2);
                intent.putExtra("setting_room_logic", LogicManager.instance.registerLogic(settingLogic));
                startActivityForResult(intent, 2);
            } break;
            case 4: {
                // Request code 3 routes the result to the icon case in onActivityResult.
                Intent intent = new Intent(this, SelectIconActivity.class);
                startActivityForResult(intent, 3);
            } break;
            case 6: {
                Intent intent = new Intent(this, MemberListActivity.class);
                {
                    // The member list screen gets both logics, each under its own registered id.
                    intent.putExtra("room_logic", LogicManager.instance.registerLogic(roomLogic));
                    intent.putExtra("setting_room_logic", LogicManager.instance.registerLogic(settingLogic));
                }
                startActivityForResult(intent, 6);
            } break;
            default: {
            } break;
        }
    }

    @Override
    public void onSettingRoomReset() {
        // Only shows the progress dialog. Removing it is left to hideWaitDialog or onPause.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CommonVariable.getInstance().showProgressDialog(SettingRoomActivity.this);
            }
        });
    }

    @Override
    public void showRoomTags(ArrayList<String> tagsNg) {
        // The list is copied before posting, so the runnable reads this copy. An empty list leaves
        // the NG field as it was.
        ngWordList = new ArrayList<String>(tagsNg);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!ngWordList.isEmpty()) {
                    EditText editText = (EditText) findViewById(R.id.ngWords);

                    String ngWordsText = "";
                    // Joins the words with spaces. For ["spam","","ads"] the text grows from
                    // "spam" to "spam " to "spam  ads", because a separator is added before each
                    // later entry even when that entry is skipped.
                    for (int index = 0; index < ngWordList.size(); ++index) {
                        if (!ngWordsText.isEmpty()) {
                            ngWordsText = ngWordsText + " ";
                        }
                        if (!ngWordList.get(index).isEmpty() && !ngWordList.get(index).equals(" ")) {
                            ngWordsText = ngWordsText + ngWordList.get(index);
                        }
                    }
                    editText.setText(ngWordsText);
                }
            }
        });
    }

    @Override
    public void onSettingRoomDelete(RoomData roomData) {
        // The fields are written on the calling thread, while all widget changes are posted to the
        // UI thread below.
        roomId      = roomData.getId();
        roomIdText  = roomData.getIdText();
        roomName	= roomData.getName();
        tags		= new ArrayList<String>(roomData.getTags());
        comment		= roomData.getGist();
        openness	= roomData.getOpenness();
        denyGuest	= roomData.getDenialGuest();
        heroMode	= roomData.isHeroMode();
        limitPassword = roomData.isPolite();
        greeting	= roomData.getGreeting();
        hint		= roomData.getHint();
        highQualityMode = roomData.isHighQualityMode();
        postId      = roomData.getPostId();

        capacity = roomData.getCapacity();
        // A capacity of zero or less means the top spinner item, so 10 is used.
        if (capacity <= 0){
            capacity = 10;
        }

        ngWordEnabled = roomData.isNgWord();

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // An empty name leaves whatever the title field already holds.
                if (!roomName.isEmpty()) {
                    EditText editText = (EditText) findViewById(R.id.roomTitle);
                    editText.setText(roomName);
                }

                if (!tags.isEmpty()) {
                    EditText editText = (EditText) findViewById(R.id.roomTags);

                    String tagsText = "";
                    for (int index = 0; index < tags.size(); ++index) {
                        if (!tagsText.isEmpty()) {
                            tagsText = tagsText + " ";
                        }
                        if (!tags.get(index).isEmpty() && !tags.get(index).equals(" ")) {
                            tagsText = tagsText + tags.get(index);
                        }
                    }
                    editText.setText(tagsText);
                }

                if (!comment.isEmpty()) {
                    EditText editText = (EditText) findViewById(R.id.roomComment);
                    // A comment of one space is shown as an empty field and also clears the field
                    // value.
                    if (comment.equals(" ")) {
                        comment = "";
                    }
                    editText.setText(comment);
                }
                {
                    TextView textView = (TextView) findViewById(R.id.roomId);
                    // The id text, favorite count and reservation count are read from roomLogic,
                    // not from roomData.
                    textView.setText(roomLogic.getRoomIdText());
                }
                {
                    TextView textView = (TextView) findViewById(R.id.favorite);
                    textView.setText("" + roomLogic.favoriteCount);
                }
                {
                    TextView textView = (TextView) findViewById(R.id.reservation);
                    textView.setText("" + roomLogic.reservationCount);
                }
                {
                    SwitchCompat opennessCheckBox = (SwitchCompat) findViewById(R.id.opennessCheckBox);
                    // Openness 0 turns this switch on.
                    opennessCheckBox.setChecked(openness == 0);
                }
                {
                    SwitchCompat p2pOpennessCheckBox = (SwitchCompat)		findViewById(R.id.p2pOpennessCheckBox);
                    p2pOpennessCheckBox.setChecked(openness == 3);

                    Button p2pOpennessButton = (Button) findViewById(R.id.p2pOpennessButton);
                    // With openness 0 the p2p switch and button are disabled and grayed out. With
                    // openness 3 they are enabled, checked, and shown in black and gray.
                    boolean bEnabled = (openness != 0);

                    p2pOpennessCheckBox.setEnabled(bEnabled);
                    p2pOpennessButton.setEnabled(bEnabled);
                    TextView p2pOpennessText        = (TextView) findViewById(R.id.p2pOpennessText);
                    TextView p2pOpennessAbstractText= (TextView) findViewById(R.id.p2pOpennessAbstractText);

                    int colorDisabled	= ContextCompat.getColor(getApplicationContext(), R.color.text_grayout);
                    int colorGray		= ContextCompat.getColor(getApplicationContext(), R.color.text_gray);
                    int colorText		= ContextCompat.getColor(getApplicationContext(), R.color.text_black);

                    if (openness == 0)
                    {
                        p2pOpennessText.setTextColor(colorDisabled);
                        p2pOpennessAbstractText.setTextColor(colorDisabled);
                    }
                    else
                    {
                        p2pOpennessText.setTextColor(colorText);
                        p2pOpennessAbstractText.setTextColor(colorGray);
                    }
                }
                {
                    SwitchCompat permissionCheckBox = (SwitchCompat) findViewById(R.id.permissionCheckBox);
                    permissionCheckBox.setChecked(denyGuest);
                }
                {
                    Spinner spinner = (Spinner) findViewById(R.id.capacitySpinner);
                    // Spinner position is capacity minus 1, so a capacity of 4 selects item "4" at
                    // index 3.
                    spinner.setSelection(capacity - 1);
                }
                {
                    SwitchCompat switchCompat = (SwitchCompat) findViewById(R.id.heroModeCheckBox);
                    switchCompat.setChecked(heroMode);
                    // Disabled only when hero mode is on and locked. With heroMode false the
                    // switch stays enabled whatever the lock says.
                    switchCompat.setEnabled(!heroMode || !roomLogic.isHeroModeLocked());
                }
                {
                    {
                        Button button = (Button)findViewById(R.id.highQualityButton);
                        // The high-quality button, switch and labels are enabled only while hero
                        // mode is on.
                        button.setEnabled(heroMode);
                    }
                    {
                        SwitchCompat checkBox = (SwitchCompat) findViewById(R.id.highQualityCheckBox);
                        checkBox.setChecked(highQualityMode);
                        checkBox.setEnabled(heroMode);

                        TextView onOffButton		= (TextView) findViewById(R.id.highQualityText);
                        TextView onOffAbstractButton= (TextView) findViewById(R.id.highQualityAbstractText);

                        int colorDisabled	= ContextCompat.getColor(getApplicationContext(), R.color.text_grayout);
                        int colorGray		= ContextCompat.getColor(getApplicationContext(), R.color.text_gray);
                        int colorText		= ContextCompat.getColor(getApplicationContext(), R.color.text_black);
                        if (!heroMode) {
                            onOffButton.setTextColor(colorDisabled);
                            onOffAbstractButton.setTextColor(colorDisabled);
                        }
                        else {
                            onOffButton.setTextColor(colorText);
                            onOffAbstractButton.setTextColor(colorGray);
                        }
                    }
                }

                {
                    SwitchCompat limitPasswordCheckBox = (SwitchCompat) findViewById(R.id.limitPasswordCheckBox);
                    limitPasswordCheckBox.setChecked(limitPassword);
                }
                {
                    EditText limitPasswordEdit = (EditText) findViewById(R.id.limitPasswordEdit);
                    // The password text field shows greeting.
                    limitPasswordEdit.setText(greeting);
                }
                {
                    SwitchCompat ngCheckBox = (SwitchCompat) findViewById(R.id.ngCheckBox);
                    ngCheckBox.setChecked(ngWordEnabled);
                    {
                        EditText editText = (EditText) findViewById(R.id.ngWords);
                        // With NG words off, the NG field can be neither focused nor edited.
                        editText.setFocusable(ngWordEnabled);
                        editText.setFocusableInTouchMode(ngWordEnabled);
                        editText.setEnabled(ngWordEnabled);
                    }
                }

                {
                    EditText limitPasswordHintEdit = (EditText) findViewById(R.id.limitPasswordHintEdit);
                    limitPasswordHintEdit.setText(hint);
                }

                {
                    // Cleared last, after every field is filled. onSettingRoomBack then sees an
                    // unchanged form until a later edit or result sets a flag again.
                    settingLogic.roomLoaded = false;
                    settingLogic.iconChanged = false;
                    settingLogic.iconUploaded = false;
                }
            }
        });
    }

    /**
     * Posts the dismissal, so it can be called from any thread.
     */
    public void hideWaitDialog () {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CommonVariable.getInstance().dismissProgressDialog(SettingRoomActivity.this);
            }
        });
    }

    @Override
    public void onSettingRoomSaved() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Skips a dialog while the activity is closing or while another tracked dialog is
                // open.
                if (isFinishing()) {
                    return;
                }
                if (dialog != null) {
                    return;
                }
                // Shows the connection-error message, and tapping it closes this screen.
                dialog = CommonVariable.getInstance().showConfirmDialog(
                        SettingRoomActivity.this, R.string.connection_error_dialog_title, R.string.connection_error_dialog_message, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog = null;
                        finish();
                    }
                });
                dialog.show();
            }
        });
    }

    @Override
    public void onSettingRoomClose() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The progress dialog is dismissed even when no new dialog is shown below.
                hideWaitDialog();

                if (isFinishing()) {
                    return;
                }
                if (dialog != null) {
                    return;
                }
                // Same message as onSettingRoomSaved, but tapping only clears the dialog field and
                // the screen stays open.
                dialog = CommonVariable.getInstance().showConfirmDialog(
                        SettingRoomActivity.this, R.string.connection_error_dialog_title, R.string.connection_error_dialog_message, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog = null;
                    }
                });
                dialog.show();
            }
        });
    }

    @Override
    public void showSettingRoom(RoomData roomData) {
        // Stores the room locally before any UI work.
        SqliteWrapper.getInstance().addRoomData(getApplicationContext(),
                new DetailRoomData(roomData, postId,0, 1, -1,0));

        // roomId stays -1 when no existing room was loaded into this screen, so only a newly
        // created room is marked as a favorite.
        if (roomId == -1) {
            SqliteWrapper.getInstance().setRoomFavorite(getApplicationContext(), roomData.getId(), true);
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideWaitDialog();

                if (isFinishing()) {
                    return;
                }
                if (dialog != null) {
                    return;
                }
                dialog = CommonVariable.getInstance().showConfirmDialog(
                        SettingRoomActivity.this,
                        R.string.room_setting_completed_dialog_title,
                        R.string.room_setting_completed_dialog_message,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialog = null;

                                // Tapping OK hands the change to the room scene back to the logic.
                                settingLogic.moveToScene(SettingRoomLogic.NEXT_SCENE.ROOM);
                            }
                        });
                dialog.show();
            }
        });
    }

    @Override
    public void showSettingRoomError(final SettingRoomLogic.ERROR_TYPE type) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) {
                    return;
                }
                if (dialog != null) {
                    return;
                }

                View.OnClickListener onClickListener = null;
                int titleId = 0;
                int messageId = 0;
                // error types are matched by their declaration order in ERROR_TYPE
                switch (type.ordinal()) {
                    // Missing-input error. It builds one line per blank field, so a blank name and
                    // a blank greeting give the two messages joined by a newline.
                    case 0: {
                        String text = "";
                        if (roomName.
                                replaceAll("\u3000", " "). // \u3000を無条件で半角スペースに直し
                                trim().
                                isEmpty()) {
                            text = getString(R.string.room_setting_error_dialog_no_input_name);
                        }

                        if (limitPassword) {
                            if (greeting.
                                    replaceAll("\u3000", " "). // \u3000を無条件で半角スペースに直し
                                    trim().
                                    isEmpty()) {
                                if (!text.isEmpty()) {
                                    text = text + "\n";
                                }

                                text = text + getString(R.string.room_setting_error_dialog_no_input_greeting);
                            }
                        }

                        // Uses a string dialog with ClearDialogClickListener and returns, so the
                        // shared confirm dialog at the end is skipped.
                        dialog = CommonVariable.getInstance().showStringDialog(SettingRoomActivity.this, R.string.room_setting_error_dialog_no_data_title, text,
                                new ClearDialogClickListener(SettingRoomActivity.this),
										null, null);
                        dialog.show();

                        return;
                    }
                    // Cases 1 to 4 only choose the message, and each listener just clears the
                    // dialog field.
                    case 1: {
                        onClickListener = new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialog = null;
                            }
                        };
                        titleId = R.string.room_setting_error_dialog_title;
                        messageId = R.string.room_setting_error_dialog_tags_num_message;
                    } break;
                    case 2: {
                        onClickListener = new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialog = null;
                            }
                        };
                        titleId = R.string.room_setting_error_dialog_title;
                        messageId = R.string.room_setting_error_dialog_tags_size_message;
                    } break;
                    case 3: {
                        onClickListener = new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialog = null;
                            }
                        };
                        titleId = R.string.room_setting_error_dialog_title;
                        messageId = R.string.room_setting_error_dialog_ng_num_message;
                    } break;
                    case 4: {
                        onClickListener = new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialog = null;
                            }
                        };
                        titleId = R.string.room_setting_error_dialog_title;
                        messageId = R.string.room_setting_error_dialog_ng_size_message;
                    } break;
                    default: {
                    } break;
                }

                // Shared dialog for the tag and NG-word limit errors.
                dialog = CommonVariable.getInstance().showConfirmDialog(
                        SettingRoomActivity.this, titleId, messageId, onClickListener);
                dialog.show();
            }
        });
    }

    @Override
    public void updateRoomName(long id, String name) {
        // Saves the icon bytes under the room id (null when no bitmap is held) and records name as
        // the room's icon path.
        CommonVariable.getInstance().saveRootData(id, iconBitmap != null ? AppUtils.bitmapToBytes(iconBitmap) : null);
        SqliteWrapper.getInstance().setRoomIconPath(getApplicationContext(), id, name);

        File file = new File(CommonVariable.getInstance().getRootPath(id));
        // Drops Picasso's memory-cached image for that file, so the next load reads the new icon.
        Picasso.get().invalidate(file);
    }

    /**
     * Static helper that takes the activity, so it works through that instance's dialog field.
     */
    public static void showOpennessExplanation(final SettingRoomActivity activity) {
        final String keyword = "SettingOpenness";
        // Shown only while the system setting stored under this keyword is enabled.
        if (SqliteWrapper.getInstance().isSystemSettingEnabled(activity, keyword)) {
            if (activity.dialog != null) { return; }
            if (activity.isFinishing()) { return; }

            View contentView	= activity.getLayoutInflater().inflate(R.layout.explanation_dialog, null);

            TextView   explanationText= (TextView) contentView.findViewById(R.id.explanation);
            explanationText.setText(R.string.room_setting_openness_explanation_message);

            CheckBox       reshowCheckBox = (CheckBox)contentView.findViewById(R.id.reshowCheck);
            // The reshow box starts checked, and the row button toggles it through
            // CheckBoxToggleListener.
            reshowCheckBox.setChecked(true);
            Button         reshowButton   = (Button)  contentView.findViewById(R.id.reshowButton);
            reshowButton.setOnClickListener(new CheckBoxToggleListener(activity, reshowCheckBox));

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.room_setting_openness_explanation_title);
            builder.setView(contentView);

            builder.setPositiveButton(R.string.decision_ok, new OpennessConfirmListener(activity, reshowCheckBox));
            // Back presses and outside taps do not close it, so it is dismissed through the OK
            // button or onPause.
            builder.setCancelable(false);

            // Stored in the activity's dialog field, so the other show methods skip while it is
            // open and onPause dismisses it.
            activity.dialog = builder.create();
            activity.dialog.getWindow().setWindowAnimations(R.style.AlphaEnterDialog_Animation);
            activity.dialog.show();
        }
    }
}
