/*
 * Lists the rooms whose delay-receive setting is on, lets the user inspect or cancel a room's
 * schedule, and opens the setting screen to add one. onCreate takes a MainTabLogic from
 * LogicManager and seeds a TelreVoLogic with its rooms. The activity registers itself as that
 * logic's RoomDataListener, so the logic's flow calls back into this class for database reads
 * through SqliteWrapper and for UI updates. onResume first turns off expired one-time settings,
 * then shows the remaining flagged rooms sorted. The single dialog field is shared by every dialog
 * path, and a non-null value blocks a new dialog from opening.
 */
package com.veldevo.welvorix.android.task.main.tab.others.notification.telrevo;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import app.util.AppUtils;
import app.db.SqliteWrapper;
import app.chat.model.RoomItem;
import app.base.AppBaseActivity;
import ui.notify.telrevo.TelreVoDialogOkListener;
import ui.notify.telrevo.TelreVoToggleClickListener;
import app.room.list.TelreVoRoomListAdapter;
import app.welvorix.data.PlaybackState;
import app.callback.RoomDataListener;
import app.storage.Log;
import app.welvorix.callback.TelreVoCallback;
import app.welvorix.callback.LogicManager;
import app.net.ApiEndpoints;
import app.net.AsyncPostRequest;
import app.net.PostRequest;
import app.net.RequestFactory;
import app.model.VersionCheckListenerManager;

import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.android.system.TelreVoService;
import com.veldevo.welvorix.android.task.main.tab.others.notification.telrevo.setting.TelreVoSettingActivity;
import com.veldevo.welvorix.android.task.main.user.CommonVariable;
import com.veldevo.welvorix.android.ui.view.MarqueeView;
import com.veldevo.welvorix.core.MainUserData;
import com.veldevo.welvorix.core.RoomData;
import com.veldevo.welvorix.core.logic.TelreVoLogic;
import com.veldevo.welvorix.core.logic.MainTabLogic;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements RoomDataListener itself, so database lookups and screen updates requested through
 * logic.listener are served by this activity once onCreate has registered it.
 */
