/*
 * Runs the delayed-receiving settings screen: the user picks one room and a start and end time,
 * and those choices are written into fields of a TelreVoLogic that onCreate takes over from
 * LogicManager. The logic calls back through the TelreVoListener methods. The dialog callbacks
 * switch to the UI thread and share one tracked dialog in dialog14, which they check before
 * opening and clear on OK or in onPause. showTelreVo writes one delay_time_table row for a room
 * and the current user, then schedules TelreVoService for the end time. onCreate must register
 * this activity with the logic before any callback can arrive, and onDestroy detaches it. The
 * receiving flag is cleared at the end of onCreate and set when a room or time is chosen, and it
 * decides what onDelayDone does.
 */
package com.veldevo.welvorix.android.task.main.tab.others.notification.telrevo.setting;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;


import com.veldevo.welvorix.android.R;
import app.db.SqliteWrapper;
import com.veldevo.welvorix.android.system.TelreVoService;
import app.base.AppBaseActivity;
import com.veldevo.welvorix.android.task.main.user.CommonVariable;
import com.veldevo.welvorix.android.ui.view.MarqueeView;
import com.veldevo.welvorix.core.MainUserData;
import com.veldevo.welvorix.core.RoomData;
import app.callback.TelreVoListener;
import com.veldevo.welvorix.core.logic.TelreVoLogic;
import app.welvorix.callback.LogicManager;
import app.storage.Log;
import app.util.AppUtils;
import app.telrevo.listener.FifthDayToggleListener;
import app.telrevo.listener.FirstDayToggleListener;
import app.telrevo.listener.FourthDayToggleListener;
import app.telrevo.listener.PicassoImageCallback;
import app.telrevo.listener.RoomListAdapter;
import app.telrevo.listener.SecondDayToggleListener;
import app.telrevo.listener.ShowBackCheckDialog;
import app.telrevo.listener.ShowEndTimePicker;
import app.telrevo.listener.ShowStartTimePicker;
import app.telrevo.listener.TelreVoSaveClickListener;
import app.telrevo.listener.TelreVoTrueCheckListener;
import app.telrevo.listener.TelreVoUnitCheckListener;
import app.telrevo.listener.TelreVoUpdateClick;
import app.telrevo.listener.ThirdDayToggleListener;
import app.telrevo.listener.WeekScrollVisibilityListener;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Settings screen for delayed receiving. It takes over a TelreVoLogic passed by id in the
 * intent and acts as that logic's listener. Every dialog it opens is held in dialog14, so only one
 * can be open at a time.
 */
public class TelreVoSettingActivity extends AppBaseActivity implements TelreVoListener,DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {
    private static final String LOG_TAG = "TelreVoSettingActivity";

    /**
     * Set in onCreate from LogicManager. The handlers below read and write its fields directly and
     * use no local copies, so every change is seen by the logic at once.
     */
    public TelreVoLogic logic;
    /**
     * The one dialog this screen tracks; null means none is shown. Callbacks that would open a
     * dialog return early while it is set. OK handlers, the room dialog's OK button and onPause
     * set it back to null.
     */
    public AlertDialog dialog14 = null;



    /**
     * Adapter of the room dialog shown last, rebuilt each time onDelayTick opens the dialog. Its
     * selectedPosition, with -1 meaning no row, is read by the item click handler and by the OK
     * button.
     */
    private RoomListAdapter roomAdapter = null;

    /**
     * Checkbox of the row this screen last checked in the open room dialog, kept so a tap on
     * another row can uncheck it.
     */
    private CheckBox selectedCheckBox = null;

    /**
     * Rooms offered in the room dialog, filtered once in onCreate and reused by every dialog built
     * afterwards.
     */
    private ArrayList<RoomData> rooms = null;

    @Override
    public void onDelayTick() {

        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) {
                    return;
                }

                if (dialog14 != null) {
                    return;
                }

                // Rows of any earlier dialog are gone, so no checkbox is remembered for the new
                // list.
                selectedCheckBox = null;

