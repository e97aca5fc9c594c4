/*
 * Shows the unread chat logs from the local database as pages of a ViewPager inside a dialog, with
 * a title line for the page in view. onCreateView builds the views and an adapter over the shared
 * chatLogs list; onStart calls updateContents, which refills that list and jumps to page 0; page
 * changes run showTitle again. Both buttons end in dismiss, and onDismiss finishes the hosting
 * activity, so that activity lives only as long as the dialog.
 */
package app.notify;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import app.db.SqliteWrapper;

import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.android.task.main.MainTabActivity;
import com.veldevo.welvorix.core.DetailRoomData;
import com.veldevo.welvorix.core.MainUserData;
import com.veldevo.welvorix.core.RoomData;
import com.veldevo.welvorix.core.data.ChatLogData;

import java.util.ArrayList;

/**
 * Popup shown by NotificationActivity: the unread chats, newest first, one page each. "Open" goes
 * to the room of the page shown; closing the dialog closes the activity too.
 */
public class ChatNotificationDialog extends DialogFragment {

    /** Dialog style, chosen by the activity from the theme and the lock screen state */
    public int styleResId = R.style.Dialog_Theme;

    /**
     * The adapter is given this very list, so it is refilled in place and notifyDataSetChanged
     * must follow every change.
     */
    public final ArrayList<ChatLogData> chatLogs = new ArrayList<>();
    public ChatLogPagerAdapter adapter = null;
    public ViewPager pager = null;
    public TextView title = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle only takes effect before the dialog is created, so styleResId must be set
        // before onCreate runs.
        setStyle(STYLE_NO_TITLE, styleResId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.notification_dialog, container, false);
        title = view.findViewById(R.id.title);
        pager = view.findViewById(R.id.pager);
        adapter = new ChatLogPagerAdapter(view.getContext(), chatLogs);
        pager.setAdapter(adapter);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showTitle(position);
            }
        });
        view.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        view.findViewById(R.id.open).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openRoom();
            }
        });
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        updateContents();
    }

    /**
     * Reloads the unread chats and shows the newest one. With none left the dialog closes.
     */
    public void updateContents() {
        // Before onCreateView there are no views to fill; onStart calls this again once they
        // exist.
        if (adapter == null) {
            return;
        }
        Context context = getActivity();
        // Clearing and refilling, rather than assigning a new list, keeps the list object the
        // adapter holds.
        chatLogs.clear();
        chatLogs.addAll(SqliteWrapper.getInstance().getNewChatLogs(context, MainUserData.getInstance().userId, 0));
        adapter.notifyDataSetChanged();
        if (chatLogs.isEmpty()) {
            // dismissAllowingStateLoss does not throw if the activity state was already saved;
            // onDismiss then finishes the activity as well.
            dismissAllowingStateLoss();
            return;
        }
        // The jump is instant, and showTitle is called directly because onPageSelected does not
        // fire when the pager was already on page 0.
        pager.setCurrentItem(0, false);
        showTitle(0);
    }

    /**
     * A private room is titled with the sender's name, any other room with its own name.
     */
    public void showTitle(int position) {
        // The pager can report a position the refilled list no longer has.
        if (position < 0 || position >= chatLogs.size()) {
            return;
        }
        Context context = getActivity();
        ChatLogData chatLog = chatLogs.get(position);
        SqliteWrapper dao = SqliteWrapper.getInstance();
        String name = dao.getNickName(context, chatLog.getPostBy(), false);
        // An empty nickname means none is stored for the sender, so the name carried in the chat
        // log is used.
        if (name.isEmpty()) {
            name = chatLog.getPostUserName();
        }
        DetailRoomData data = dao.getDetailRoomData(context, chatLog.getRoomId());
        // A room missing from the database is titled like a private one; a public room "Lobby"
        // with sender "Ken" shows "Lobby / Ken".
        if (data == null || data.getOpenness() == RoomData.OPENNESS.PRIVATE.getIndex()) {
            title.setText(name);
        } else {
            title.setText(data.getName() + " / " + name);
        }
    }

    /**
     * Opens the main screen on the room of the page shown, as a tap on the notification does.
     */
    public void openRoom() {
        FragmentActivity activity = getActivity();
        int position = pager.getCurrentItem();
        // The list may have been emptied since the page was shown, and the fragment may be
        // detached.
        if (activity != null && position < chatLogs.size()) {
            ChatLogData chatLog = chatLogs.get(position);
            Intent intent = new Intent(activity, MainTabActivity.class);
            intent.putExtra("room_id", chatLog.getRoomId());
            intent.putExtra("from_gcm", true);
            intent.putExtra("post_type", chatLog.getPostType());
            // NEW_TASK lets the start work from this dialog's activity; CLEAR_TOP closes
            // activities above an existing MainTabActivity so the room opens there.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activity.startActivity(intent);
        }
        // Runs even when nothing was opened, so the button always closes the dialog and its
        // activity.
        dismiss();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // getActivity is null once the fragment is detached, and then there is nothing to finish.
        FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.finish();
        }
    }
}