public class TelreVoActivity
    extends AppBaseActivity
    implements RoomDataListener
{

    /**
     * Created in the constructor and kept for the whole activity; it holds the room list and
     * listener, and is also the object handed to the setting screen through LogicManager.
     */
    public final TelreVoLogic logic;
    /**
     * Only read in onCreate to seed the room list; it stays null when the intent carries no valid
     * id, which sends onCreate to resetApplication.
     */
    public MainTabLogic mainTabLogic;
    /**
     * The one dialog on screen. showRoomInfo, onRoomDataBack, onRoomDataClear and the explanation
     * branch of showRoomData do nothing new while it is non-null; button handlers and onPause set
     * it back to null.
     */
    public AlertDialog dialog;
    public TelreVoRoomListAdapter adapter;
    /**
     * Cleared on the first showRoomData run, so the explanation dialog is offered at most once per
     * activity instance even though onResume refreshes the list each time.
     */
    public boolean showExplanation = true;

    public TelreVoActivity()
    {
        logic = new TelreVoLogic();
        mainTabLogic = null;
        dialog = null;
        adapter = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        if (Log.isEnabled())
            Log.log("TelreVoActivity", "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_delay_receive);
        // The logic is handed over as an id in LogicManager. It is unregistered right after lookup
        // so the registry does not keep it, and a missing or stale id ends in resetApplication.
        int i = getIntent().getIntExtra("main_tab_logic", -1);
        if (i != -1)
        {
            mainTabLogic = (MainTabLogic)LogicManager.instance.getLogic(i);
            LogicManager.instance.unregisterLogic(i);
        }
        // Returning here keeps the rest of onCreate from setting up a logic that has no room
        // source.
        if (mainTabLogic == null)
        {
            resetApplication();
            return;
        }
        // The listener must be set before the fallback below, because that fallback reads
        // logic.listener to load rooms.
        logic.setListener(this);
        TelreVoLogic delayreceivelogic = logic;
        ArrayList<RoomData> arraylist1 = mainTabLogic.rooms;
        delayreceivelogic.rooms = arraylist1;
        // When the main tab has no rooms, every room is loaded from the database through
        // getAllRooms. If the listener were null, the list would stay null or empty.
        if (arraylist1 == null || arraylist1.isEmpty())
        {
            RoomDataListener roomdatalistener = delayreceivelogic.listener;
            if (roomdatalistener != null)
                delayreceivelogic.rooms = roomdatalistener.getAllRooms();
        }
        setupToolbarWithNavigation(getString(R.string.delay_receive_title));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // The menu holds the add-room action. onPrepareOptionsMenu tints its first item, and
        // onOptionsItemSelected handles it.
        getMenuInflater().inflate(R.menu.menu_delay_receive, menu);
        return true;
    }

    @Override
    public void onDestroy()
    {
        // Detaches the activity from the logic before teardown. Every listener-guarded call in
        // this file then skips its work.
        logic.setListener(null);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuitem)
    {
        int i = menuitem.getItemId();
        // The home button does not call finish itself. It goes through the logic, the same way as
        // the back key in dispatchKeyEvent.
        if (i == android.R.id.home)
        {
            logic.notifyFinish();
            return true;
        }
        if (i == R.id.action_addRoom)
        {
            RoomDataListener roomdatalistener = logic.listener;
            if (roomdatalistener != null)
                roomdatalistener.onRoomDataRefresh();
            return true;
        } else
        {
            return super.onOptionsItemSelected(menuitem);
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Stops the static marquee flag that onResume turns back on.
        MarqueeView.running = false;
        if (dialog != null)
        {
            // Dismissing the dialog and clearing the field keeps the dialog from outliving the
            // paused activity. It also lets the dialog guards open a new one after resume.
            dialog.dismiss();
            dialog = null;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        if (menu.getItem(0) != null)
        {
            // SRC_ATOP with white recolours the add-room icon's opaque pixels and keeps its shape.
            Drawable drawable = getDrawable(R.drawable.tab_makeroom);
            drawable.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.white), PorterDuff.Mode.SRC_ATOP);
            menu.getItem(0).setIcon(drawable);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Restarts the marquee that onPause stopped; MarqueeView.running is static, so this flag
        // is shared by every marquee.
        MarqueeView.running = true;
        TelreVoLogic delayreceivelogic = logic;
        // Turn delay receive off for one-time settings whose end time has passed
        if (delayreceivelogic.listener != null)
        {
            for (RoomData roomdata : delayreceivelogic.rooms)
            {
                long id = roomdata.getId();
                if (delayreceivelogic.listener.isRoomPinned(id))
                {
                    PlaybackState playbackstate = delayreceivelogic.listener.getRoomDetail(id);
                    // Example: a one-time setting with updatedAt 10:00 and paused false gets
                    // turned off when the activity resumes at 10:05. A paused setting, shown as a
                    // repeating schedule in showRoomInfo, is never expired here.
                    if (playbackstate != null && !playbackstate.paused && System.currentTimeMillis() >= playbackstate.updatedAt)
                        delayreceivelogic.listener.selectRoom(id);
                }
            }
        }
        // This second pass runs after the expiry pass. isRoomPinned reads the database again, so
        // rooms just turned off by selectRoom are left out of the list.
        TelreVoLogic delayreceivelogic1 = logic;
        if (delayreceivelogic1.listener != null)
        {
            ArrayList<RoomData> arraylist = new ArrayList<>();
            for (RoomData roomdata : delayreceivelogic1.rooms)
            {
                long id = roomdata.getId();
                if (delayreceivelogic1.listener.isRoomPinned(id))
                    arraylist.add(roomdata);
            }
            // The order comes from TelreVoLogic's inner RoomComparator. A copy is sorted, so
            // logic.rooms keeps its own order.
            Collections.sort(arraylist, delayreceivelogic1.new RoomComparator());
            // This is called even with an empty list, so showRoomData can switch to the none text.
            delayreceivelogic1.listener.showRoomData(arraylist);
        }
    }

    @Override
    public boolean isRoomPinned(long l)
    {
        // Reads the per-room delay-receive flag from the database on each call; nothing is cached
        // in the activity.
        return SqliteWrapper.getInstance().isTelreVo(getApplicationContext(), l);
    }

    @Override
    public long getRoomIdAt(long l)
    {
        // Returns the stored end time in milliseconds, or -1 when the room has no saved state.
        PlaybackState playbackstate = SqliteWrapper.getInstance().getDelayTimeState(getApplicationContext(), l);
        if (playbackstate != null)
            return playbackstate.updatedAt;
        else
            return -1L;
    }

    @Override
    public ArrayList<RoomData> getAllRooms()
    {
        // Used by onCreate as the fallback room source when the main tab supplied none.
        return SqliteWrapper.getInstance().getRooms(getApplicationContext());
    }

    @Override
    public PlaybackState getRoomDetail(long l)
    {
        // The same database state that getRoomIdAt reduces to its end time; a null result means no
        // setting is stored.
        return SqliteWrapper.getInstance().getDelayTimeState(getApplicationContext(), l);
    }

    @Override
    public void selectRoom(long l)
    {
        // The database flag is cleared first, so the alarm is cancelled only after the room is no
        // longer marked.
        SqliteWrapper.getInstance().setTelreVo(getApplicationContext(), l, false);
        // Cancel the alarm scheduled for this room
        int i = (int)(l % 2147483647L + 1000L);
        Object obj = getApplicationContext();
        // The request code must match the one used when the alarm was set for cancel to find it.
        // For example, room id 42 gives 42 % 2147483647 + 1000 = 1042. 0x8000000 is
        // PendingIntent.FLAG_UPDATE_CURRENT.
        PendingIntent pendingintent = PendingIntent.getService(((Context) (obj)), i, new Intent(((Context) (obj)), TelreVoService.class), 0x8000000);
        obj = (AlarmManager)((Context) (obj)).getSystemService("alarm");
        // getSystemService may return null, so the cancel runs only when an AlarmManager is
        // available.
        if (obj != null)
            ((AlarmManager) (obj)).cancel(pendingintent);
    }

    @Override
    public void showRoomData(final ArrayList<RoomData> rooms)
    {
        // Posted to the UI thread so the logic can call this from any thread.
        runOnUiThread(new Runnable() {

            @Override
            public void run()
            {
                // The explanation dialog needs four things: this is the first call, the system
                // setting "TelreVo" is enabled, no other dialog is open, and the activity is not
                // finishing.
                if (showExplanation && SqliteWrapper.getInstance().isSystemSettingEnabled(getApplicationContext(), "TelreVo") && dialog == null && !isFinishing())
                {
                    View view = getLayoutInflater().inflate(R.layout.explanation_dialog, null);
                    ((TextView)view.findViewById(R.id.explanation)).setText(R.string.delay_receive_explanation_message);
                    CheckBox checkbox = (CheckBox)view.findViewById(R.id.reshowCheck);
                    // The checkbox starts checked and is passed to both the toggle button listener
                    // and the OK listener, which receive its state.
                    checkbox.setChecked(true);
                    ((Button)view.findViewById(R.id.reshowButton)).setOnClickListener(new TelreVoToggleClickListener(TelreVoActivity.this, checkbox));
                    AlertDialog.Builder builder = new AlertDialog.Builder(TelreVoActivity.this);
                    builder.setTitle(R.string.delay_receive_explanation_title);
                    builder.setView(view);
                    builder.setPositiveButton(R.string.decision_ok, new TelreVoDialogOkListener(TelreVoActivity.this, checkbox));
                    // The dialog cannot be cancelled, so it closes only through its OK button or
                    // onPause.
                    builder.setCancelable(false);
                    dialog = builder.create();
                    dialog.getWindow().setWindowAnimations(R.style.AlphaEnterDialog_Animation);
                    dialog.show();
                }
                // Set false whether or not the dialog was shown, so later refreshes never offer it
                // again.
                showExplanation = false;
                ListView listview = (ListView)findViewById(R.id.setRoomList);
                TextView textview = (TextView)findViewById(R.id.none_text);
                if (rooms.isEmpty())
                {
                    // An empty list shows the none text and leaves the old adapter in place.
                    listview.setVisibility(View.INVISIBLE);
                    textview.setVisibility(View.VISIBLE);
                    return;
                } else
                {
                    listview.setVisibility(View.VISIBLE);
                    textview.setVisibility(View.INVISIBLE);
                    ArrayList<RoomItem> arraylist = new ArrayList<>();
                    // Each room is wrapped as a JOINED-section item, because the adapter works on
                    // RoomItem rather than RoomData.
                    for (RoomData roomdata : rooms)
                        arraylist.add(RoomItem.create(roomdata, RoomData.Section.JOINED));

                    // A new adapter replaces the previous one on every call. removeRoomData edits
                    // whichever adapter is current.
                    adapter = new TelreVoRoomListAdapter(TelreVoActivity.this, 0, arraylist);
                    listview.setAdapter(adapter);
                    listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                        @Override
                        public void onItemClick(AdapterView<?> adapterview, View view, int i, long l)
                        {
                            // Items without room data are ignored. Otherwise the tap opens the
                            // detail dialog through the listener.
                            RoomItem roomitem = (RoomItem)((ListView)adapterview).getItemAtPosition(i);
                            if (roomitem == null)
                                return;
                            RoomData roomdata = roomitem.roomData;
                            if (roomdata == null)
                                return;
                            RoomDataListener roomdatalistener = logic.listener;
                            if (roomdatalistener != null)
                                roomdatalistener.showRoomInfo(roomdata);
                        }
                    });
                    return;
                }
            }
        });
    }

    @Override
    public void showRoomInfo(final RoomData roomdata)
    {
        // Only one dialog at a time: a second tap while any dialog is open does nothing.
        if (roomdata == null || dialog != null)
            return;
        if (isFinishing())
            return;
        SqliteWrapper db = SqliteWrapper.getInstance();
        View roomView = getLayoutInflater().inflate(R.layout.delay_receive_room_dialog, null);
        int color = AppUtils.resolveThemeColor(getTheme(), R.attr.colorPrimary);
        TextView nameView = (TextView)roomView.findViewById(R.id.name);
        TextView roomComment = (TextView)roomView.findViewById(R.id.roomComment);
        TextView postCount = (TextView)roomView.findViewById(R.id.postCount);
        MarqueeView roomKeyword = (MarqueeView)roomView.findViewById(R.id.roomKeyword);
        TextView dateTime = (TextView)roomView.findViewById(R.id.lastPostAt);
        final ImageView roomIcon = (ImageView)roomView.findViewById(R.id.roomIcon);
        ImageView limitedIcon = (ImageView)roomView.findViewById(R.id.limitedIcon);
        ImageView qualityIcon = (ImageView)roomView.findViewById(R.id.qualityIcon);
        ImageView castIcon = (ImageView)roomView.findViewById(R.id.castIcon);
        ImageView greetIcon = (ImageView)roomView.findViewById(R.id.greetIcon);
        ImageView visitorIcon = (ImageView)roomView.findViewById(R.id.visitorIcon);
        TextView totalVisitor = (TextView)roomView.findViewById(R.id.totalVisitor);
        ImageView commentIcon = (ImageView)roomView.findViewById(R.id.commentIcon);
        TextView totalComment = (TextView)roomView.findViewById(R.id.totalComment);
        TextView startDate = (TextView)roomView.findViewById(R.id.start_date);
        TextView startTime = (TextView)roomView.findViewById(R.id.start_time);
        TextView endDate = (TextView)roomView.findViewById(R.id.end_date);
        TextView endTime = (TextView)roomView.findViewById(R.id.end_time);
        TextView detail = (TextView)roomView.findViewById(R.id.detail);
        long l = roomdata.getId();
        boolean flag;
        // Private rooms show the other user's name, icon, post summary and last-post time. Other
        // rooms show their own name and gist, plus the badges and counts further down.
        if (roomdata.getOpenness() == RoomData.OPENNESS.PRIVATE.getIndex())
            flag = true;
        else
            flag = false;
        long l1;
        if (flag)
            l1 = roomdata.getOpponentUserId();
        else
            l1 = 0L;
        String gist;
        String s;
        // A room with a null or empty name gets a blank title and comment, whether it is private
        // or not.
        if (roomdata.getName() != null && !roomdata.getName().isEmpty())
        {
            if (!flag)
            {
                s = roomdata.getName();
                postCount.setVisibility(View.GONE);
                if (roomdata.getGist() != null)
                    gist = roomdata.getGist();
                else
                    gist = "";
            } else
            {
                s = db.getFriendName(getApplicationContext(), l1, true);
                gist = AppUtils.getRoomPostSummary(getApplicationContext(), l, 0L);
            }
        } else
        {
            gist = "";
            s = "";
        }
        nameView.setText(s);
        final String title = s;
        // A width of 0 with weight 1 makes the name fill the row space left by the views beside
        // it.
        nameView.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1.0F));
        roomComment.setText(gist);
        long l2 = db.countChatLogsBefore(getApplicationContext(), l, 0L);
        if (l2 > 0L)
        {
            // The count is capped for display. For example, 150 shows "99+" and 7 shows "7". A
            // count of zero hides the view.
            postCount.setText(l2 > 99L ? "99+" : AppUtils.concatStringLong("", l2));
            postCount.setVisibility(View.VISIBLE);
        } else
        {
            postCount.setVisibility(View.GONE);
        }
        roomKeyword.setText(roomdata.getTagString(" "));
        roomKeyword.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1.0F));
        // The tags scroll only while MarqueeView.running is true, which onResume and onPause
        // switch.
        roomKeyword.startMarquee();
        if (!flag)
        {
            dateTime.setVisibility(View.GONE);
        } else
        {
            dateTime.setText(AppUtils.formatPostTime(roomdata.getPostAt()));
            dateTime.setVisibility(View.VISIBLE);
        }
        File file;
        // The icon file is looked up by the other user's id for a private room and by the room id
        // otherwise.
        if (flag)
            file = new File(CommonVariable.getInstance().getUtilPath(l1));
        else
            file = new File(CommonVariable.getInstance().getRootPath(l));
        if (file.exists())
        {
            // The same id chosen for the file is used for the coloured fallback icon, so both
            // paths key off one id.
            final long targetId = flag ? l1 : l;
            RequestCreator requestcreator = Picasso.get().load(file);
            requestcreator.fit();
            // Both callbacks cancel any request still tied to the view. On error, a generated
            // colour icon built from targetId and the title replaces the image.
            requestcreator.into(roomIcon, new Callback() {

                @Override
                public void onSuccess()
                {
                    Picasso.get().cancelRequest(roomIcon);
                }

                @Override
                public void onError(Exception e)
                {
                    Picasso.get().cancelRequest(roomIcon);
                    Bitmap bitmap = CommonVariable.getInstance().createColorIcon(targetId, title);
                    roomIcon.setImageBitmap(bitmap);
                }
            });
        } else
        {
            Picasso.get().cancelRequest(roomIcon);
            // With no file, the colour icon is drawn at once; cancelling first stops an earlier
            // Picasso load from overwriting it.
            roomIcon.setImageBitmap(CommonVariable.getInstance().createColorIcon(!flag ? l : l1, title));
        }
        // Every badge is cleared first, so a badge not set below shows no image.
        limitedIcon.setImageBitmap(null);
        visitorIcon.setImageDrawable(null);
        commentIcon.setImageDrawable(null);
        qualityIcon.setImageDrawable(null);
        castIcon.setImageDrawable(null);
        greetIcon.setImageDrawable(null);
        if (!flag)
        {
            // Public rooms have no lock badge. Other non-private rooms get a lock tinted black.
            if (roomdata.getOpenness() == RoomData.OPENNESS.PUBLIC.getIndex())
            {
                limitedIcon.setVisibility(View.GONE);
            } else
            {
                Drawable drawable = getDrawable(R.drawable.room_lock_outline);
                drawable.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.black), PorterDuff.Mode.SRC_ATOP);
                limitedIcon.setVisibility(View.VISIBLE);
                limitedIcon.setImageDrawable(drawable);
            }
            if (roomdata.isHighQualityMode())
            {
                Drawable drawable = getDrawable(R.drawable.tab_hq);
                // Feature badges use the theme's colorPrimary, resolved once above. INVISIBLE
                // keeps their slots in the row, whereas the private branch uses GONE.
                drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
                qualityIcon.setVisibility(View.VISIBLE);
                qualityIcon.setImageDrawable(drawable);
            } else
            {
                qualityIcon.setVisibility(View.INVISIBLE);
            }
            if (roomdata.isHeroMode())
            {
                castIcon.setVisibility(View.VISIBLE);
                Drawable drawable;
                // Solo and multi hero icons are chosen by whether guests are denied.
                if (roomdata.getDenialGuest())
                    drawable = getDrawable(R.drawable.tab_hero_solo);
                else
                    drawable = getDrawable(R.drawable.tab_hero_multi);
                drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
                castIcon.setImageDrawable(drawable);
            } else
            {
                castIcon.setVisibility(View.INVISIBLE);
            }
            if (roomdata.isPolite())
            {
                Drawable drawable = getDrawable(R.drawable.tab_greeting);
                drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
                greetIcon.setVisibility(View.VISIBLE);
                greetIcon.setImageDrawable(drawable);
            } else
            {
                greetIcon.setVisibility(View.INVISIBLE);
            }
            Drawable visitorDrawable = getDrawable(R.drawable.tab_nobeninnzuu);
            visitorDrawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            Drawable commentDrawable = getDrawable(R.drawable.tab_comment_outline);
            commentDrawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            visitorIcon.setVisibility(View.VISIBLE);
            visitorIcon.setImageDrawable(visitorDrawable);
            totalVisitor.setVisibility(View.VISIBLE);
            int totalVisitors = roomdata.getTotalVisitors();
            // Counts above 99999 show as "99999+". For example, 123456 becomes "99999+", while 500
            // stays "500".
            totalVisitor.setText(totalVisitors > 99999 ? "99999+" : AppUtils.concatStringInt("", totalVisitors));
            commentIcon.setVisibility(View.VISIBLE);
            commentIcon.setImageDrawable(commentDrawable);
            totalComment.setVisibility(View.VISIBLE);
            int postId = roomdata.getPostId();
            // getPostId is shown as the comment total, with the same 99999+ cap as the visitor
            // count.
            totalComment.setText(postId <= 99999 ? AppUtils.concatStringInt("", postId) : "99999+");
        } else
        {
            // Private rooms remove every badge and count from the layout.
            limitedIcon.setVisibility(View.GONE);
            qualityIcon.setVisibility(View.GONE);
            castIcon.setVisibility(View.GONE);
            greetIcon.setVisibility(View.GONE);
            visitorIcon.setVisibility(View.GONE);
            totalVisitor.setVisibility(View.GONE);
            commentIcon.setVisibility(View.GONE);
            totalComment.setVisibility(View.GONE);
        }
        // With no stored state, the time fields keep their layout defaults.
        PlaybackState playbackstate = db.getDelayTimeState(getApplicationContext(), l);
        if (playbackstate != null)
        {
            boolean flag1 = playbackstate.paused;
            Calendar calendar = Calendar.getInstance();
            // duration is treated as the start time in milliseconds and updatedAt as the end time.
            // The end time is also what onResume compares against the clock.
            calendar.setTimeInMillis(playbackstate.duration);
            if (flag1)
            {
                startDate.setVisibility(View.GONE);
                // Unit 0 is TypedValue.COMPLEX_UNIT_PX, which matches getDimension returning
                // pixels. When the date is hidden, the time is enlarged in its place.
                startTime.setTextSize(0, getResources().getDimension(R.dimen.textsize_xxlarge));
            } else
            {
                // Calendar fields 1, 2 and 5 are YEAR, MONTH and DAY_OF_MONTH. MONTH is
                // zero-based, so March gives 2 and is shown as 3. The Calendar itself is passed as
                // a fourth format argument.
                startDate.setText(getString(R.string.delay_receive_date, new Object[] {
                    Integer.valueOf(calendar.get(1)), Integer.valueOf(calendar.get(2) + 1), Integer.valueOf(calendar.get(5)), calendar
                }));
            }
            // Fields 11 and 12 are HOUR_OF_DAY and MINUTE. For example, 14:05 passes 14 and 5.
            startTime.setText(getString(R.string.delay_receive_time, new Object[] {
                Integer.valueOf(calendar.get(11)), Integer.valueOf(calendar.get(12))
            }));
            Calendar calendar1 = Calendar.getInstance();
            calendar1.setTimeInMillis(playbackstate.updatedAt);
            if (flag1)
            {
                endDate.setVisibility(View.GONE);
                endTime.setTextSize(0, getResources().getDimension(R.dimen.textsize_xxlarge));
            } else
            {
                endDate.setText(getString(R.string.delay_receive_date, new Object[] {
                    Integer.valueOf(calendar1.get(1)), Integer.valueOf(calendar1.get(2) + 1), Integer.valueOf(calendar1.get(5)), calendar1
                }));
            }
            endTime.setText(getString(R.string.delay_receive_time, new Object[] {
                Integer.valueOf(calendar1.get(11)), Integer.valueOf(calendar1.get(12))
            }));
            if (flag1)
            {
                StringBuilder builder = new StringBuilder(getString(R.string.delay_receive_setting_repeat));
                // No day selected means every day
                boolean everyDay;
                if (playbackstate.repeatCount == 0)
                    everyDay = true;
                else
                    everyDay = false;
                // repeatCount is a weekday bit mask from bit 0 (Sunday) to bit 6 (Saturday). For
                // example, 34 (0x22) sets bits 1 and 5 and appends Monday and Friday, each after
                // ", ".
                if (everyDay || (playbackstate.repeatCount & 1) != 0)
                {
                    builder.append(", ");
                    builder.append(getString(R.string.week_sunday));
                }
                if (everyDay || (playbackstate.repeatCount & 2) != 0)
                {
                    builder.append(", ");
                    builder.append(getString(R.string.week_monday));
                }
                if (everyDay || (playbackstate.repeatCount & 4) != 0)
                {
                    builder.append(", ");
                    builder.append(getString(R.string.week_tuesday));
                }
                if (everyDay || (playbackstate.repeatCount & 8) != 0)
                {
                    builder.append(", ");
                    builder.append(getString(R.string.week_wednesday));
                }
                if (everyDay || (playbackstate.repeatCount & 0x10) != 0)
                {
                    builder.append(", ");
                    builder.append(getString(R.string.week_thursday));
                }
                if (everyDay || (playbackstate.repeatCount & 0x20) != 0)
                {
                    builder.append(", ");
                    builder.append(getString(R.string.week_friday));
                }
                if (everyDay || (playbackstate.repeatCount & 0x40) != 0)
                {
                    builder.append(", ");
                    builder.append(getString(R.string.week_saturday));
                }
                detail.setText(builder.toString());
            } else
            {
                // One-time settings have no repeat line.
                detail.setVisibility(View.GONE);
            }
        }
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle(R.string.delay_receive_setting);
        dialogBuilder.setView(roomView);
        dialogBuilder.setPositiveButton(R.string.decision_ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialoginterface, int j)
            {
                // OK only closes the dialog and frees the field; it changes nothing stored.
                dialoginterface.cancel();
                dialog = null;
            }
        });
        // The cancel button turns the setting off on the server: start and end are -1 and res_code
        // is 1. The result comes back through TelreVoCallback.
        DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialoginterface, int j)
            {
                dialoginterface.cancel();
                dialog = null;
                TelreVoLogic delayreceivelogic = logic;
                RoomData room = roomdata;
                if (delayreceivelogic.listener != null)
                {
                    // The callback holds the logic and room so the server reply can be matched to
                    // them. onRoomDataClose shows the progress dialog before the request is sent.
                    PostRequest request = RequestFactory.createPostRequest(new TelreVoCallback(delayreceivelogic, room));
                    delayreceivelogic.listener.onRoomDataClose();
                    JSONObject jsonobject = new JSONObject();
                    try
                    {
                        jsonobject.put("user_id", MainUserData.getInstance().userId);
                        jsonobject.put("room_id", room.getId());
                        jsonobject.put("start_time", -1);
                        jsonobject.put("end_time", -1);
                        // repeat and week come from the logic's current fields, not from the
                        // room's stored state.
                        jsonobject.put("repeat", delayreceivelogic.enabled);
                        jsonobject.put("week", delayreceivelogic.getFlags());
                        jsonobject.put("res_code", 1);
                        // Shared request parameters are added after the setting fields, so they go
                        // in the same body.
                        VersionCheckListenerManager.addCommonParams(jsonobject);
                    }
                    catch (JSONException e)
                    {
                        // A JSONException is rethrown unchecked, and the request is then never
                        // sent.
                        throw new RuntimeException(e);
                    }
                    ((AsyncPostRequest) request).execute(ApiEndpoints.SET_DELAY_RECEIVE, jsonobject.toString());
                }
            }
        };
        dialogBuilder.setNegativeButton(R.string.delay_receive_cancel, cancelListener);
        // Not cancellable, so the field is cleared only by the two buttons or by onPause.
        dialogBuilder.setCancelable(false);
        dialog = dialogBuilder.create();
        dialog.show();
    }

    @Override
    public void removeRoomData(final RoomData data)
    {
        // Runs on the UI thread because it edits the adapter and views.
        runOnUiThread(new Runnable() {

            @Override
            public void run()
            {
                if (adapter != null)
                {
                    RoomItem roomitem = null;
                    for (int i = 0; i < adapter.getCount(); i++)
                    {
                        RoomItem roomitem1 = adapter.getItem(i);
                        // The match uses reference identity, so only the exact RoomData object
                        // that was shown is found; an equal copy is not.
                        if (roomitem1 != null && roomitem1.roomData == data)
                        {
                            roomitem = roomitem1;
                            break;
                        }
                    }
                    adapter.removeItem(roomitem);
                    adapter.notifyDataSetChanged();
                    // Removing the last item switches to the same empty state that showRoomData
                    // uses for an empty list.
                    if (adapter.getCount() <= 0)
                    {
                        ListView listview = (ListView)findViewById(R.id.setRoomList);
                        TextView textview = (TextView)findViewById(R.id.none_text);
                        listview.setVisibility(View.INVISIBLE);
                        textview.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
    }

    @Override
    public void onRoomDataLoaded()
    {
        // Ends the activity when the logic reports this event.
        finish();
    }

    @Override
    public void onRoomDataBack()
    {
        runOnUiThread(new Runnable() {

            @Override
            public void run()
            {
                // Hides the progress dialog opened by onRoomDataClose before any other check, so
                // it closes even when the activity is finishing.
                TelreVoActivity.hideLoading(TelreVoActivity.this);
                if (isFinishing())
                    return;
                if (dialog != null)
                    return;
                // A connection error dialog is shown only when no other dialog is open. Its button
                // clears the field so later dialogs can open.
                dialog = CommonVariable.getInstance().showConfirmDialog(TelreVoActivity.this, R.string.connection_error_dialog_title, R.string.connection_error_dialog_message, new View.OnClickListener() {

                    @Override
                    public void onClick(View view)
                    {
                        dialog = null;
                    }
                });
                dialog.show();
            }
        });
    }

    /**
     * Static helper used by both result callbacks to dismiss the progress dialog for this
     * activity.
     */
    public static void hideLoading(TelreVoActivity delayreceiveactivity)
    {
        CommonVariable.getInstance().dismissProgressDialog(delayreceiveactivity);
    }

    @Override
    public void onRoomDataClear()
    {
        runOnUiThread(new Runnable() {

            @Override
            public void run()
            {
                TelreVoActivity.hideLoading(TelreVoActivity.this);
                if (isFinishing())
                    return;
                if (dialog != null)
                    return;
                // The completion dialog follows the same guard and clearing pattern as the
                // connection error dialog.
                dialog = CommonVariable.getInstance().showConfirmDialog(TelreVoActivity.this, R.string.delay_receive_completed_dialog_title, R.string.delay_receive_completed_dialog_message, new View.OnClickListener() {

                    @Override
                    public void onClick(View view)
                    {
                        dialog = null;
                    }
                });
                dialog.show();
            }
        });
    }

    @Override
    public void onRoomDataRefresh()
    {
        Intent intent = new Intent(this, TelreVoSettingActivity.class);
        // Passes the logic as a LogicManager id, the same handoff that onCreate reads back for
        // main_tab_logic.
        intent.putExtra("delay_receive", LogicManager.instance.registerLogic(logic));
        startActivity(intent);
    }

    @Override
    public void onRoomDataClose()
    {
        runOnUiThread(new Runnable() {

            @Override
            public void run()
            {
                // A progress dialog is not opened for an activity that is already finishing.
                // hideLoading closes it when a result arrives.
                if (isFinishing())
                    return;
                else
                    CommonVariable.getInstance().showProgressDialog(TelreVoActivity.this);
            }
        });
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent keyevent)
    {
        // Back key down goes through the logic, like the toolbar home
        // button, instead of the default finish.
        if (keyevent.getAction() == KeyEvent.ACTION_DOWN && keyevent.getKeyCode() == KeyEvent.KEYCODE_BACK)
        {
            logic.notifyFinish();
            return true;
        } else
        {
            return super.dispatchKeyEvent(keyevent);
        }
    }
}