                final LayoutInflater factory = getLayoutInflater();
                final View dlgLayout = factory.inflate(R.layout.select_room_dialog, null);
                ListView listView = (ListView)dlgLayout.findViewById(R.id.selectableRoomList);
                roomAdapter = new RoomListAdapter(TelreVoSettingActivity.this, 0, rooms);
                listView.setAdapter(roomAdapter);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                        if (Log.isEnabled()) Log.log(LOG_TAG, "setOnItemClickListener : " + roomAdapter.selectedPosition + ", " + position);
                        // Trace: with row 2 checked (from = 2) and row 5 tapped, the old checkbox
                        // is unchecked, from becomes -1, and row 5 is checked and remembered.
                        // Tapping row 2 again keeps from = 2, so its box is unchecked. If from is
                        // set but selectedCheckBox is null, from stays and the tapped box is
                        // unchecked.
                        int from = roomAdapter.selectedPosition;
                        // Selecting another row clears the previously checked one
                        if (from != -1 && from != position) {
                            if (selectedCheckBox != null) {
                                selectedCheckBox.setChecked(false);
                                from = -1;
                            }
                        }
                        CheckBox check = (CheckBox)view.findViewById(R.id.checkBox);
                        if (from == -1) {
                            selectedCheckBox = check;
                            check.setChecked(true);
                        } else {
                            check.setChecked(false);
                        }
                    }
                });

                // The only button is OK; it copies the adapter's selection into the logic and
                // fills the room panel of the main layout.
                AlertDialog.Builder builder = new AlertDialog.Builder(TelreVoSettingActivity.this);
                builder.setPositiveButton(R.string.decision_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Dismisses and clears dialog14 first so a later callback can open another
                        // dialog.
                        if (dialog14 != null) {
                            dialog14.dismiss();
                            dialog14 = null;
                        }

                        // Only a real selection sets receiving. Pressing OK with no row still sets
                        // selectedRoom to null, and the room panel below is then left as it was.
                        RoomData selected = null;
                        if (roomAdapter.selectedPosition != -1) {
                            selected = roomAdapter.getItem(roomAdapter.selectedPosition);
                            logic.receiving = true;
                        }

                        logic.selectedRoom = selected;

                        if (selected != null) {
                            final SqliteWrapper db = SqliteWrapper.getInstance();

                            // The panel was made INVISIBLE in onCreate and becomes visible once a
                            // room is chosen.
                            findViewById(R.id.room_list_base).setVisibility(View.VISIBLE);

                            // c2 is the theme's primary color, used to tint the mode and count
                            // icons below.
                            int c2 = AppUtils.resolveThemeColor(getTheme(), R.attr.colorPrimary);

                            final String roomTitle;
                            final String discriptionText;
                            final TextView nameView = (TextView)findViewById(R.id.name);
                            final TextView commentView = (TextView)findViewById(R.id.roomComment);
                            final TextView postView = (TextView)findViewById(R.id.postCount);
                            final MarqueeView keywordView = (MarqueeView)findViewById(R.id.roomKeyword);
                            final TextView dateView = (TextView)findViewById(R.id.lastPostAt);
                            final ImageView iconView = (ImageView)findViewById(R.id.roomIcon);

                            final ImageView limitView = (ImageView)findViewById(R.id.limitedIcon);
                            final ImageView imageQualityView = (ImageView)findViewById(R.id.qualityIcon);
                            final ImageView talkStyleView = (ImageView)findViewById(R.id.castIcon);
                            final ImageView greetView = (ImageView)findViewById(R.id.greetIcon);
                            final ImageView visitorIconView = (ImageView)findViewById(R.id.visitorIcon);
                            final TextView visitorCountView = (TextView)findViewById(R.id.totalVisitor);
                            final ImageView postIconView = (ImageView)findViewById(R.id.commentIcon);
                            final TextView postCountView = (TextView)findViewById(R.id.totalComment);


                            long roomId, opponentId;

                            boolean privateRoom;
                            roomId = selected.getId();
                            // A room is private when its openness equals the PRIVATE index. Only
                            // then is the opponent user id read; otherwise opponentId stays 0 and
                            // is not used.
                            privateRoom = selected.getOpenness() == RoomData.OPENNESS.PRIVATE.getIndex();
                            opponentId = privateRoom ? selected.getOpponentUserId() : 0L;

                            // A private room with a non-empty name shows the friend's name from
                            // the database rather than the room name, plus a post summary. A room
                            // whose name is null or empty gets an empty title and description
                            // whatever its openness.
                            if (selected.getName() != null && !selected.getName().isEmpty()) {
                                if (privateRoom) {
                                    roomTitle = db.getFriendName(getApplicationContext(), opponentId, true);
                                    discriptionText = AppUtils.getRoomPostSummary(getApplicationContext(), roomId, 0L);
                                } else {
                                    roomTitle = selected.getName();
                                    discriptionText = selected.getGist() != null ? selected.getGist() : "";
                                    // This visibility does not last: the post count check below
                                    // sets postView again for every room.
                                    postView.setVisibility(View.GONE);
                                }
                            } else {
                                roomTitle = discriptionText = "";
                            }

                            nameView.setText(roomTitle);
                            // Zero width with weight 1 lets the name take the remaining width of
                            // its LinearLayout row.
                            nameView.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

                            commentView.setText(discriptionText);

                            // Counts chat logs through countChatLogsBefore with 0 as the bound.
                            // Example: 42 shows "42", 150 shows "99+", and 0 hides the badge.
                            long postCount = db.countChatLogsBefore(getApplicationContext(), roomId, 0L);
                            if (postCount > 0) {
                                postView.setText(postCount > 99 ? "99+" : "" + postCount);
                                postView.setVisibility(View.VISIBLE);
                            } else {
                                postView.setVisibility(View.GONE);
                            }

                            // Tags are joined with single spaces and scrolled by the marquee view,
                            // laid out with the same weight rule as the name before scrolling
                            // starts.
                            String keyword = selected.getTagString(" ");
                            keywordView.setText(keyword);
                            keywordView.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
                            keywordView.startMarquee();

                            // Only private rooms show the last post time.
                            if (privateRoom) {
                                dateView.setText(AppUtils.formatPostTime(selected.getPostAt()));
                                dateView.setVisibility(View.VISIBLE);
                            } else {
                                dateView.setVisibility(View.GONE);
                            }

                            // The thumbnail path is keyed by the opponent's user id for private
                            // rooms and by the room id otherwise.
                            final File thumbFile;
                            if(privateRoom) {
                                thumbFile = new File(CommonVariable.getInstance().getUtilPath(opponentId));
                            } else {
                                thumbFile = new File(CommonVariable.getInstance().getRootPath(roomId));
                            }

                            // An existing file is loaded by Picasso without fade, with a callback
                            // given the same id and title. Otherwise any pending Picasso load into
                            // iconView is cancelled before a generated color icon is set, so an
                            // earlier load cannot replace it afterwards.
                            if (thumbFile.exists()) {
                                final long userId = privateRoom ? opponentId : roomId;
                                final RequestCreator builder = Picasso.get().load(thumbFile);
                                builder.noFade();
                                builder.into(iconView, new PicassoImageCallback(TelreVoSettingActivity.this, iconView, userId, roomTitle));
                            } else {
                                Picasso.get().cancelRequest(iconView);
                                iconView.setImageBitmap(CommonVariable.getInstance().createColorIcon(privateRoom ? opponentId : roomId, roomTitle));
                            }

                            // The panel's views are reused for each selection, so icons from a
                            // room chosen earlier are cleared before the new ones are set.
                            limitView.setImageBitmap(null);
                            visitorIconView.setImageDrawable(null);
                            postIconView.setImageDrawable(null);
                            imageQualityView.setImageDrawable(null);
                            talkStyleView.setImageDrawable(null);
                            greetView.setImageDrawable(null);

                            // For non-private rooms each mode icon reflects one flag. INVISIBLE
                            // keeps the icon's space in the row, while the GONE used for private
                            // rooms removes it.
                            if(privateRoom == false) {
                                // Rooms whose openness is anything other than PUBLIC get a lock
                                // icon tinted black, not the primary color.
                                if (selected.getOpenness() == RoomData.OPENNESS.PUBLIC.getIndex()) {
                                    limitView.setVisibility(View.GONE);
                                } else {
                                    Drawable appearance = getDrawable(R.drawable.room_lock_outline);
                                    appearance.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.black), PorterDuff.Mode.SRC_ATOP);
                                    limitView.setVisibility(View.VISIBLE);
                                    limitView.setImageDrawable(appearance);
                                }
                                if (selected.isHighQualityMode()) {
                                    Drawable appearance = getDrawable(R.drawable.tab_hq);
                                    appearance.setColorFilter(c2, PorterDuff.Mode.SRC_ATOP);
                                    imageQualityView.setVisibility(View.VISIBLE);
                                    imageQualityView.setImageDrawable(appearance);
                                } else {
                                    imageQualityView.setVisibility(View.INVISIBLE);
                                }
                                if (selected.isHeroMode()) {
                                    talkStyleView.setVisibility(View.VISIBLE);
                                    // getDenialGuest picks the solo icon; otherwise the multi icon
                                    // is used.
                                    Drawable appearance = selected.getDenialGuest() ? getDrawable(R.drawable.tab_hero_solo) : getDrawable(R.drawable.tab_hero_multi);
                                    appearance.setColorFilter(c2, PorterDuff.Mode.SRC_ATOP);
                                    talkStyleView.setImageDrawable(appearance);
                                } else {
                                    talkStyleView.setVisibility(View.INVISIBLE);
                                }
                                if (selected.isPolite()) {
                                    Drawable appearance = getDrawable(R.drawable.tab_greeting);
                                    appearance.setColorFilter(c2, PorterDuff.Mode.SRC_ATOP);
                                    greetView.setVisibility(View.VISIBLE);
                                    greetView.setImageDrawable(appearance);
                                } else {
                                    greetView.setVisibility(View.INVISIBLE);
                                }

                                Drawable visitorAppearance = getDrawable(R.drawable.tab_nobeninnzuu);
                                visitorAppearance.setColorFilter(c2, PorterDuff.Mode.SRC_ATOP);

                                Drawable commentAppearance = getDrawable(R.drawable.tab_comment_outline);
                                commentAppearance.setColorFilter(c2, PorterDuff.Mode.SRC_ATOP);

                                visitorIconView.setVisibility(View.VISIBLE);
                                visitorIconView.setImageDrawable(visitorAppearance);

                                visitorCountView.setVisibility(View.VISIBLE);
                                int visitorCount = selected.getTotalVisitors();
                                // Capped display: 123456 visitors shows "99999+", while 99999
                                // still shows "99999".
                                visitorCountView.setText(visitorCount > 99999 ? "99999+" : "" + visitorCount);

                                postIconView.setVisibility(View.VISIBLE);
                                postIconView.setImageDrawable(commentAppearance);

                                postCountView.setVisibility(View.VISIBLE);
                                // getPostId supplies the number shown as the comment count, capped
                                // the same way as visitors.
                                int postCount2 = selected.getPostId();
                                postCountView.setText(postCount2 > 99999 ? "99999+" : "" + postCount2);
                            } else {
                                // Private rooms hide all mode icons and counts entirely.
                                limitView.setVisibility(View.GONE);
                                imageQualityView.setVisibility(View.GONE);
                                talkStyleView.setVisibility(View.GONE);
                                greetView.setVisibility(View.GONE);
                                visitorIconView.setVisibility(View.GONE);
                                visitorCountView.setVisibility(View.GONE);
                                postIconView.setVisibility(View.GONE);
                                postCountView.setVisibility(View.GONE);
                            }

                            final TextView selectRoom = (TextView)findViewById(R.id.select_room);
                            // The select-room prompt is hidden once a room is shown in the panel.
                            selectRoom.setVisibility(View.GONE);
                        }
                    }
                });
                builder.setTitle(R.string.delay_receive_setting_dialog_select_room);
                builder.setView(dlgLayout);
                // Not cancelable; within this class only the OK button and onPause dismiss it.
                builder.setCancelable(false);

                // Stored before show, so any callback arriving later sees that a dialog is open.
                dialog14 = builder.create();
                dialog14.show();
            }
        });
    }

    @Override
    public void onDelayDone() {
        if (logic.receiving == true) {
            runOnUiThread(new ShowBackCheckDialog(this));
        } else {
            finish();
        }
    }

    @Override
    public void onDelayBack() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Runs before the guards, so the progress dialog from onDelayReset is dismissed
                // even when the activity is finishing or another dialog is already open.
                clearDialogs();

                if (isFinishing()) {
                    return;
                }

                if (dialog14 != null) {
                    return;
                }

                int resourceId1 = R.string.connection_error_dialog_title;
                int resourceId2 = R.string.connection_error_dialog_message;
                dialog14 = CommonVariable.getInstance().showConfirmDialog(
                        TelreVoSettingActivity.this,
                        resourceId1,
                        resourceId2,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialog14 = null;
                            }
                        }
                );
                dialog14.show();
            }
        });
    }

    @Override
    public void onDelayClose() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                clearDialogs();
                if (isFinishing()) {
                    return;
                }
                if (dialog14 != null) {
                    return;
                }

                dialog14 = CommonVariable.getInstance().showConfirmDialog(
                        TelreVoSettingActivity.this,
                        R.string.delay_receive_completed_dialog_title,
                        R.string.delay_receive_completed_dialog_message,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialog14 = null;
                                finish();
                            }
                        }
                );
                dialog14.show();
            }
        });
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch(event.getKeyCode()) {
                case KeyEvent.KEYCODE_BACK:
                    logic.notifyFinish();
                    return true;
            }
        }

        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onDelayReset() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) {
                    return;
                }

                CommonVariable.getInstance().showProgressDialog(TelreVoSettingActivity.this);
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (Log.isEnabled()) Log.log(LOG_TAG, "onCreate");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_delay_receive_setting);

        // The intent carries the logic's id under "delay_receive". The default of -1 means none
        // was passed, and logic stays null.
        final int logicId = getIntent().getIntExtra("delay_receive", -1);
        if (logicId != -1) {
            // Take over the logic object handed in by the calling screen
            final LogicManager manager = LogicManager.instance;
            logic = (TelreVoLogic)manager.getLogic(logicId);
            manager.unregisterLogic(logicId);
        }
        if (logic == null) {
            // Without a logic the screen cannot be set up. The app is reset and the rest of
            // onCreate is skipped, so no setting listener is registered; onDestroy's null check
            // covers this path.
            resetApplication();
            return;
        }

        // Registers this activity for the listener callbacks above; onDestroy removes it again.
        logic.setSettingListener(this);

        // Rooms that can be chosen for delayed receiving
        final ArrayList<RoomData> selectable = new ArrayList<>();
        // Rooms are offered only while the list screen is attached as the room listener, and rooms
        // already set for delayed receiving are left out. Otherwise the room dialog shows an empty
        // list.
        if (logic.listener != null) {
            for (RoomData room : logic.rooms) {
                if (!logic.listener.isRoomPinned(room.getId())) {
                    selectable.add(room);
                }
            }
        }
        rooms = selectable;

        setupToolbarWithNavigation(getString(R.string.delay_receive_setting_title));


        TelreVoLogic data = logic;
        // Every flag on the logic is reset to false each time this screen is created, before any
        // view or listener is bound.
        data.hasStart = false;
        data.hasEnd = false;
        data.hasNone = false;
        data.flagFour = false;
        data.flagFive = false;
        data.flagSix = false;
        data.flagSeven = false;
        data.enabled = false;

        final long timeMillis = System.currentTimeMillis();
        // Start defaults to now, end to one hour later
        final Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeMillis);
        // startTime and endTime hold the start hour and minute, and delay and count below hold the
        // end hour and minute. Example at 23:30: startTime 23, endTime 30, then delay 0 because
        // the added hour rolls over, and count 30.
        logic.startTime = calendar.get(Calendar.HOUR_OF_DAY);
        logic.endTime = calendar.get(Calendar.MINUTE);

        final Calendar endTime = Calendar.getInstance();
        endTime.setTimeInMillis(timeMillis);
        endTime.add(Calendar.HOUR_OF_DAY, 1);
        logic.delay = endTime.get(Calendar.HOUR_OF_DAY);
        logic.count = endTime.get(Calendar.MINUTE);


        // The room panel stays hidden until a room is confirmed in the dialog.
        findViewById(R.id.room_list_base).setVisibility(View.INVISIBLE);

        final TextView selectRoom = (TextView)findViewById(R.id.select_room);
        selectRoom.setOnClickListener(new TelreVoUpdateClick(this));

        final TextView startTime = (TextView)findViewById(R.id.start_time);
        // Both labels use the same format with hour and minute arguments; onTimeSet rewrites them
        // with the picked values.
        startTime.setText(getString(R.string.delay_receive_time, logic.startTime, logic.endTime));
        startTime.setOnClickListener(new ShowStartTimePicker(this));

        final TextView endTime2 = (TextView)findViewById(R.id.end_time);
        endTime2.setText(getString(R.string.delay_receive_time, logic.delay, logic.count));
        endTime2.setOnClickListener(new ShowEndTimePicker(this));

        final CheckBox repeatBox = (CheckBox)findViewById(R.id.repeat);
        repeatBox.setOnCheckedChangeListener(new WeekScrollVisibilityListener(this));

        // Sunday through Saturday each get their own listener class, in that order, every one
        // built with this activity.
        final CheckBox sunday = (CheckBox)findViewById(R.id.sunday);
        sunday.setOnCheckedChangeListener(new FirstDayToggleListener(this));
        final CheckBox monday = (CheckBox)findViewById(R.id.monday);
        monday.setOnCheckedChangeListener(new SecondDayToggleListener(this));
        final CheckBox tuesday = (CheckBox)findViewById(R.id.tuesday);
        tuesday.setOnCheckedChangeListener(new ThirdDayToggleListener(this));
        final CheckBox wednesday = (CheckBox)findViewById(R.id.wednesday);
        wednesday.setOnCheckedChangeListener(new FourthDayToggleListener(this));
        final CheckBox thursday = (CheckBox)findViewById(R.id.thursday);
        thursday.setOnCheckedChangeListener(new FifthDayToggleListener(this));
        final CheckBox friday = (CheckBox)findViewById(R.id.friday);
        friday.setOnCheckedChangeListener(new TelreVoTrueCheckListener(this));
        final CheckBox saturday = (CheckBox)findViewById(R.id.saturday);
        saturday.setOnCheckedChangeListener(new TelreVoUnitCheckListener(this));

        final Button save = (Button)findViewById(R.id.save);
        save.setOnClickListener(new TelreVoSaveClickListener(this));

        // Cleared last, so a finish request before any choice makes onDelayDone close the screen
        // at once.
        logic.receiving = false;
    }

    @Override
    public void onDestroy() {
        // Detaches this activity as the logic's setting listener; the null check covers onCreate
        // returning before a logic was found.
        if (logic != null) {
            logic.setSettingListener((TelreVoListener)null);
        }

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case android.R.id.home:
                logic.notifyFinish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause(){
        // Stops marquee scrolling through the static flag and dismisses any tracked dialog,
        // clearing dialog14 so a callback after resume can open a new one.
        super.onPause();
        MarqueeView.running = false;
        if (dialog14 != null) {
            dialog14.dismiss();
            dialog14 = null;
        }
    }

    @Override
    public void onResume(){
        super.onResume();
        // Restarts marquee scrolling through the same static flag that onPause clears.
        MarqueeView.running = true;
    }

    @Override
    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
    }

    @Override
    public void onTimeSet(TimePicker timePicker, int hour, int minutes) {
        switch(logic.settingType) {
            case NONE:
                break;

            case START:
                logic.startTime = hour;
                logic.endTime = minutes;
                TextView startTime = (TextView)findViewById(R.id.start_time);
                startTime.setText(getString(R.string.delay_receive_time, logic.startTime, logic.endTime));
                break;

            case END:
                logic.delay = hour;
                logic.count = minutes;
                TextView endTime = (TextView)findViewById(R.id.end_time);
                endTime.setText(getString(R.string.delay_receive_time, logic.delay, logic.count));
                break;
        }

        logic.settingType = TelreVoLogic.SETTING_TYPE.NONE;
        logic.receiving = true;
    }

    // Stores the delay setting of a room and schedules the service that ends it
    @Override
    public void showTelreVo(long roomId, long startTime, long endTime, boolean repeat, int week) {
        // Runs on the calling thread. It first marks the room for delayed receiving, then updates
        // the room's row or inserts a new one, keyed by room_id and the current user in as_whom.
        final SqliteWrapper db = SqliteWrapper.getInstance();

        db.setTelreVo(this.getApplicationContext(), roomId, true);

        final Context context = getApplicationContext();
        // When a row exists, its start and end times, repeat flag and week are overwritten; repeat
        // is stored as 1 or 0.
        if (db.hasDelayTime(context, roomId)) {
            if (db.hasDelayTime(context, roomId)) {
                if (Log.isEnabled()) Log.debug("SQLiteWrapper", "updateDelayTime roomId:" + roomId + ", startTime:" + startTime + ", endTime:" + endTime + ", repeat:" + repeat + ", week:" + week);
                final SQLiteDatabase database = db.openWritableDatabase(context);
                if (database != null) {
                    db.execSql(database, "UPDATE delay_time_table SET start_time = " + startTime + ", end_time = " + endTime + ", repeat = " + (repeat ? 1 : 0) + ", week = " + week + " WHERE (room_id = '" + roomId + "' AND as_whom = " + MainUserData.getInstance().userId + ");");
                }
            }
        } else {
            if (Log.isEnabled()) Log.debug("SQLiteWrapper", "addDelayTime roomId:" + roomId + ", startTime:" + startTime + ", endTime:" + endTime + ", repeat:" + repeat + ", week:" + week);
            // A new row stores the same values plus the current user's id in as_whom.
            final SQLiteDatabase database = db.openWritableDatabase(context);
            // If the database cannot be opened, the write is skipped without an error, but the
            // alarm below is still scheduled.
            if (database != null) {
                db.execSql(database, "INSERT INTO delay_time_table (room_id, start_time, end_time, repeat, week, as_whom) VALUES ( " + roomId + ", " + startTime + ", " + endTime + ", " + (repeat ? 1 : 0) + ", " + week + "," + MainUserData.getInstance().userId + ");");
            }
        }

        final long userId = MainUserData.getInstance().userId;

        final Bundle extras = new Bundle();
        extras.putLong("user_id", userId);
        extras.putLong("room_id", roomId);

        // Only the local hour and minute of endTime reach the alarm; the date part of endTime is
        // not passed on.
        final Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(endTime);
        // Service id derived from the room id: roomId 5 gives 1005, and roomId 2147483650 gives 3
        // + 1000 = 1003.
        final int serviceId = (int)((roomId % ((long)Integer.MAX_VALUE) + 1000L));
        AppUtils.scheduleServiceAlarm(this.getApplicationContext(), TelreVoService.class, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), serviceId, extras);

        if (Log.isEnabled()) Log.warn(LOG_TAG, "saveTelreVo: set TelreVoService userId:" + userId + " roomId:" + roomId + " serviceId:" + serviceId + " endTime:" + new Date(endTime));
    }

    /**
     * Dismisses the progress dialog that onDelayReset shows.
     */
    private void clearDialogs() {
        CommonVariable.getInstance().dismissProgressDialog(TelreVoSettingActivity.this);
    }

    @Override
    public void showDelayError(final TelreVoLogic.SETTING_ERROR settingError) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                clearDialogs();

                if (isFinishing()) {
                    return;
                }
                if (dialog14 != null) {
                    return;
                }

                final View.OnClickListener listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog14 = null;
                    }
                };
                int message = 0;
                switch (settingError) {
                    case NONE_ROOM:
                        message = R.string.delay_receive_setting_error_not_selected;
                        break;
                    case END_TIME:
                        message = R.string.delay_receive_setting_error_end_time;
                        break;
                }
                dialog14 = CommonVariable.getInstance().showConfirmDialog(
                        TelreVoSettingActivity.this,
                        R.string.delay_receive_setting_error_title,
                        message,
                        listener
                );
                dialog14.show();
            }
        });
    }

}
